/*
 * Tracks machine ammunition in a soldier's personal inventory. The first nine slots hold the
 * stock, and slot 9 only marks which ammunition is selected. count sums matching stacks in the
 * storage slots. store first tops up existing stacks and then fills empty slots. consume checks
 * that the full amount is there before removing any. store and consume mark the container changed
 * and notify the soldier only when they act.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Machine ammunition accounting against a soldier's personal inventory.
 *
 * <p>The first nine slots hold stored items; the slot after them holds the selected ammunition.</p>
 */
final class MedievalSoldierMachineResourceController {
    private static final int REAL_STORAGE_SLOTS = 9;
    private static final int SELECTOR_SLOT = 9;

    ItemStack selectedAmmunition(MedievalSoldierEntity soldier) {
        return soldier.supplyPersonalInventory().getItem(SELECTOR_SLOT);
    }

    /** Cannoneers with nothing selected fall back to stone cannonballs. */
    ItemStack preferredAmmunition(MedievalSoldierEntity soldier) {
        ItemStack selected = selectedAmmunition(soldier);
        if (soldier.getNpcRole() == NpcRole.CANNONEER && selected.isEmpty()) {
            return new ItemStack(ModItems.STONE_CANNONBALL);
        }
        // A copy is returned, so changes made by the caller do not alter the selector slot.
        return selected.copy();
    }

    /**
     * Sums only the storage slots, bounded by the container size, so the selector never counts as
     * stock. A null item counts 0.
     */
    int count(MedievalSoldierEntity soldier, Item item) {
        if (item == null) return 0;
        int found = 0;
        SimpleContainer inventory = soldier.supplyPersonalInventory();
        for (int slot = 0; slot < Math.min(REAL_STORAGE_SLOTS, inventory.getContainerSize()); ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                found += stack.getCount();
            }
        }
        return found;
    }

    /**
     * Returns how many were actually stored, which is less than count when the storage slots fill
     * up. Example: one stack of 60 of an item with a 64 limit, storing 10, tops that stack up by
     * 4, then puts 6 into the first empty slot, and returns 10.
     */
    int store(MedievalSoldierEntity soldier, Item item, int count) {
        if (item == null || count <= 0) return 0;
        SimpleContainer inventory = soldier.supplyPersonalInventory();
        int remaining = count;
        for (int slot = 0; slot < Math.min(REAL_STORAGE_SLOTS, inventory.getContainerSize())
                && remaining > 0; ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                int add = Math.min(Math.max(0, stack.getMaxStackSize() - stack.getCount()), remaining);
                if (add > 0) {
                    stack.grow(add);
                    remaining -= add;
                }
            }
        }
        for (int slot = 0; slot < Math.min(REAL_STORAGE_SLOTS, inventory.getContainerSize())
                && remaining > 0; ++slot) {
            if (inventory.getItem(slot).isEmpty()) {
                // Each new stack is capped at the item's default max stack size, so a large count
                // spreads over several empty slots.
                ItemStack created = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), remaining));
                inventory.setItem(slot, created);
                remaining -= created.getCount();
            }
        }
        // The container is flagged and the soldier notified only if at least one item went in.
        if (remaining != count) {
            inventory.setChanged();
            soldier.onPersonalInventoryChanged();
        }
        return count - remaining;
    }

    /**
     * All or nothing: the total is checked first, so a short supply returns false without removing
     * anything. A null item or a non-positive count returns true and changes nothing.
     */
    boolean consume(MedievalSoldierEntity soldier, Item item, int count) {
        if (item == null || count <= 0) return true;
        if (count(soldier, item) < count) return false;
        SimpleContainer inventory = soldier.supplyPersonalInventory();
        int remaining = count;
        for (int slot = 0; slot < Math.min(REAL_STORAGE_SLOTS, inventory.getContainerSize())
                && remaining > 0; ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
                // A stack shrunk to nothing is replaced by the shared empty stack.
                if (stack.isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        inventory.setChanged();
        soldier.onPersonalInventoryChanged();
        return remaining == 0;
    }

    /**
     * True only when the selector is non-empty and the given stack has the same item and the same
     * components; counts are ignored.
     */
    boolean matchesSelected(MedievalSoldierEntity soldier, ItemStack ammunition) {
        ItemStack selected = selectedAmmunition(soldier);
        return !selected.isEmpty()
                && ammunition != null
                && !ammunition.isEmpty()
                && ItemStack.isSameItemSameComponents(selected, ammunition);
    }
}
