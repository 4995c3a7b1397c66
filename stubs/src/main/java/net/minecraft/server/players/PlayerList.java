// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The logged-in players, operator levels, login/logout/respawn. */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /** Saved player data by UUID (also written to worldFolder/playerdata/UUID.dat). */
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Logs a player in: creates it at the level's spawn, loads its saved data (from an earlier
     * logout or the world folder), adds it to its level and posts PlayerLoggedInEvent.
     */
    public ServerPlayer login(GameProfile profile) {
        CompoundTag saved = load(profile.getId());
        ServerLevel level = server.overworld();
        if (saved != null && saved.contains("Dimension")) {
            ServerLevel savedLevel = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension"))));
            if (savedLevel != null) level = savedLevel;
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) player.load(saved);
        placeNewPlayer(player);
        return player;
    }

    private CompoundTag load(UUID id) {
        CompoundTag tag = playerData.get(id);
        if (tag != null) return tag.copy();
        Path file = playerFile(id);
        if (!Files.isRegularFile(file)) return null;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            System.err.println("Could not read player data " + id + ": " + e);
            return null;
        }
    }

    private Path playerFile(UUID id) { return server.getWorldFolder().resolve("playerdata").resolve(id + ".dat"); }

    /** Saves a player's data (position, inventory, NeoForge data ...) in memory and to its file. */
    public void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        tag.putString("Dimension", player.serverLevel().dimension().location().toString());
        playerData.put(player.getUUID(), tag);
        try {
            Path file = playerFile(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not save player data " + player.getUUID() + ": " + e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : getPlayers()) save(player);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        player.onUpdateAbilities();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: posts PlayerLoggedOutEvent, then removes it from its level. */
    public void remove(ServerPlayer player) {
        if (!players.containsKey(player.getUUID())) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        save(player);
        if (player.isPassenger()) player.stopRiding();
        // Unlike Minecraft, this stub sends no player-info removal to the remaining players, so
        // their clients are not told of the logout.
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player.getUUID());
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players.values())) remove(player);
    }

    /**
     * Replaces a player by a new one at its respawn point (or the level spawn): the old one is
     * removed, the new one takes over what survives, then Clone and PlayerRespawnEvent are posted.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything, Entity.RemovalReason reason) {
        ServerLevel oldLevel = old.serverLevel();
        oldLevel.removePlayerImmediately(old);
        old.setRemoved(reason);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) level = server.overworld();
        // The stored respawn position is used without checks. Minecraft first checks that the bed
        // or respawn anchor there is still usable and otherwise falls back to the level spawn.
        BlockPos spawn = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        player.restoreFrom(old, keepEverything);
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        players.put(player.getUUID(), player);
        level.addRespawnedPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /**
     * Does nothing here; Minecraft's tick periodically sends every player's latency to the
     * clients.
     */
    public void tick() {}

    public List<ServerPlayer> getPlayers() { return new ArrayList<>(players.values()); }

    public ServerPlayer getPlayer(UUID uuid) { return uuid == null ? null : players.get(uuid); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values()) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay);
    }

    public void op(UUID id, int level) { ops.put(id, level); }

    public int getOpLevel(UUID id) { return ops.getOrDefault(id, 0); }
}
