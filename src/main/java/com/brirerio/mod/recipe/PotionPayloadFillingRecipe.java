package com.brirerio.mod.recipe;

import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * An unfilled potion payload plus one Items.f_42589_ stack makes a filled payload, in any grid
 * position.
 */
public final class PotionPayloadFillingRecipe extends CustomRecipe {
    public PotionPayloadFillingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer inventory, Level world) {
        boolean foundContainer = false;

        boolean foundPotion = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            // A payload that is already filled falls through and rejects the grid, as does a
            // second empty payload.
            if (stack.m_150930_(ModItems.POTION_PAYLOAD) && !PotionPayloadItem.isFilled(stack) && !foundContainer) {
                foundContainer = true;
            } else if (stack.m_150930_(Items.f_42589_) && !foundPotion) {
                foundPotion = true;
            } else {
                return false;
            }
        }

        return foundContainer && foundPotion;
    }

    public ItemStack craft(CraftingContainer inventory, RegistryAccess registryManager) {
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Fills the payload from the first Items.f_42589_ stack, which is the only one after a
            // match. With none present, the result is empty.
            if (stack.m_150930_(Items.f_42589_)) {
                return PotionPayloadItem.createFilled(stack);
            }
        }
        return ItemStack.f_41583_;
    }

    // The potion leaves its bottle behind; other items keep their usual crafting remainder
    public NonNullList<ItemStack> getRemainder(CraftingContainer inventory) {
        NonNullList<ItemStack> remainder = NonNullList.m_122780_(inventory.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Each Items.f_42589_ slot is left with one new Items.f_42590_ stack.
            if (stack.m_150930_(Items.f_42589_)) {
                remainder.set(slot, new ItemStack(Items.f_42590_));
            } else if (stack.m_41720_().m_41470_()) {
                remainder.set(slot, new ItemStack(stack.m_41720_().m_41469_()));
            }
        }
        return remainder;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Two ingredients need at least two slots.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.POTION_PAYLOAD_FILLING;
    }

    public NonNullList m_7457_(Container container) {
        return getRemainder((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return craft((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
