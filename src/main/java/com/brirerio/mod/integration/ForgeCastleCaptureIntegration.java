/*
 * Advances in-progress castle captures every server tick and shows each one's progress on a boss
 * bar. The tick walks all capture states held by the overworld's CastleCaptureStateManager,
 * resolves each one's dimension, player and watchpost, then aborts, updates or finishes it. BARS
 * maps castle id to boss bar and is shared by the tick, the logout handler and abort, so a capture
 * keeps one bar across ticks.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.organization.CastleCaptureStateManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ForgeCastleCaptureIntegration {
    /**
     * Created lazily in tick; entries whose castle has no capture state left are swept at the end
     * of the tick.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    private ForgeCastleCaptureIntegration() {}

    public static void register() {
        NeoForge.EVENT_BUS.register(ForgeCastleCaptureIntegration.class);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Aborting here returns the sigil when the watchpost still matches. A capture that the
        // tick later finds with no online player is only cancelled, with no sigil and no message.
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            abortCapturesForPlayer(player.getServer(), player);
        }
    }

    private static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        CastleCaptureStateManager manager = CastleCaptureStateManager.get(overworld);
        long now = overworld.getGameTime();
        Set<UUID> live = new HashSet<>();
        for (CastleCaptureStateManager.CaptureState state : manager.all()) {
            live.add(state.castleId());
            ServerLevel world = resolveWorld(server, state.dimension());
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId());
            ServerBossEvent bar = BARS.computeIfAbsent(state.castleId(), id -> new ServerBossEvent(
                    Component.translatable("gui.medieval-machinery.watchpost.capture_progress"),
                    BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS));
            // There is nobody to message or hand a sigil to, so the state is only cancelled. The
            // BARS entry survives until the next tick's sweep because the id is already in live.
            if (world == null || player == null) {
                bar.removeAllPlayers();
                manager.cancel(state.castleId());
                continue;
            }
            BlockEntity be = world.getBlockEntity(state.pos());
            // The block must still be a watchpost bound to this castle; if not, there is nothing
            // to return the sigil from.
            if (!(be instanceof WatchpostBlockEntity watchpost)
                    || watchpost.getCastleId() == null || !state.castleId().equals(watchpost.getCastleId())) {
                abort(manager, state, player, null, bar, false);
                continue;
            }
            if (!watchpost.canContinueCapture(player, state)) {
                abort(manager, state, player, watchpost, bar, true);
                continue;
            }
            // A dead player gets no sigil back. Leaving range or the level, or being hit by a mob,
            // still returns it.
            if (mustCancel(player, world, state.pos())) {
                abort(manager, state, player, watchpost, bar, player.isAlive());
                continue;
            }
            updateViewers(server, world, state.pos(), bar);
            bar.setProgress(state.progress(now));
            if (state.complete(now)) {
                // The watchpost decides the outcome; if it refuses, the sigil is handed back
                // instead. Either path finishes rather than cancels the state and discards the
                // bar.
                if (watchpost.completeActiveCapture(player)) {
                    bar.setProgress(1.0F);
                    bar.setName(Component.translatable("message.medieval-machinery.watchpost.conquered"));
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.conquered"), false);
                } else {
                    watchpost.returnCaptureSigil(player);
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.capture_aborted"), false);
                }
                manager.finish(state.castleId());
                bar.removeAllPlayers();
                BARS.remove(state.castleId());
            }
        }
        // Bars of captures gone from the manager are hidden from every viewer before the entry is
        // dropped.
        BARS.keySet().removeIf(id -> {
            if (live.contains(id)) return false;
            ServerBossEvent bar = BARS.get(id);
            if (bar != null) bar.removeAllPlayers();
            return true;
        });
    }

    private static void abortCapturesForPlayer(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) return;
        CastleCaptureStateManager manager = CastleCaptureStateManager.get(server.overworld());
        for (CastleCaptureStateManager.CaptureState state : manager.all()) {
            if (!player.getUUID().equals(state.playerId())) continue;
            ServerLevel world = resolveWorld(server, state.dimension());
            WatchpostBlockEntity watchpost = null;
            if (world != null) {
                BlockEntity be = world.getBlockEntity(state.pos());
                // The sigil is returned only if the watchpost is still bound to the same castle.
                if (be instanceof WatchpostBlockEntity candidate
                        && state.castleId().equals(candidate.getCastleId())) {
                    watchpost = candidate;
                }
            }
            ServerBossEvent bar = BARS.get(state.castleId());
            abort(manager, state, player, watchpost, bar, watchpost != null);
        }
    }

    /**
     * Shared teardown for a failed capture. watchpost, player and bar may each be null, and the
     * step needing them is then skipped; the state is always cancelled and its bar entry dropped.
     */
    private static void abort(CastleCaptureStateManager manager,
                              CastleCaptureStateManager.CaptureState state,
                              ServerPlayer player,
                              WatchpostBlockEntity watchpost,
                              ServerBossEvent bar,
                              boolean returnSigil) {
        if (returnSigil && watchpost != null && player != null) {
            watchpost.returnCaptureSigil(player);
        }
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.capture_aborted"), false);
        }
        if (bar != null) bar.removeAllPlayers();
        manager.cancel(state.castleId());
        BARS.remove(state.castleId());
    }

    /**
     * The distance setting is floored at 2 blocks and compared squared against the block centre.
     * For example, a setting of 1 becomes 2, so a squared distance over 4 cancels. A mob hit
     * counts if it was within 2 ticks of the player's tick count.
     */
    private static boolean mustCancel(ServerPlayer player, ServerLevel world, BlockPos pos) {
        if (!player.isAlive() || player.serverLevel() != world) return true;
        double max = Math.max(2, BrireRioConfig.get().castleCaptureMaxDistance);
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > max * max) return true;
        // Being hit by a mob within the last couple of ticks interrupts the capture
        return player.getLastHurtByMob() != null && player.tickCount - player.getLastHurtByMobTimestamp() <= 2;
    }

    /**
     * The radius setting is floored at 16 blocks; for example, 10 becomes 16, giving r2 = 256.
     * Players in another level or outside the radius are removed. A copy of the viewer set is
     * iterated because removePlayer changes it.
     */
    private static void updateViewers(MinecraftServer server, ServerLevel world, BlockPos pos, ServerBossEvent bar) {
        double radius = Math.max(16, BrireRioConfig.get().castleCaptureBossbarRadius);
        double r2 = radius * radius;
        Set<UUID> wanted = new HashSet<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.serverLevel() != world) continue;
            if (online.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= r2) {
                wanted.add(online.getUUID());
                if (!bar.getPlayers().contains(online)) bar.addPlayer(online);
            }
        }
        for (ServerPlayer shown : Set.copyOf(bar.getPlayers())) {
            if (!wanted.contains(shown.getUUID())) bar.removePlayer(shown);
        }
    }

    /**
     * An unparsable id, or a dimension the server has not loaded, gives null, which callers treat
     * as a missing world.
     */
    private static ServerLevel resolveWorld(MinecraftServer server, String id) {
        try {
            ResourceLocation identifier = ResourceLocation.parse(id);
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
        } catch (Exception ignored) {
            return null;
        }
    }
}
