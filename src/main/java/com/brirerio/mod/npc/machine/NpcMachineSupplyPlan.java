/*
 * Immutable chest reservation: the constructor stores an immutable chest position and an
 * unmodifiable copy of the item counts.
 */
package com.brirerio.mod.npc.machine;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * One castle-supply reservation produced by {@link NpcMachineSupplyReservationManager}.
 */
public record NpcMachineSupplyPlan(BlockPos chestPos,
                                   Map<Item, Integer> reservedItems) {
    public NpcMachineSupplyPlan {
        chestPos = chestPos.immutable();
        reservedItems = Map.copyOf(reservedItems);
    }
}
