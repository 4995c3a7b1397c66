/*
 * Converts an order banner recipe to and from JSON and a network buffer. Both forms carry only a
 * recipe id and a category, and decoding rebuilds the recipe through its constructor, which throws
 * for ids it cannot map to a style.
 */
package com.brirerio.mod.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class OrderBannerRecipeSerializer implements RecipeSerializer<OrderBannerCraftingRecipe> {
   private static final MapCodec<OrderBannerCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec((instance) -> {
      // "recipe_id" is required; a missing "category" defaults to MISC.
      return instance.group(ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(OrderBannerCraftingRecipe::getId), CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(OrderBannerCraftingRecipe::category)).apply(instance, OrderBannerCraftingRecipe::new);
   });
   /**
    * Writes the id, then the category; the reader consumes them in the same order, and changing
    * one side alone corrupts decoding.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, OrderBannerCraftingRecipe> PACKET = StreamCodec.of((buf, recipe) -> {
      buf.writeResourceLocation(recipe.getId());
      CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category());
   }, (buf) -> {
      return new OrderBannerCraftingRecipe(buf.readResourceLocation(), CraftingBookCategory.STREAM_CODEC.decode(buf));
   });

   public MapCodec<OrderBannerCraftingRecipe> codec() {
      return CODEC;
   }

   public StreamCodec<RegistryFriendlyByteBuf, OrderBannerCraftingRecipe> streamCodec() {
      return PACKET;
   }
}
