/*
 * Holds the progress of one soldier's meal, written by begin and read by the eating controller. A
 * sourceSlot of -1 means no meal is active, and clear() returns every field to that idle state.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.item.ItemStack;

/**
 * Mutable eating state used by MedievalSoldierEatingController.
 */
final class MedievalSoldierEatingState {
    /**
     * Storage slot the food came from; isEating tests only this field.
     */
    int sourceSlot = -1;
    int ticksRemaining;
    ItemStack previousOffhand = ItemStack.EMPTY;
    float pendingHeal;
    int pendingHunger;
    float pendingSaturationModifier;

    boolean isEating() {
        return sourceSlot >= 0;
    }

    void begin(int slot, int ticks, ItemStack previous, float heal, int hunger, float saturationModifier) {
        sourceSlot = slot;
        ticksRemaining = ticks;
        // A copy of the offhand item replaced by the food, to be restored when the meal ends.
        previousOffhand = previous.copy();
        pendingHeal = heal;
        pendingHunger = hunger;
        pendingSaturationModifier = saturationModifier;
    }

    void clear() {
        sourceSlot = -1;
        ticksRemaining = 0;
        previousOffhand = ItemStack.EMPTY;
        pendingHeal = 0.0F;
        pendingHunger = 0;
        pendingSaturationModifier = 0.0F;
    }
}
