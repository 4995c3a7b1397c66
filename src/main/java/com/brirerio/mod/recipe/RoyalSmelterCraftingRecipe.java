/*
 * Defines a recipe that combines one blast furnace with one stamped order sigil into a royal
 * smelter built from that sigil. An id of the form "royal_smelter_<style>" limits the recipe to
 * that style's sigil, while any other id leaves the variant NONE and accepts a stamped sigil of
 * any style. matches and assemble apply the same sigil test, and assemble passes the accepted
 * sigil stack to RoyalSmelterBlockItem.createFromSigil.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.item.workshop.RoyalSmelterBlockItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModBlocks;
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

public final class RoyalSmelterCraftingRecipe extends ShapedRecipe {
   private final ResourceLocation id;
   private final OrderStyle variant;

   public ResourceLocation getId() {
      return id;
   }

   public RoyalSmelterCraftingRecipe(ResourceLocation id, CraftingBookCategory category) {
      super(
         "medieval-machinery:royal_smelter",
         category,
         new ShapedRecipePattern(2, 1, previewIngredients(id), Optional.empty()),
         new ItemStack(ModBlocks.ROYAL_SMELTER)
      );
      this.id = id;
      // An unrecognised id does not throw here; it just yields the NONE variant.
      this.variant = variantFromId(id);
   }

   public boolean matches(CraftingInput inventory, Level world) {
      boolean furnace = false;
      boolean sigil = false;

      for (int i = 0; i < inventory.size(); i++) {
         ItemStack stack = inventory.getItem(i);
         if (!stack.isEmpty()) {
            if (!furnace && stack.is(Items.BLAST_FURNACE)) {
               furnace = true;
            } else {
               // A second blast furnace lands in this branch and fails the instanceof test. A
               // stack also fails when a sigil was already seen, when it is unstamped, or when a
               // variant is set and the sigil's style differs.
               if (sigil || !(stack.getItem() instanceof OrderSigilItem orderSigil) || !OrderSigilItem.isStamped(stack) || this.variant != OrderStyle.NONE && orderSigil.getOrderStyle() != this.variant) {
                  return false;
               }

               sigil = true;
            }
         }
      }

      return furnace && sigil;
   }

   public ItemStack assemble(CraftingInput inventory, HolderLookup.Provider registryManager) {
      // Finds the first sigil passing the same test as matches. EMPTY is returned only when none
      // passes, which cannot happen once matches has returned true.
      for (int i = 0; i < inventory.size(); i++) {
         ItemStack stack = inventory.getItem(i);
         if (stack.getItem() instanceof OrderSigilItem orderSigil && OrderSigilItem.isStamped(stack) && (this.variant == OrderStyle.NONE || orderSigil.getOrderStyle() == this.variant)) {
            return RoyalSmelterBlockItem.createFromSigil(ModBlocks.ROYAL_SMELTER, stack);
         }
      }

      return ItemStack.EMPTY;
   }

   private static OrderStyle variantFromId(ResourceLocation id) {
      // Needs an exact path, e.g. "royal_smelter_gold"; NONE is skipped, so it is never chosen
      // through its own name.
      for (OrderStyle style : OrderStyle.values()) {
         if (style != OrderStyle.NONE && id.getPath().equals("royal_smelter_" + style.getSerializedName())) {
            return style;
         }
      }

      return OrderStyle.NONE;
   }

   private static NonNullList<Ingredient> previewIngredients(ResourceLocation id) {
      NonNullList<Ingredient> ingredients = NonNullList.withSize(2, Ingredient.EMPTY);
      ingredients.set(0, Ingredient.of(Items.BLAST_FURNACE));
      OrderStyle variant = variantFromId(id);
      if (variant != OrderStyle.NONE) {
         ingredients.set(1, Ingredient.of(ModItems.getOrderSigil(variant)));
      } else {
         // With no variant, the preview lists the sigil items named here as alternatives. matches
         // accepts any stamped OrderSigilItem, so a sigil missing from this list still crafts but
         // is not shown.
         ingredients.set(1, Ingredient.of(ModItems.ORDER_SIGIL_GOLD, ModItems.ORDER_SIGIL_COPPER, ModItems.ORDER_SIGIL_IRON, ModItems.ORDER_SIGIL_DIAMOND, ModItems.ORDER_SIGIL_REDSTONE, ModItems.ORDER_SIGIL_AMETHYST, ModItems.ORDER_SIGIL_LAPIS, ModItems.ORDER_SIGIL_EMERALD, ModItems.ORDER_SIGIL_QUARTZ, ModItems.ORDER_SIGIL_COAL, ModItems.ORDER_SIGIL_NETHERITE));
      }

      return ingredients;
   }

   public boolean canCraftInDimensions(int width, int height) {
      return width * height >= 2;
   }

   public boolean isSpecial() {
      return false;
   }

   public ItemStack getResultItem(HolderLookup.Provider registryManager) {
      return new ItemStack(ModBlocks.ROYAL_SMELTER);
   }

   public RecipeSerializer<?> getSerializer() {
      return ModRecipes.ROYAL_SMELTER_CRAFTING;
   }
}
