/*
 * Keeps one static map from a player's UUID to the dimension and entity id that player is
 * controlling. The map is shared by all callers for the life of the process. Starting a session
 * replaces any earlier one for the same player, and clearAll drops every session at once.
 */
package com.brirerio.mod.machine.control;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BrireRioControlRegistry {
    public record Session(ResourceKey<Level> world, int entityId) {
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private BrireRioControlRegistry() {
    }

    /**
     * Records the player's current dimension when the session starts, not when it is looked up.
     */
    public static void start(ServerPlayer player, int entityId) {
        SESSIONS.put(player.getUUID(), new Session(player.level().dimension(), entityId));
    }

    public static void stop(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    @Nullable
    public static Session get(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    public static boolean isControlling(UUID playerId) {
        return SESSIONS.containsKey(playerId);
    }

    public static void clearAll() {
        SESSIONS.clear();
    }
}
