// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar kept in memory: its players, name and progress. */
public class ServerBossEvent extends BossEvent {
    /** Every boss bar made so far (weakly held), so the start can show a player's bars. */
    private static final Set<ServerBossEvent> ALL = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** The visible bars shown to a player. */
    public static java.util.List<ServerBossEvent> shownTo(ServerPlayer player) {
        java.util.List<ServerBossEvent> list = new java.util.ArrayList<>();
        synchronized (ALL) {
            for (ServerBossEvent bar : ALL) if (bar.visible && bar.players.contains(player)) list.add(bar);
        }
        return list;
    }

    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
}
