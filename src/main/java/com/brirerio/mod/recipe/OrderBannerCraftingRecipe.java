/*
 * Defines a two-item shaped recipe that turns one white banner and one order sigil into sixteen
 * black banners with that order's border and emblem. The order style comes from the recipe id path
 * after "order_banner_" and is fixed at construction. Matching, the recipe book preview and result
 * building all use that style. createBanner is public and static so the same patterned banner can
 * be built without a recipe.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.npc.organization.OrderHeraldry;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModBannerPatterns;
import com.brirerio.mod.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

public final class OrderBannerCraftingRecipe extends ShapedRecipe {
   private final ResourceLocation id;
   private final OrderStyle style;

   public ResourceLocation getId() {
      return id;
   }

   /**
    * The super call runs before the fields are set, so the preview ingredients come from static
    * helpers that read the id, not from this.style. The plain sixteen black banners passed here
    * are only the base result; getResultItem and assemble return the patterned stack.
    */
   public OrderBannerCraftingRecipe(ResourceLocation id, CraftingBookCategory category) {
      super(
         "medieval-machinery:order_banner",
         category,
         new ShapedRecipePattern(2, 1, previewIngredients(id), Optional.empty()),
         new ItemStack(Items.BLACK_BANNER, 16)
      );
      this.id = id;
      String path = id.getPath();
      String prefix = "order_banner_";
      // For example, path "order_banner_gold" hands "gold" to fromSerializedName. A path without
      // the prefix, or one whose suffix gives NONE, makes the constructor throw, so a serializer
      // decoding such an id fails here.
      this.style = path.startsWith(prefix) ? OrderStyle.fromSerializedName(path.substring(prefix.length())) : OrderStyle.NONE;
      if (this.style == OrderStyle.NONE) {
         throw new IllegalArgumentException("Unsupported order banner recipe id: " + id);
      }
   }

   private static OrderStyle recipeStyle(ResourceLocation id) {
      String prefix = "order_banner_";
      if (!id.getPath().startsWith(prefix)) {
         return OrderStyle.NONE;
      }
      return OrderStyle.fromSerializedName(id.getPath().substring(prefix.length()));
   }

   private static NonNullList<Ingredient> previewIngredients(ResourceLocation id) {
      // Slot 0 is the white banner. Slot 1 stays EMPTY only for a styleless id, which the
      // constructor then rejects.
      NonNullList<Ingredient> ingredients = NonNullList.withSize(2, Ingredient.EMPTY);
      ingredients.set(0, Ingredient.of(Items.WHITE_BANNER));
      OrderStyle style = recipeStyle(id);
      if (style != OrderStyle.NONE) {
         ingredients.set(1, Ingredient.of(ModItems.getOrderSigil(style)));
      }
      return ingredients;
   }

   public OrderStyle getOrderStyle() {
      return this.style;
   }

   /**
    * Slot position does not matter. The first white banner sets the banner flag, and every other
    * non-empty stack must be the first sigil of this style. A second banner, a second sigil or any
    * other item fails at once, and a lone banner or lone sigil fails the final check.
    */
   public boolean matches(CraftingInput inventory, Level world) {
      boolean banner = false;
      boolean sigil = false;

      for (int i = 0; i < inventory.size(); i++) {
         ItemStack stack = inventory.getItem(i);
         if (!stack.isEmpty()) {
            if (!banner && stack.is(Items.WHITE_BANNER)) {
               banner = true;
            } else {
               if (sigil || !stack.is(ModItems.getOrderSigil(this.style))) {
                  return false;
               }

               sigil = true;
            }
         }
      }

      return banner && sigil;
   }

   public ItemStack assemble(CraftingInput inventory, HolderLookup.Provider registryManager) {
      return createBanner(this.style, 16, registryManager);
   }

   public boolean canCraftInDimensions(int width, int height) {
      // The pattern needs two cells, so 2x1 or 1x2 fits and 1x1 does not.
      return width * height >= 2;
   }

   public ItemStack getResultItem(HolderLookup.Provider registryManager) {
      return createBanner(this.style, 16, registryManager);
   }

   public static ItemStack createBanner(OrderStyle style, int count, HolderLookup.Provider registries) {
      ItemStack result = new ItemStack(Items.BLACK_BANNER, count);
      // Both layers take the order's dye colour: the vanilla border first, then the emblem keyed
      // by style. Each key is looked up in the banner pattern registry.
      BannerPatternLayers patterns = (new BannerPatternLayers.Builder()).addIfRegistered(
         registries.lookupOrThrow(Registries.BANNER_PATTERN), BannerPatterns.BORDER, OrderHeraldry.dyeColor(style)
      ).addIfRegistered(
         registries.lookupOrThrow(Registries.BANNER_PATTERN), ModBannerPatterns.key(style), OrderHeraldry.dyeColor(style)
      ).build();
      result.set(DataComponents.BANNER_PATTERNS, patterns);
      // The name is a translation key built from the style's serialized name, so each style needs
      // its own lang entry.
      result.set(DataComponents.CUSTOM_NAME, Component.translatable("item.medieval-machinery.order_banner_" + style.getSerializedName()));
      return result;
   }

   public boolean isSpecial() {
      return false;
   }

   public RecipeSerializer<?> getSerializer() {
      return ModRecipes.ORDER_BANNER_CRAFTING;
   }
}
