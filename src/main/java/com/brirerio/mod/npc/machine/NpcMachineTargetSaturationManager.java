/*
 * Keeps, per server level, a short-lived record of which combat target each machine has announced,
 * so a caller can ask how many other machines already intend the same target. note stores an
 * intent under the machine id that lapses 30 game ticks later. note and countOthers prune expired
 * intents first, and clear drops one machine's intent at once. Targets are matched only by their
 * stableKey value, and levels are weak keys, so a level that is no longer referenced elsewhere can
 * be dropped from the map.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCombatTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Short-lived record of which combat target each machine intends to attack. */
public final class NpcMachineTargetSaturationManager {
    /**
     * Lifetime of an intent: noted at game time 1000, it expires at 1030 and is pruned by the
     * first cleanup at or after that tick.
     */
    private static final long INTENT_TICKS = 30L;
    private static final Map<ServerLevel, Map<UUID, Intent>> INTENTS = new WeakHashMap<>();

    private NpcMachineTargetSaturationManager() {
    }

    public static void note(ServerLevel world, UUID machineId, MachineCombatTarget target) {
        if (world == null || machineId == null || target == null) {
            return;
        }
        cleanup(world);
        // A repeat note from the same machine replaces its previous intent and restarts the
        // 30-tick window.
        INTENTS.computeIfAbsent(world, ignored -> new HashMap<>())
                .put(machineId, new Intent(target.stableKey(), world.getGameTime() + INTENT_TICKS));
    }

    public static int countOthers(ServerLevel world, UUID machineId, MachineCombatTarget target) {
        if (world == null || machineId == null || target == null) {
            return 0;
        }
        cleanup(world);
        Map<UUID, Intent> worldIntents = INTENTS.get(world);
        if (worldIntents == null) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<UUID, Intent> entry : worldIntents.entrySet()) {
            // The asking machine's own intent is never counted, and two targets count as the same
            // only when their stable keys are equal.
            if (!machineId.equals(entry.getKey())
                    && entry.getValue().targetKey == target.stableKey()) {
                count++;
            }
        }
        return count;
    }

    public static void clear(ServerLevel world, UUID machineId) {
        Map<UUID, Intent> worldIntents = INTENTS.get(world);
        if (worldIntents != null) {
            worldIntents.remove(machineId);
        }
    }

    private static void cleanup(ServerLevel world) {
        Map<UUID, Intent> worldIntents = INTENTS.get(world);
        if (worldIntents == null) {
            return;
        }
        long now = world.getGameTime();
        // An intent stays live only while the current game time is below its expiry tick.
        worldIntents.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
        if (worldIntents.isEmpty()) {
            // Dropping emptied per-level maps means INTENTS only holds levels that still have a
            // live intent.
            INTENTS.remove(world);
        }
    }

    private record Intent(long targetKey, long expiresAt) {
    }
}
