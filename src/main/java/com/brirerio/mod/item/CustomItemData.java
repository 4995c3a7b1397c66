package com.brirerio.mod.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes sub-tags of an item's custom data component. */
public final class CustomItemData {

    private CustomItemData() {
    }

    /** Returns the item's custom NBT, or an empty tag if no custom data is present. */
    public static CompoundTag read(ItemStack stack) {
        // Returns a copy, so edits to it do not reach the stack until they are written back with
        // writeSub.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Reads a sub-tag, or {@code null} if the key is missing or has the wrong type. */
    public static CompoundTag readSub(ItemStack stack, String key) {
        CompoundTag tag = read(stack);
        // A key holding a non-compound value counts as absent.
        return tag.contains(key, Tag.TAG_COMPOUND) ? tag.getCompound(key) : null;
    }

    /** Reads a sub-tag, creating an empty one when absent or malformed. */
    public static CompoundTag readOrCreateSub(ItemStack stack, String key) {
        CompoundTag sub = readSub(stack, key);
        return sub == null ? new CompoundTag() : sub;
    }

    /** Stores or overwrites a sub-tag on the item. */
    public static void writeSub(ItemStack stack, String key, CompoundTag value) {
        // The value is copied, so later edits to the caller's tag do not change what is stored.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(key, value.copy()));
    }
}
