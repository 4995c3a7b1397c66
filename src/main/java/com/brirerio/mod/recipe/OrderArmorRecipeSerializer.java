/*
 * Converts an order armor recipe to and from JSON and a network buffer. Both forms carry only a
 * recipe id and a crafting book category, and the recipe is rebuilt through its two-argument
 * constructor.
 */
package com.brirerio.mod.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class OrderArmorRecipeSerializer implements RecipeSerializer<OrderArmorCraftingRecipe> {
   /**
    * JSON must give "recipe_id"; "category" may be omitted and then defaults to EQUIPMENT.
    */
   private static final MapCodec<OrderArmorCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec((instance) -> {
      return instance.group(ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(OrderArmorCraftingRecipe::getId), CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.EQUIPMENT).forGetter(OrderArmorCraftingRecipe::category)).apply(instance, OrderArmorCraftingRecipe::new);
   });
   /**
    * The writer and reader must keep the same order, id first and category second, or the
    * receiving side misreads the buffer.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, OrderArmorCraftingRecipe> PACKET = StreamCodec.of((buf, recipe) -> {
      buf.writeResourceLocation(recipe.getId());
      CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category());
   }, (buf) -> {
      return new OrderArmorCraftingRecipe(buf.readResourceLocation(), CraftingBookCategory.STREAM_CODEC.decode(buf));
   });

   public MapCodec<OrderArmorCraftingRecipe> codec() {
      return CODEC;
   }

   public StreamCodec<RegistryFriendlyByteBuf, OrderArmorCraftingRecipe> streamCodec() {
      return PACKET;
   }
}
