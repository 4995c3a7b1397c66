/*
 * Defines a two-item shaped recipe that turns exactly one vanilla shield plus one order sigil into
 * that order's shield. The style is read from the recipe id after "order_shield_" and stored at
 * construction. Static helpers derive the preview ingredients and output from the id because the
 * super constructor runs before any field exists. Matching, assembly and the reported result all
 * pick items by the stored style.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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

public final class OrderShieldCraftingRecipe extends ShapedRecipe {
   private final ResourceLocation id;
   private static final int INPUT_SHIELD_COUNT = 1;
   private static final int OUTPUT_SHIELD_COUNT = 1;
   private final OrderStyle style;

   public ResourceLocation getId() {
      return id;
   }

   public OrderShieldCraftingRecipe(ResourceLocation id, CraftingBookCategory category) {
      super(
         "medieval-machinery:order_shield",
         category,
         new ShapedRecipePattern(2, 1, previewIngredients(id), Optional.empty()),
         previewOutput(id)
      );
      this.id = id;
      String prefix = "order_shield_";
      String path = id.getPath();
      // For example, "order_shield_iron" leaves "iron". A missing prefix or a suffix that gives
      // NONE throws, so an id without a style never yields a recipe.
      this.style = path.startsWith(prefix) ? OrderStyle.fromSerializedName(path.substring(prefix.length())) : OrderStyle.NONE;
      if (this.style == OrderStyle.NONE) {
         throw new IllegalArgumentException("Unsupported order shield recipe id: " + id);
      }
   }

   private static OrderStyle recipeStyle(ResourceLocation id) {
      String prefix = "order_shield_";
      if (!id.getPath().startsWith(prefix)) {
         return OrderStyle.NONE;
      }
      return OrderStyle.fromSerializedName(id.getPath().substring(prefix.length()));
   }

   private static NonNullList<Ingredient> previewIngredients(ResourceLocation id) {
      NonNullList<Ingredient> ingredients = NonNullList.withSize(2, Ingredient.EMPTY);
      ingredients.set(0, Ingredient.of(Items.SHIELD));
      OrderStyle style = recipeStyle(id);
      if (style != OrderStyle.NONE) {
         ingredients.set(1, Ingredient.of(ModItems.getOrderSigil(style)));
      }
      return ingredients;
   }

   private static ItemStack previewOutput(ResourceLocation id) {
      OrderStyle style = recipeStyle(id);
      // Returns EMPTY instead of looking up a shield for NONE; the constructor rejects that id
      // right after.
      if (style == OrderStyle.NONE) {
         return ItemStack.EMPTY;
      }
      return new ItemStack(ModItems.getOrderShield(style), 4);
   }

   public OrderStyle getOrderStyle() {
      return this.style;
   }

   /**
    * Shields are counted rather than flagged, so two shields get through the loop but fail the
    * final shields == 1 check. Any item other than a shield or this style's sigil, or a second
    * sigil, returns false at once.
    */
   public boolean matches(CraftingInput inventory, Level world) {
      int shields = 0;
      boolean sigil = false;

      for (int i = 0; i < inventory.size(); i++) {
         ItemStack stack = inventory.getItem(i);
         if (!stack.isEmpty()) {
            if (stack.is(Items.SHIELD)) {
               shields++;
            } else {
               if (sigil || !stack.is(ModItems.getOrderSigil(this.style))) {
                  return false;
               }

               sigil = true;
            }
         }
      }

      return shields == 1 && sigil;
   }

   public ItemStack assemble(CraftingInput inventory, HolderLookup.Provider registryManager) {
      // The result depends only on the stored style; the grid's stacks are not read.
      return new ItemStack(ModItems.getOrderShield(this.style), 1);
   }

   // Every input is consumed; nothing is left in the grid.
   public NonNullList<ItemStack> getRemainder(CraftingInput inventory) {
      return NonNullList.withSize(inventory.size(), ItemStack.EMPTY);
   }

   public boolean canCraftInDimensions(int width, int height) {
      // Two cells are needed, so 2x1 or 1x2 fits and 1x1 does not.
      return width * height >= 2;
   }

   public ItemStack getResultItem(HolderLookup.Provider registryManager) {
      return new ItemStack(ModItems.getOrderShield(this.style), 4);
   }

   public boolean isSpecial() {
      return false;
   }

   public RecipeSerializer<?> getSerializer() {
      return ModRecipes.ORDER_SHIELD_CRAFTING;
   }

   /**
    * Delegates to getRemainder, so both give a list of EMPTY stacks the size of the input.
    */
   public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
      return getRemainder(input);
   }
}
