// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The client's connection: the tab list is the server's online players (same process). */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final Map<UUID, PlayerInfo> infos = new LinkedHashMap<>();

    public ClientPacketListener(MinecraftServer server) {
        this.server = server;
    }

    private void refresh() {
        Map<UUID, PlayerInfo> now = new LinkedHashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerInfo info = infos.get(p.getUUID());
            if (info == null) info = new PlayerInfo(p.getGameProfile(), false);
            info.setGameMode(p.gameMode.getGameModeForPlayer());
            now.put(p.getUUID(), info);
        }
        infos.clear();
        infos.putAll(now);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        refresh();
        return new ArrayList<>(infos.values());
    }
}
