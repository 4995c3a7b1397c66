/*
 * Keeps item reservations per chest in a static map keyed by level, chest position and NPC id, so
 * crews sharing a chest see counts net of what others hold. tryReserve first drops expired entries
 * for that chest, then counts its contents and subtracts the other NPCs' reservations. It stores
 * one reservation per NPC per chest, replacing any earlier one. refresh moves an existing expiry
 * forward; release, like cleanup, removes entries and prunes empty inner maps. Expiry is checked
 * only when tryReserve runs for the same chest.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Short-lived per-chest item reservations so one crew cannot take items that
 * another crew has reserved.  Reservations expire after {@link #DEFAULT_TTL}
 * game ticks unless refreshed.
 */
public final class NpcMachineSupplyReservationManager {
    private static final long DEFAULT_TTL = 400L;
    /**
     * Weak keys let a level's entries drop out once the level is no longer referenced elsewhere.
     */
    private static final Map<ServerLevel, Map<BlockPos, Map<UUID, Reservation>>> BY_WORLD =
            new WeakHashMap<>();

    private NpcMachineSupplyReservationManager() {
    }

    /**
     * Returns null, storing nothing, for missing arguments, no needs, any unmet minimum or nothing
     * to reserve. Example: 10 items in the chest, 4 reserved by another NPC, need minimum 2 and
     * desired 8: available is 6, so 6 are reserved.
     */
    public static NpcMachineSupplyPlan tryReserve(ServerLevel world, BlockPos chestPos,
                                                  UUID npcId, Container inventory,
                                                  List<MachineCrewSupplyNeed> needs) {
        if (world == null || chestPos == null || npcId == null || inventory == null
                || needs == null || needs.isEmpty()) {
            return null;
        }
        cleanup(world, chestPos);

        Map<Item, Integer> inventoryCounts = countInventory(inventory);
        Map<Item, Integer> reservedByOthers = reservedByOthers(world, chestPos, npcId);
        LinkedHashMap<Item, Integer> toReserve = new LinkedHashMap<>();
        for (MachineCrewSupplyNeed need : needs) {
            if (need == null || need.desiredCount() <= 0) {
                continue;
            }
            int available = Math.max(0, inventoryCounts.getOrDefault(need.item(), 0)
                    - reservedByOthers.getOrDefault(need.item(), 0));
            // One unmet minimum rejects the whole plan, even if earlier needs fit; a repeated item
            // overwrites its earlier amount.
            if (available < need.minimumCount()) {
                return null;
            }
            int reserve = Math.min(need.desiredCount(), available);
            if (reserve > 0) {
                toReserve.put(need.item(), reserve);
            }
        }
        if (toReserve.isEmpty()) {
            return null;
        }

        Map<BlockPos, Map<UUID, Reservation>> byChest = BY_WORLD.computeIfAbsent(world, ignored -> new HashMap<>());
        Map<UUID, Reservation> reservations = byChest.computeIfAbsent(chestPos.immutable(), ignored -> new HashMap<>());
        // Replaces this NPC's previous hold on the chest; reservedByOthers skips its own id, so
        // that hold never counts against it.
        reservations.put(npcId, new Reservation(Map.copyOf(toReserve), world.getGameTime() + DEFAULT_TTL));
        return new NpcMachineSupplyPlan(chestPos, toReserve);
    }

    /**
     * Extends only an existing entry, to DEFAULT_TTL ticks from now; an expired entry not yet
     * cleaned up is revived, and a missing one is not recreated.
     */
    public static void refresh(ServerLevel world, NpcMachineSupplyPlan plan, UUID npcId) {
        if (world == null || plan == null || npcId == null) {
            return;
        }
        Map<BlockPos, Map<UUID, Reservation>> byChest = BY_WORLD.get(world);
        if (byChest == null) {
            return;
        }
        Map<UUID, Reservation> reservations = byChest.get(plan.chestPos());
        if (reservations == null) {
            return;
        }
        Reservation current = reservations.get(npcId);
        if (current != null) {
            reservations.put(npcId, new Reservation(current.items(), world.getGameTime() + DEFAULT_TTL));
        }
    }

    public static void release(ServerLevel world, NpcMachineSupplyPlan plan, UUID npcId) {
        if (world == null || plan == null || npcId == null) {
            return;
        }
        Map<BlockPos, Map<UUID, Reservation>> byChest = BY_WORLD.get(world);
        if (byChest == null) {
            return;
        }
        Map<UUID, Reservation> reservations = byChest.get(plan.chestPos());
        if (reservations == null) {
            return;
        }
        reservations.remove(npcId);
        if (reservations.isEmpty()) {
            byChest.remove(plan.chestPos());
        }
        if (byChest.isEmpty()) {
            BY_WORLD.remove(world);
        }
    }

    /**
     * Drops entries whose expiry tick is at or before the current game time, so a reservation made
     * at tick t lasts until t + 400.
     */
    private static void cleanup(ServerLevel world, BlockPos chestPos) {
        Map<BlockPos, Map<UUID, Reservation>> byChest = BY_WORLD.get(world);
        if (byChest == null) {
            return;
        }
        Map<UUID, Reservation> reservations = byChest.get(chestPos);
        if (reservations == null) {
            return;
        }
        long now = world.getGameTime();
        reservations.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        if (reservations.isEmpty()) {
            byChest.remove(chestPos);
        }
        if (byChest.isEmpty()) {
            BY_WORLD.remove(world);
        }
    }

    private static Map<Item, Integer> reservedByOthers(ServerLevel world, BlockPos chestPos, UUID npcId) {
        HashMap<Item, Integer> result = new HashMap<>();
        Map<BlockPos, Map<UUID, Reservation>> byChest = BY_WORLD.get(world);
        if (byChest == null) {
            return result;
        }
        Map<UUID, Reservation> reservations = byChest.get(chestPos);
        if (reservations == null) {
            return result;
        }
        for (Map.Entry<UUID, Reservation> entry : reservations.entrySet()) {
            if (entry.getKey().equals(npcId)) {
                continue;
            }
            for (Map.Entry<Item, Integer> item : entry.getValue().items().entrySet()) {
                result.merge(item.getKey(), item.getValue(), Integer::sum);
            }
        }
        return result;
    }

    /**
     * Totals counts per Item over all non-empty slots, merging stacks of the same item.
     */
    private static Map<Item, Integer> countInventory(Container inventory) {
        HashMap<Item, Integer> result = new HashMap<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                result.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return result;
    }

    private record Reservation(Map<Item, Integer> items, long expiresAt) {
    }
}
