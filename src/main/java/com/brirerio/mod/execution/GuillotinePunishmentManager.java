/*
 * Tracks two kinds of timed punishment, a forced adventure game mode and a temporary ban, and
 * persists both as one JSON file in the config directory. Entries are loaded when the server
 * starts, checked for expiry every 20 server ticks, and saved whenever they change and when the
 * server stops. An adventure entry only records the deadline and the earlier mode; adventure mode
 * is set on each respawn while the entry lasts, and the earlier mode comes back once the entry has
 * expired and the player is online. Bans are issued and lifted through the server's ban and pardon
 * commands, with all deadlines held as epoch milliseconds.
 */
package com.brirerio.mod.execution;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brirerio.mod.BrireRioCore;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class GuillotinePunishmentManager {
    /**
     * Ten minutes, stored as a deadline of now plus 600,000 ms when an adventure entry is
     * scheduled.
     */
    public static final Duration ADVENTURE_DURATION = Duration.ofMinutes(10);
    /**
     * Twenty-four hours, so a ban scheduled now gets expiresAt = now + 86,400,000 ms.
     */
    public static final Duration TEMP_BAN_DURATION = Duration.ofHours(24);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path SAVE_PATH = FMLPaths.CONFIGDIR.get().resolve("medieval-machinery-punishments.json");
    /**
     * In-memory state shared by every handler; load clears and refills both lists from the file,
     * and save writes both in full.
     */
    private static final List<AdventurePunishment> ADVENTURE = new ArrayList<>();
    private static final List<TemporaryBan> TEMPORARY_BANS = new ArrayList<>();

    private static MinecraftServer currentServer;
    /**
     * Counts server ticks since the last expiry check and is reset to 0 each time the check runs.
     */
    private static int tickCounter;
    private static boolean registered;

    private GuillotinePunishmentManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(GuillotinePunishmentManager::onServerStarted);
        NeoForge.EVENT_BUS.addListener(GuillotinePunishmentManager::onServerStopping);
        NeoForge.EVENT_BUS.addListener(GuillotinePunishmentManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(GuillotinePunishmentManager::onPlayerRespawn);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        currentServer = event.getServer();
        load();
        // Checked right away so deadlines that passed while the server was down are handled at
        // startup instead of after the first 20 ticks.
        processExpiredEntries(currentServer);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Saved before the server reference is cleared so the file holds the last state of both
        // lists.
        save();
        currentServer = null;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tickCounter++;
        // Check for expired entries once every 20 ticks.
        if (tickCounter < 20) {
            return;
        }
        tickCounter = 0;
        processExpiredEntries(server);
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyAdventureAfterRespawn(player);
        }
    }

    /**
     * Replaces any existing entry for this player. It keeps the game mode stored by an existing
     * entry, or else stores the one the player has at call time, so it can be restored later.
     * Adventure mode itself is only applied on respawn.
     */
    public static void scheduleAdventure(ServerPlayer player) {
        AdventurePunishment existing = findAdventure(player.getUUID());
        String previousGameMode = existing != null
                ? existing.previousGameMode()
                : player.gameMode.getGameModeForPlayer().getName();
        // Removing before adding keeps at most one adventure entry per UUID, and the deadline
        // restarts from now.
        removeAdventure(player.getUUID());
        ADVENTURE.add(new AdventurePunishment(
                player.getUUID().toString(),
                previousGameMode,
                Instant.now().plus(ADVENTURE_DURATION).toEpochMilli()
        ));
        save();
    }

    public static void scheduleTemporaryBan(MinecraftServer server, String playerName, String reason) {
        // Names match case-insensitively, so rescheduling a ban for the same player replaces the
        // old entry and restarts its 24-hour deadline.
        TEMPORARY_BANS.removeIf(entry -> entry.playerName().equalsIgnoreCase(playerName));
        TEMPORARY_BANS.add(new TemporaryBan(playerName, Instant.now().plus(TEMP_BAN_DURATION).toEpochMilli()));
        // The command text joins name and reason with spaces and runs with the server's command
        // source; the ban lasts until processExpiredEntries issues the matching pardon.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack(),
                "ban " + playerName + " " + reason
        );
        save();
    }

    private static void applyAdventureAfterRespawn(ServerPlayer player) {
        AdventurePunishment punishment = findAdventure(player.getUUID());
        if (punishment == null) {
            return;
        }

        // An entry already past its deadline is settled here instead of reapplying adventure mode,
        // and the file is saved because the entry is gone.
        if (punishment.expiresAt() <= System.currentTimeMillis()) {
            restoreOriginalGameMode(player, punishment);
            removeAdventure(player.getUUID());
            save();
            return;
        }

        // Set on every respawn while the entry lasts, so the mode is reapplied after each respawn
        // until the deadline.
        player.setGameMode(GameType.ADVENTURE);
    }

    /**
     * Removes every expired entry, except adventure entries of offline players, which wait until
     * the player is online, and saves only if something was removed. Entries whose UUID
     * string cannot be parsed are dropped.
     */
    private static void processExpiredEntries(MinecraftServer server) {
        long now = System.currentTimeMillis();
        boolean changed = false;

        // An explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        for (var iterator = ADVENTURE.iterator(); iterator.hasNext();) {
            AdventurePunishment punishment = iterator.next();
            if (punishment.expiresAt() > now) {
                continue;
            }

            UUID uuid;
            try {
                uuid = UUID.fromString(punishment.playerUuid());
            } catch (IllegalArgumentException exception) {
                iterator.remove();
                changed = true;
                continue;
            }

            // Game mode is restored only if the player is online; otherwise the entry is kept.
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            restoreOriginalGameMode(player, punishment);
            iterator.remove();
            changed = true;
        }

        // Bans are lifted whether or not the player is online, since the pardon command works by
        // name.
        for (var iterator = TEMPORARY_BANS.iterator(); iterator.hasNext();) {
            TemporaryBan temporaryBan = iterator.next();
            if (temporaryBan.expiresAt() > now) {
                continue;
            }

            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack(),
                    "pardon " + temporaryBan.playerName()
            );
            iterator.remove();
            changed = true;
        }

        if (changed) {
            save();
        }
    }

    private static void restoreOriginalGameMode(ServerPlayer player, AdventurePunishment punishment) {
        // A stored name such as "creative" restores that mode; a name GameType does not recognise
        // restores survival.
        GameType original = GameType.byName(punishment.previousGameMode(), GameType.SURVIVAL);
        player.setGameMode(original);
    }

    private static AdventurePunishment findAdventure(UUID uuid) {
        // Entries hold the UUID as a string, so the lookup compares string forms.
        String value = uuid.toString();
        for (AdventurePunishment punishment : ADVENTURE) {
            if (punishment.playerUuid().equals(value)) {
                return punishment;
            }
        }
        return null;
    }

    private static void removeAdventure(UUID uuid) {
        String value = uuid.toString();
        ADVENTURE.removeIf(punishment -> punishment.playerUuid().equals(value));
    }

    private static void load() {
        // Cleared first so a second server start in the same process does not add the file's
        // entries twice.
        ADVENTURE.clear();
        TEMPORARY_BANS.clear();

        if (!Files.exists(SAVE_PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(SAVE_PATH)) {
            StoredData data = GSON.fromJson(reader, StoredData.class);
            // Gson gives null for an empty file, which leaves both lists empty.
            if (data == null) {
                return;
            }
            // Either list can be null in the parsed data, so each is added only when present.
            if (data.adventure != null) {
                ADVENTURE.addAll(data.adventure);
            }
            if (data.temporaryBans != null) {
                TEMPORARY_BANS.addAll(data.temporaryBans);
            }
        } catch (IOException | JsonParseException exception) {
            // On a read or parse error the lists stay as cleared above and the error is only
            // logged; startup carries on.
            BrireRioCore.LOGGER.error("Could not load guillotine punishments.", exception);
        }
    }

    private static void save() {
        try {
            // Creates the config directory if it is absent so the first save does not fail.
            Files.createDirectories(SAVE_PATH.getParent());
            StoredData data = new StoredData();
            // Copies of the live lists are handed to Gson for writing.
            data.adventure = new ArrayList<>(ADVENTURE);
            data.temporaryBans = new ArrayList<>(TEMPORARY_BANS);

            // The writer replaces the whole file on each save.
            try (Writer writer = Files.newBufferedWriter(SAVE_PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            BrireRioCore.LOGGER.error("Could not save guillotine punishments.", exception);
        }
    }

    /**
     * Shape of the JSON file: one array per punishment kind, named after these fields.
     */
    private static final class StoredData {
        private List<AdventurePunishment> adventure = new ArrayList<>();
        private List<TemporaryBan> temporaryBans = new ArrayList<>();
    }

    /**
     * The game mode is kept as its name and the deadline as epoch milliseconds, so both round-trip
     * through Gson as plain JSON values.
     */
    private record AdventurePunishment(String playerUuid, String previousGameMode, long expiresAt) {
    }

    private record TemporaryBan(String playerName, long expiresAt) {
    }
}
