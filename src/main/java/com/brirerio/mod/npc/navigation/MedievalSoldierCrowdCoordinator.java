/*
 * Keeps a process-wide, synchronized table of short-lived claims that soldiers place on block
 * positions, split by lane, so that several soldiers do not take the same passage cell, chokepoint
 * or climb spot at once. Claims are keyed by world, position and lane, and each holds an owner
 * UUID and an expiry tick. tryReserve claims or renews a spot, isReservedByOther only asks, and
 * releaseOwned or clearAll drop claims. Expired entries are purged lazily, and expiry is also
 * checked directly, so a stale claim never blocks anyone.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MedievalSoldierCrowdCoordinator {
    public enum Lane {
        PASSAGE,
        CHOKEPOINT,
        CLIMB,
        CLIMB_EXIT
    }

    /**
     * Shared by every world and caller. All access goes through the synchronized static methods;
     * cleanup is called only from inside them.
     */
    private static final Map<Key, Reservation> RESERVATIONS = new HashMap<>();
    /**
     * Tracks the tick of the last purge for each world, to throttle cleanup.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_CLEANUP = new HashMap<>();
    private static final int CLEANUP_INTERVAL_TICKS = 20;
    /**
     * A climb claim at y=64 blocks other soldiers at y 63, 64 and 65 in the same x/z column,
     * because the gap must be less than 2; y=66 is allowed.
     */
    private static final int CLIMB_MIN_VERTICAL_SPACING = 2;

    private MedievalSoldierCrowdCoordinator() {
    }

    /**
     * Returns true after recording or renewing the caller's claim, and false if another soldier
     * holds a live, conflicting claim. The TTL is raised to at least 4 ticks, so a TTL of 0 or
     * less still lasts 4 ticks.
     */
    public static synchronized boolean tryReserve(
            ResourceKey<Level> world,
            BlockPos pos,
            Lane lane,
            UUID soldier,
            long now,
            int ttlTicks
    ) {
        // Purges first, so the conflict scans below see fewer dead entries.
        cleanup(world, now);
        if (lane == Lane.CLIMB) {
            // A soldier holds at most one climb reservation per world, so its earlier ones are
            // dropped once the new spot is clear. Its own entries are skipped in the loop below.
            for (Map.Entry<Key, Reservation> entry : RESERVATIONS.entrySet()) {
                Key key = entry.getKey();
                if (key.lane == Lane.CLIMB
                        && key.world.equals(world)
                        && !entry.getValue().owner.equals(soldier)
                        && entry.getValue().expiresAt > now
                        && key.pos.getX() == pos.getX()
                        && key.pos.getZ() == pos.getZ()
                        && Math.abs(key.pos.getY() - pos.getY()) < CLIMB_MIN_VERTICAL_SPACING) {
                    return false;
                }
            }
            RESERVATIONS.entrySet().removeIf(entry -> entry.getKey().lane == Lane.CLIMB
                    && entry.getKey().world.equals(world)
                    && entry.getValue().owner.equals(soldier));
            RESERVATIONS.put(
                    new Key(world, pos.immutable(), lane),
                    new Reservation(soldier, now + Math.max(4, ttlTicks))
            );
            return true;
        }
        // Lanes other than CLIMB conflict only on an exact world, position and lane match.
        Key key = new Key(world, pos.immutable(), lane);
        Reservation current = RESERVATIONS.get(key);
        // Treats a claim as gone once it has expired, even if the throttled cleanup has not
        // removed it yet.
        if (current != null && current.expiresAt <= now) {
            RESERVATIONS.remove(key);
            current = null;
        }
        // The caller's own claim is renewed; only another owner's live claim refuses.
        if (current != null && !current.owner.equals(soldier)) return false;
        RESERVATIONS.put(key, new Reservation(soldier, now + Math.max(4, ttlTicks)));
        return true;
    }

    /**
     * Read-only apart from the throttled purge. It applies the same conflict rules as tryReserve,
     * including the vertical band for CLIMB.
     */
    public static synchronized boolean isReservedByOther(
            ResourceKey<Level> world,
            BlockPos pos,
            Lane lane,
            UUID soldier,
            long now
    ) {
        cleanup(world, now);
        if (lane == Lane.CLIMB) {
            for (Map.Entry<Key, Reservation> entry : RESERVATIONS.entrySet()) {
                Key key = entry.getKey();
                Reservation reservation = entry.getValue();
                if (key.lane == Lane.CLIMB
                        && key.world.equals(world)
                        && !reservation.owner.equals(soldier)
                        && reservation.expiresAt > now
                        && key.pos.getX() == pos.getX()
                        && key.pos.getZ() == pos.getZ()
                        && Math.abs(key.pos.getY() - pos.getY()) < CLIMB_MIN_VERTICAL_SPACING) {
                    return true;
                }
            }
            return false;
        }
        Reservation current = RESERVATIONS.get(new Key(world, pos.immutable(), lane));
        return current != null && current.expiresAt > now && !current.owner.equals(soldier);
    }

    /**
     * Same as the lane form with the CHOKEPOINT lane.
     */
    public static synchronized boolean tryReserve(
            ResourceKey<Level> world,
            BlockPos pos,
            UUID soldier,
            long now,
            int ttlTicks
    ) {
        return tryReserve(world, pos, Lane.CHOKEPOINT, soldier, now, ttlTicks);
    }

    /**
     * Drops the soldier's claims in this lane across every world.
     */
    public static synchronized void releaseOwned(UUID soldier, Lane lane) {
        RESERVATIONS.entrySet().removeIf(entry -> entry.getKey().lane == lane
                && entry.getValue().owner.equals(soldier));
    }

    /**
     * Drops every claim the soldier holds in every lane and world.
     */
    public static synchronized void releaseOwned(UUID soldier) {
        RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().owner.equals(soldier));
    }

    private static void cleanup(ResourceKey<Level> world, long now) {
        Long previous = LAST_CLEANUP.get(world);
        // Skips the purge if fewer than 20 ticks have passed. With a previous purge at 100,
        // now=110 skips, now=120 purges, and now=50 (time went backwards) purges at once.
        if (previous != null && now >= previous && now - previous < CLEANUP_INTERVAL_TICKS) {
            return;
        }
        LAST_CLEANUP.put(world, now);
        Iterator<Map.Entry<Key, Reservation>> it = RESERVATIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Reservation> entry = it.next();
            if (entry.getKey().world.equals(world) && entry.getValue().expiresAt <= now) {
                it.remove();
            }
        }
    }

    /**
     * Also resets the purge timers, so the next call for each world purges straight away.
     */
    public static synchronized void clearAll() {
        RESERVATIONS.clear();
        LAST_CLEANUP.clear();
    }

    /**
     * Record equality covers world, position and lane. Positions are stored through immutable(),
     * so a mutable position passed in cannot change the key after it is inserted.
     */
    private record Key(ResourceKey<Level> world, BlockPos pos, Lane lane) {
    }

    private record Reservation(UUID owner, long expiresAt) {
    }

    /**
     * Adds 0 to 3 ticks taken from the UUID hash, stable for each soldier, so a group does not
     * repath on the same tick. floorMod keeps negative hashes in range: a base of 10 with hash -5
     * gives 10+3=13. The result is never below 1.
     */
    public static int groupRepathDelay(MedievalSoldierEntity soldier, int baseTicks) {
        if (soldier == null) return Math.max(1, baseTicks);
        return Math.max(1, baseTicks + Math.floorMod(soldier.getUUID().hashCode(), 4));
    }
}
