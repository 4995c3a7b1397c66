/*
 * Tracks short-lived aggression flags per server, keyed by player, castle and kingdom, each
 * expiring a fixed number of ticks after it was last marked. mark records or re-arms an entry.
 * isActive prunes expired entries and then looks for a live one. refreshIfActive chains the two so
 * only running timers are extended. All access to the shared static map happens under its lock.
 */
package com.brirerio.mod.npc.organization;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class LocalAggressionManager {
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    public static final int DEFAULT_TIMEOUT_TICKS = 6000;
    /**
     * Weak keys let a stopped server's map be collected; each inner map goes from key to absolute
     * expiry tick.
     */
    private static final Map<MinecraftServer, Map<Key, Long>> ACTIVE = new WeakHashMap<>();

    private LocalAggressionManager() {
    }

    public static void mark(ServerLevel world, UUID playerId, @Nullable UUID castleId, @Nullable UUID kingdomId) {
        // Without a castle id nothing is recorded, and isActive likewise reports false.
        if (world == null || playerId == null || castleId == null) return;
        MinecraftServer server = world.getServer();
        long expires = server.getTickCount() + DEFAULT_TIMEOUT_TICKS;
        synchronized (ACTIVE) {
            // Marking the same key again replaces its expiry; marking at tick 1000 and then at
            // 4000 moves the expiry from 7000 to 10000.
            ACTIVE.computeIfAbsent(server, ignored -> new HashMap<>()).put(new Key(playerId, castleId, kingdomId), expires);
        }
    }

    public static boolean isActive(ServerLevel world, UUID playerId, @Nullable UUID castleId, @Nullable UUID kingdomId) {
        if (world == null || playerId == null || castleId == null) return false;
        MinecraftServer server = world.getServer();
        long now = server.getTickCount();
        synchronized (ACTIVE) {
            Map<Key, Long> map = ACTIVE.get(server);
            if (map == null) return false;
            // Expired entries are pruned on every query, and the server's map is removed once it
            // is empty.
            map.entrySet().removeIf(entry -> entry.getValue() <= now);
            if (map.isEmpty()) {
                ACTIVE.remove(server);
                return false;
            }
            return matchesActive(map, now, playerId, castleId, kingdomId);
        }
    }

    public static void refreshIfActive(ServerLevel world, UUID playerId, @Nullable UUID castleId, @Nullable UUID kingdomId) {
        if (!isActive(world, playerId, castleId, kingdomId)) return;
        mark(world, playerId, castleId, kingdomId);
    }

    private static boolean matchesActive(Map<Key, Long> map, long now, UUID playerId, @Nullable UUID castleId, @Nullable UUID kingdomId) {
        if (castleId == null) {
            return false;
        }
        for (Map.Entry<Key, Long> entry : map.entrySet()) {
            if (entry.getValue() <= now) continue;
            Key key = entry.getKey();
            if (!key.playerId.equals(playerId)) continue;
            // Matching ignores the kingdom id, so any live entry for this player and castle
            // counts.
            if (castleId.equals(key.castleId)) {
                return true;
            }
        }
        return false;
    }

    private record Key(UUID playerId, @Nullable UUID castleId, @Nullable UUID kingdomId) {
    }
}
