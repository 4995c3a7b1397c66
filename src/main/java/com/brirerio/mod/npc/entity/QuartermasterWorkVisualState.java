/*
 * Remembers one item, by raw registry id, to show during field work, and maps farming actions to
 * caller-supplied status bytes. An id of 0 means no item; workStack and plantingStack turn ids
 * back into stacks, falling back to the given stack or to wheat seeds.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Transient item and status mapping for Quartermaster field-work visuals. */
final class QuartermasterWorkVisualState {
    private int workItemRawId;

    void usePlanting(ItemStack stack) {
        // A null or empty stack stores 0, which workStack treats as unset and answers with its
        // fallback.
        workItemRawId = stack == null || stack.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(stack.getItem());
    }

    void useBoneMeal() {
        workItemRawId = BuiltInRegistries.ITEM.getId(Items.BONE_MEAL);
    }

    ItemStack workStack(ItemStack fallback) {
        if (workItemRawId > 0) {
            Item item = BuiltInRegistries.ITEM.byId(workItemRawId);
            if (item != null) return new ItemStack(item);
        }
        return fallback;
    }

    static byte statusFor(QuartermasterFarmingController.Action action, byte till, byte plant, byte fertilize, byte harvest) {
        if (action == null) return 0;
        return switch (action) {
            case TILL -> till;
            // Composting shares the planting status; a null action or any action not listed yields
            // 0.
            case PLANT, COMPOST -> plant;
            case FERTILIZE -> fertilize;
            case HARVEST -> harvest;
            default -> 0;
        };
    }

    static ItemStack plantingStack(int rawId) {
        // An id of zero or below, or one the registry cannot map, gives wheat seeds.
        if (rawId <= 0) return new ItemStack(Items.WHEAT_SEEDS);
        Item item = BuiltInRegistries.ITEM.byId(rawId);
        return item == null ? new ItemStack(Items.WHEAT_SEEDS) : new ItemStack(item);
    }
}
