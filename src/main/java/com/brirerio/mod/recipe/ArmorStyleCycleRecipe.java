/*
 * Implements a shapeless crafting recipe that takes exactly one medieval armor piece, alone in the
 * grid, and returns a one-item copy whose style moves one step forward through a fixed player
 * style cycle. matches and craft both go through findSingleArmor, so the check and the result
 * follow the same grid rules. craft repeats the general-family test, so it returns EMPTY for any
 * input that matches rejects.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.armor.ArmorStyle;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless: any single medieval armor piece (general-family pieces excluded) cycles its style
 * forward by one.
 */
public final class ArmorStyleCycleRecipe extends CustomRecipe {
    // Cycle order for player styles; Captain wraps back to Archer. Styles outside this list
    // reset to Light Brigandine.
    private static final ArmorStyle[] PLAYER_STYLES = {
            ArmorStyle.ARCHER, ArmorStyle.LIGHT_BRIGANDINE, ArmorStyle.HEAVY_BRIGANDINE,
            ArmorStyle.ENGINEER, ArmorStyle.PLATE, ArmorStyle.CAPTAIN
    };

    public ArmorStyleCycleRecipe(CraftingBookCategory category) {
        super(category);
    }

    /**
     * Returns the only non-empty stack if it is a MedievalArmorItem; a second non-empty stack, or
     * any non-armor item anywhere in the grid, yields EMPTY, so two armor pieces or armor plus
     * another item never match.
     */
    private ItemStack findSingleArmor(CraftingInput inventory) {
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            if (!(stack.getItem() instanceof MedievalArmorItem)) {
                return ItemStack.EMPTY;
            }
            if (!found.isEmpty()) {
                return ItemStack.EMPTY;
            }
            found = stack;
        }
        return found;
    }

    @Override
    public boolean matches(CraftingInput inventory, Level world) {
        ItemStack stack = findSingleArmor(inventory);
        if (stack.isEmpty()) return false;
        return !MedievalArmorItem.getTier(stack).isGeneralFamily();
    }

    public ItemStack craft(CraftingInput inventory, HolderLookup.Provider registryManager) {
        ItemStack input = findSingleArmor(inventory);
        if (input.isEmpty() || MedievalArmorItem.getTier(input).isGeneralFamily()) {
            return ItemStack.EMPTY;
        }
        // The copy leaves the grid's stack unchanged, and the count is forced to 1 because the
        // input slot may hold more than one item.
        ItemStack result = input.copy();
        result.setCount(1);
        ArmorStyle current = MedievalArmorItem.getArmorStyle(result);
        int index = 0;
        // Linear search for the current style. For example, PLATE sits at index 4, so index
        // becomes 5 and the result is CAPTAIN; CAPTAIN at index 5 gives (5+1)%6 = 0, which is
        // ARCHER.
        for (int i = 0; i < PLAYER_STYLES.length; i++) {
            if (PLAYER_STYLES[i] == current) {
                index = (i + 1) % PLAYER_STYLES.length;
                MedievalArmorItem.setArmorStyle(result, PLAYER_STYLES[index]);
                return result;
            }
        }
        // Reached only when the current style is not in PLAYER_STYLES.
        MedievalArmorItem.setArmorStyle(result, ArmorStyle.LIGHT_BRIGANDINE);
        return result;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least one slot can hold the single-piece input.
        return width * height >= 1;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registryManager) {
        // There is no fixed result because the output depends on the input stack, so the preview
        // is empty.
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.ARMOR_STYLE_CYCLE;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        // Delegates so that the recipe system's entry point and craft share one code path.
        return craft(input, provider);
    }
}
