/*
 * Shows each army owner a red boss bar whose progress is the share of the army's starting count
 * still alive. One bar per owner is kept in a static in-memory map, together with the id of the
 * army it tracks. sync rebuilds the bar when the owner's army changes. It removes the bar when the
 * army is missing, not started or wiped out. update is the per-army entry point that refreshes or
 * detaches the owner's bar.
 */
package com.brirerio.mod.npc.organization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

public final class DragonKnightArmyBossBars {
    private record View(UUID armyId, ServerBossEvent bar) {}
    /**
     * Keyed by owner UUID and held only in memory, so bars exist only while the server process
     * runs and are recreated by sync.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    private DragonKnightArmyBossBars() {}

    public static void sync(ServerPlayer player) {
        if (player.connection == null) return;
        UUID owner = player.getUUID();
        DragonKnightArmyState.Army army = DragonKnightArmyState.get(player.serverLevel()).forOwner(owner);
        if (army == null || !army.started || army.alive.isEmpty()) {
            detach(owner);
            return;
        }
        View view = VIEWS.get(owner);
        if (view == null || !view.armyId().equals(army.id)) {
            detach(owner);
            view = new View(army.id, new ServerBossEvent(title(army), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
            VIEWS.put(owner, view);
        }
        view.bar().setName(title(army));
        // The alive count is divided by the starting count and clamped to 0..1, and Math.max(1,
        // ...) avoids dividing by zero. Example: 30 alive of 40 gives 0.75.
        view.bar().setProgress(Math.max(0f, Math.min(1f, army.alive.size() / (float) Math.max(1, army.initialCount))));
        // Every other viewer is dropped so only the owner sees the bar; looping over a copy avoids
        // changing the player collection while iterating it.
        for (ServerPlayer previous : List.copyOf(view.bar().getPlayers())) if (previous != player) view.bar().removePlayer(previous);
        view.bar().addPlayer(player);
    }

    private static Component title(DragonKnightArmyState.Army army) {
        return Component.translatable("message.medieval-machinery.army.bossbar", army.alive.size(), army.initialCount);
    }

    static void update(ServerLevel world, DragonKnightArmyState.Army army) {
        View view = VIEWS.get(army.owner);
        // An army that is empty, or is no longer the one stored under its id, loses its bar. This
        // happens only if the owner's bar still tracks that army, so a newer army's bar survives.
        if (army.alive.isEmpty() || DragonKnightArmyState.get(world).armies.get(army.id) != army) {
            if (view != null && view.armyId().equals(army.id)) detach(army.owner);
            return;
        }
        ServerPlayer player = world.getServer().getPlayerList().getPlayer(army.owner);
        // The bar is refreshed only when the owner is online and in this same level.
        if (player != null && player.level() == world) sync(player);
    }

    public static void detach(UUID owner) {
        View view = VIEWS.remove(owner);
        if (view != null) view.bar().removeAllPlayers();
    }

    public static void clearAll() {
        for (View view : VIEWS.values()) view.bar().removeAllPlayers();
        VIEWS.clear();
    }
}
