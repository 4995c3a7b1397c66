/*
 * Lets a machine's crew count, store and spend items of one kind, and reports no preferred
 * ammunition unless an implementation overrides it.
 */
package com.brirerio.mod.machine.core;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface MachineCrewResourceAccess {
    int brireRio$countMachineResource(Item item);

    /**
     * A request for zero or fewer items is satisfied without counting anything.
     */
    default boolean brireRio$hasMachineResource(Item item, int count) {
        return count <= 0 || brireRio$countMachineResource(item) >= count;
    }

    int brireRio$storeMachineResource(Item item, int count);

    boolean brireRio$consumeMachineResource(Item item, int count);

    default ItemStack brireRio$getPreferredMachineAmmunition() {
        return ItemStack.EMPTY;
    }
}
