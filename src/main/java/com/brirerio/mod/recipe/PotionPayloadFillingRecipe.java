package com.brirerio.mod.recipe;

import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * An unfilled potion payload plus one Items.POTION stack makes a filled payload, in any grid
 * position.
 */
public final class PotionPayloadFillingRecipe extends CustomRecipe {
    public PotionPayloadFillingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput inventory, Level world) {
        boolean foundContainer = false;

        boolean foundPotion = false;
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // A payload that is already filled falls through and rejects the grid, as does a
            // second empty payload.
            if (stack.is(ModItems.POTION_PAYLOAD) && !PotionPayloadItem.isFilled(stack) && !foundContainer) {
                foundContainer = true;
            } else if (stack.is(Items.POTION) && !foundPotion) {
                foundPotion = true;
            } else {
                return false;
            }
        }

        return foundContainer && foundPotion;
    }

    public ItemStack craft(CraftingInput inventory, HolderLookup.Provider registryManager) {
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Fills the payload from the first Items.POTION stack, which is the only one after a
            // match. With none present, the result is empty.
            if (stack.is(Items.POTION)) {
                return PotionPayloadItem.createFilled(stack);
            }
        }
        return ItemStack.EMPTY;
    }

    // The potion leaves its bottle behind; other items keep their usual crafting remainder
    public NonNullList<ItemStack> getRemainder(CraftingInput inventory) {
        NonNullList<ItemStack> remainder = NonNullList.withSize(inventory.size(), ItemStack.EMPTY);
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Each Items.POTION slot is left with one new Items.GLASS_BOTTLE stack.
            if (stack.is(Items.POTION)) {
                remainder.set(slot, new ItemStack(Items.GLASS_BOTTLE));
            } else if (stack.getItem().hasCraftingRemainingItem()) {
                remainder.set(slot, new ItemStack(stack.getItem().getCraftingRemainingItem()));
            }
        }
        return remainder;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return getRemainder(input);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two ingredients need at least two slots.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.POTION_PAYLOAD_FILLING;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider access) {
        return craft(input, access);
    }
}
