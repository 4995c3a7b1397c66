/*
 * Describes how many of one item a crew needs, as a minimum and a target amount.
 */
package com.brirerio.mod.machine.core;

import net.minecraft.world.item.Item;

public record MachineCrewSupplyNeed(Item item, int minimumCount, int desiredCount) {
    public MachineCrewSupplyNeed {
        if (item == null) {
            throw new IllegalArgumentException("item");
        }
        // A negative minimum becomes 0 and desired is raised to at least the minimum: (-3, 2)
        // gives (0, 2), (5, 2) gives (5, 5).
        minimumCount = Math.max(0, minimumCount);
        desiredCount = Math.max(minimumCount, desiredCount);
    }
}
