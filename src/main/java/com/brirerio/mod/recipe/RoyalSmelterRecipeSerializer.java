/*
 * Converts a royal smelter recipe to and from JSON and a network buffer. Both forms carry only the
 * recipe id and category, and any id decodes, because the constructor maps unknown ids to the NONE
 * variant.
 */
package com.brirerio.mod.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class RoyalSmelterRecipeSerializer implements RecipeSerializer<RoyalSmelterCraftingRecipe> {
   private static final MapCodec<RoyalSmelterCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec((instance) -> {
      // "recipe_id" is required; a missing "category" defaults to MISC.
      return instance.group(ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(RoyalSmelterCraftingRecipe::getId), CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(RoyalSmelterCraftingRecipe::category)).apply(instance, RoyalSmelterCraftingRecipe::new);
   });
   /**
    * The id is written first and the category second, and the reader mirrors that order; the two
    * must stay in step.
    */
   private static final StreamCodec<RegistryFriendlyByteBuf, RoyalSmelterCraftingRecipe> PACKET = StreamCodec.of((buf, recipe) -> {
      buf.writeResourceLocation(recipe.getId());
      CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category());
   }, (buf) -> {
      return new RoyalSmelterCraftingRecipe(buf.readResourceLocation(), CraftingBookCategory.STREAM_CODEC.decode(buf));
   });

   public MapCodec<RoyalSmelterCraftingRecipe> codec() {
      return CODEC;
   }

   public StreamCodec<RegistryFriendlyByteBuf, RoyalSmelterCraftingRecipe> streamCodec() {
      return PACKET;
   }
}
