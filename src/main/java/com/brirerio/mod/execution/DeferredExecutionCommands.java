/*
 * Keeps one list of server commands per player and runs it when that player next respawns.
 * schedule stores an unmodifiable copy under the player's UUID. The respawn listener, which
 * register adds exactly once, takes the list out of the map before running it, so each scheduled
 * list runs at most once. Commands run one at a time with the server's own command source, and
 * each is logged on success or failure.
 */
package com.brirerio.mod.execution;

import com.brirerio.mod.BrireRioCore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DeferredExecutionCommands {
    /**
     * Keyed by player UUID; a second schedule call for the same player overwrites the waiting list
     * rather than appending to it.
     */
    private static final Map<UUID, List<String>> PENDING_COMMANDS = new ConcurrentHashMap<>();
    private static boolean registered;

    private DeferredExecutionCommands() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(DeferredExecutionCommands::afterRespawn);
    }

    public static void schedule(ServerPlayer player, List<String> commands) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        PENDING_COMMANDS.put(player.getUUID(), List.copyOf(commands));
    }

    private static void afterRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            executePendingCommands(player);
        }
    }

    private static void executePendingCommands(ServerPlayer player) {
        // remove both reads and clears the entry, so a later respawn finds nothing and returns at
        // once.
        List<String> commands = PENDING_COMMANDS.remove(player.getUUID());
        if (commands == null || commands.isEmpty()) {
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        for (String command : commands) {
            // Each command has its own try, so one throwing command is logged and the commands
            // after it still run.
            try {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                BrireRioCore.LOGGER.info(
                        "Deferred guillotine command executed for {}: '{}'",
                        player.getGameProfile().getName(),
                        command
                );
            } catch (Exception exception) {
                BrireRioCore.LOGGER.error(
                        "Failed to execute deferred guillotine command for {}: '{}'",
                        player.getGameProfile().getName(),
                        command,
                        exception
                );
            }
        }
    }
}
