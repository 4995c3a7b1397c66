/*
 * Converts an order shield recipe to and from JSON and a network buffer. Both forms carry only the
 * recipe id and category, and decoding goes through the constructor, which throws when the id maps
 * to no style.
 */
package com.brirerio.mod.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class OrderShieldRecipeSerializer implements RecipeSerializer<OrderShieldCraftingRecipe> {
   private static final MapCodec<OrderShieldCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec((instance) -> {
      // "recipe_id" is required; a missing "category" falls back to EQUIPMENT.
      return instance.group(ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(OrderShieldCraftingRecipe::getId), CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.EQUIPMENT).forGetter(OrderShieldCraftingRecipe::category)).apply(instance, OrderShieldCraftingRecipe::new);
   });
   /**
    * The id is written before the category and read back in that order; both lambdas must change
    * together.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, OrderShieldCraftingRecipe> PACKET = StreamCodec.of((buf, recipe) -> {
      buf.writeResourceLocation(recipe.getId());
      CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category());
   }, (buf) -> {
      return new OrderShieldCraftingRecipe(buf.readResourceLocation(), CraftingBookCategory.STREAM_CODEC.decode(buf));
   });

   public MapCodec<OrderShieldCraftingRecipe> codec() {
      return CODEC;
   }

   public StreamCodec<RegistryFriendlyByteBuf, OrderShieldCraftingRecipe> streamCodec() {
      return PACKET;
   }
}
