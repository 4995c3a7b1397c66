/*
 * Tells whether a stack is a wicker basket item whose block entity data holds at least one entry
 * in its "Items" list. Any other item, or a basket without that data, yields false.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class WickerBasketItemData {
    private WickerBasketItemData() {
    }

    /** Reads the BLOCK_ENTITY_DATA component and checks for a non-empty "Items" list. */
    public static boolean isFilledBasket(ItemStack stack) {
        if (!stack.is(ModBlocks.WICKER_BASKET.asItem())) return false;
        CompoundTag data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        return data != null && data.contains("Items", Tag.TAG_LIST) && !data.getList("Items", Tag.TAG_COMPOUND).isEmpty();
    }
}
