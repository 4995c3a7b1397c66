/*
 * Keeps per-level tables of short work leases, keyed by machine and crew action, so each action on
 * a machine is held by one NPC at a time. tryLease grants or renews a 40-tick lease, refresh
 * extends every lease an NPC holds on a machine, and release drops them. Expired leases are swept
 * lazily from tryLease, at most once per 20 ticks per level. shouldDeferToDedicatedCrew separately
 * lets an operator yield loading to a nearby loader that is ready to work.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Hands out short work leases so only one NPC performs a given action on a machine at a time.
 */
public final class NpcMachineCrewCoordinator {
    private static final long LEASE_TICKS = 40L;
    private static final long CLEANUP_INTERVAL_TICKS = 20L;
    /**
     * Weak keys let the entries of an unloaded level be collected; this map stores each level's
     * last sweep time for throttling.
     */
    private static final Map<ServerLevel, Long> LAST_CLEANUP = new WeakHashMap<>();
    /**
     * Maps level to machine id, then action, then lease. Emptied inner maps are pruned by release
     * and cleanup.
     */
    private static final Map<ServerLevel, Map<UUID, EnumMap<MachineCrewAction, WorkLease>>> LEASES = new WeakHashMap<>();

    private NpcMachineCrewCoordinator() {
    }

    /**
     * An operator defers loading when another nearby NPC is assigned as loader to the
     * same machine and is able to work.
     */
    public static boolean shouldDeferToDedicatedCrew(
            ServerLevel world,
            MedievalSoldierEntity soldier,
            UUID machineId,
            MachineCrewRole role,
            MachineCrewAction action
    ) {
        if (world == null || soldier == null || machineId == null || role == null || action == null) {
            return false;
        }
        // Only an operator's LOAD action can be deferred; every other role and action pair returns
        // false.
        if (action != MachineCrewAction.LOAD || role != MachineCrewRole.OPERATOR) {
            return false;
        }

        // Searches 48 blocks beyond the soldier's bounding box in every direction for another live
        // soldier that is ready and assigned as LOADER to this machine.
        AABB scan = soldier.getBoundingBox().inflate(48.0D);
        return !world.getEntitiesOfClass(MedievalSoldierEntity.class, scan, other ->
                other != soldier
                        && other.isAlive()
                        && NpcMachineCrewReadinessPolicy.canWork(other, MachineCrewRole.LOADER)
                        && other.brireRio$isAssignedTo(machineId, MachineCrewRole.LOADER)).isEmpty();
    }

    /**
     * Acquires or extends the work lease for an action. IDLE is never leased.
     */
    public static boolean tryLease(
            ServerLevel world,
            UUID machineId,
            UUID npcId,
            MachineCrewAction action
    ) {
        if (world == null || machineId == null || npcId == null || action == null || action == MachineCrewAction.IDLE) {
            return false;
        }
        // The throttled sweep runs before the lookup so expired leases from abandoned machines do
        // not build up.
        cleanup(world);
        Map<UUID, EnumMap<MachineCrewAction, WorkLease>> machines =
                LEASES.computeIfAbsent(world, ignored -> new HashMap<>());
        EnumMap<MachineCrewAction, WorkLease> actions =
                machines.computeIfAbsent(machineId, ignored -> new EnumMap<>(MachineCrewAction.class));
        WorkLease current = actions.get(action);
        long now = world.getGameTime();
        // Another NPC's lease blocks only while unexpired: at game time 100, a lease with
        // expiresAt 140 blocks and one with 100 does not. The holder itself always renews.
        if (current != null && current.expiresAt > now && !current.npcId.equals(npcId)) {
            return false;
        }
        actions.put(action, new WorkLease(npcId, now + LEASE_TICKS));
        return true;
    }

    public static void refresh(ServerLevel world, UUID machineId, UUID npcId) {
        // refresh never creates entries, so an NPC with no lease gains nothing, and leases held by
        // other NPCs keep their expiry.
        Map<UUID, EnumMap<MachineCrewAction, WorkLease>> machines = LEASES.get(world);
        if (machines == null) {
            return;
        }
        EnumMap<MachineCrewAction, WorkLease> actions = machines.get(machineId);
        if (actions == null) {
            return;
        }
        long expires = world.getGameTime() + LEASE_TICKS;
        actions.replaceAll((action, lease) -> lease.npcId.equals(npcId)
                ? new WorkLease(npcId, expires)
                : lease);
    }

    public static void release(ServerLevel world, UUID machineId, UUID npcId) {
        Map<UUID, EnumMap<MachineCrewAction, WorkLease>> machines = LEASES.get(world);
        if (machines == null) {
            return;
        }
        EnumMap<MachineCrewAction, WorkLease> actions = machines.get(machineId);
        if (actions == null) {
            return;
        }
        // Drops every action this NPC holds on the machine, then prunes emptied maps up to the
        // level.
        actions.entrySet().removeIf(e -> e.getValue().npcId.equals(npcId));
        if (actions.isEmpty()) {
            machines.remove(machineId);
        }
        if (machines.isEmpty()) {
            LEASES.remove(world);
        }
    }

    private static void cleanup(ServerLevel world) {
        Map<UUID, EnumMap<MachineCrewAction, WorkLease>> machines = LEASES.get(world);
        if (machines == null) {
            return;
        }

        long now = world.getGameTime();
        Long previous = LAST_CLEANUP.get(world);
        // A sweep is skipped if fewer than 20 ticks have passed since the last one; if game time
        // went backwards, it runs anyway.
        if (previous != null && now >= previous && now - previous < CLEANUP_INTERVAL_TICKS) {
            return;
        }
        LAST_CLEANUP.put(world, now);

        // A lease expiring exactly now counts as expired, matching the expiresAt > now test in
        // tryLease.
        machines.values().forEach(actions -> actions.entrySet().removeIf(e -> e.getValue().expiresAt <= now));
        machines.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (machines.isEmpty()) {
            LEASES.remove(world);
            // Both maps are emptied together for the level once no leases remain.
            LAST_CLEANUP.remove(world);
        }
    }

    private record WorkLease(UUID npcId, long expiresAt) {
    }
}
