/*
 * Advances every active castle capture once per server tick, using the capture states kept by the
 * overworld's state manager. For each capture it resolves the dimension, the capturing player and
 * the watchpost block entity. It ends the capture through abort when the watchpost no longer
 * matches the castle, refuses to continue, or the player leaves, dies, strays or is hurt.
 * Surviving captures get a per-castle progress bar that is shown to nearby players and finished
 * when the capture completes. BARS is shared by the tick, the disconnect handler and abort. A
 * player who disconnects has all of their captures aborted.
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1259;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class CastleCaptureIntegration {
    /**
     * Keyed by castle id, so at most one bar exists per castle. Entries are created lazily in tick
     * and removed by abort, by completion, or by the sweep at the end of tick.
     */
    private static final Map<UUID, class_3213> BARS = new HashMap<>();

    private CastleCaptureIntegration() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(CastleCaptureIntegration::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> abortCapturesForPlayer(server, handler.field_14140));
    }

    /**
     * All capture timing uses the overworld's game time, whatever dimension the watchpost is in.
     */
    private static void tick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        CastleCaptureStateManager manager = CastleCaptureStateManager.get(overworld);
        long now = overworld.method_8510();
        // Collects the castle ids still listed by the manager this tick, so the final sweep can
        // drop bars for captures that have disappeared.
        Set<UUID> live = new HashSet<>();
        for (CastleCaptureStateManager.CaptureState state : manager.all()) {
            live.add(state.castleId());
            class_3218 world = resolveWorld(server, state.dimension());
            class_3222 player = server.method_3760().method_14602(state.playerId());
            // The bar is created before any validity check, so even a capture cancelled this tick
            // gets an entry. That entry survives this tick because its id is already in live, and
            // the sweep clears it on a later tick once the manager no longer lists the castle.
            class_3213 bar = BARS.computeIfAbsent(state.castleId(), id -> new class_3213(
                    class_2561.method_43471("gui.medieval-machinery.watchpost.capture_progress"),
                    class_1259.class_1260.field_5785, class_1259.class_1261.field_5795));
            // If the dimension id no longer resolves or the player is offline, there is nobody to
            // message or refund, so the capture is only cancelled.
            if (world == null || player == null) {
                bar.method_14094();
                manager.cancel(state.castleId());
                continue;
            }
            class_2586 blockEntity = world.method_8321(state.pos());
            // The block at the stored position must still be a watchpost bound to this same
            // castle. Otherwise the capture is aborted without returning the sigil.
            if (!(blockEntity instanceof WatchpostBlockEntity watchpost)
                    || watchpost.getCastleId() == null
                    || !state.castleId().equals(watchpost.getCastleId())) {
                abort(manager, state, player, null, bar, false);
                continue;
            }
            if (!watchpost.canContinueCapture(player, state)) {
                abort(manager, state, player, watchpost, bar, true);
                continue;
            }
            if (mustCancel(player, world, state.pos())) {
                // The sigil is returned only if the player is still alive. For example, leaving
                // the radius refunds it, while dying does not.
                abort(manager, state, player, watchpost, bar, player.method_5805());
                continue;
            }
            updateViewers(server, world, state.pos(), bar);
            bar.method_5408(state.progress(now));
            // On completion, a successful capture fills the bar and announces the conquest. A
            // refused one returns the sigil and reports an abort. Either way the state is finished
            // and the bar is cleared and forgotten.
            if (state.complete(now)) {
                if (watchpost.completeActiveCapture(player)) {
                    bar.method_5408(1.0F);
                    bar.method_5413(class_2561.method_43471("message.medieval-machinery.watchpost.conquered"));
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.watchpost.conquered"), false);
                } else {
                    watchpost.returnCaptureSigil(player);
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.watchpost.capture_aborted"), false);
                }
                manager.finish(state.castleId());
                bar.method_14094();
                BARS.remove(state.castleId());
            }
        }
        // Clears and removes bars whose castle id was not seen this tick, for example after the
        // manager dropped a state outside this loop.
        BARS.keySet().removeIf(id -> {
            if (live.contains(id)) {
                return false;
            }
            class_3213 bar = BARS.get(id);
            if (bar != null) {
                bar.method_14094();
            }
            return true;
        });
    }

    /**
     * Handles a disconnect by aborting every capture owned by the leaving player. The sigil is
     * returned only when the watchpost is still loaded and bound to the same castle.
     */
    private static void abortCapturesForPlayer(MinecraftServer server, class_3222 player) {
        if (server == null || player == null) {
            return;
        }
        CastleCaptureStateManager manager = CastleCaptureStateManager.get(server.method_30002());
        for (CastleCaptureStateManager.CaptureState state : manager.all()) {
            if (!player.method_5667().equals(state.playerId())) {
                continue;
            }
            class_3218 world = resolveWorld(server, state.dimension());
            WatchpostBlockEntity watchpost = null;
            if (world != null) {
                class_2586 blockEntity = world.method_8321(state.pos());
                if (blockEntity instanceof WatchpostBlockEntity candidate
                        && state.castleId().equals(candidate.getCastleId())) {
                    watchpost = candidate;
                }
            }
            class_3213 bar = BARS.get(state.castleId());
            abort(manager, state, player, watchpost, bar, watchpost != null);
        }
    }

    /**
     * Central teardown for a failed capture: an optional sigil refund, an abort message, hiding
     * the bar, cancelling the state and dropping the bar entry. Every argument except manager and
     * state may be null.
     */
    private static void abort(CastleCaptureStateManager manager, CastleCaptureStateManager.CaptureState state,
                              class_3222 player, WatchpostBlockEntity watchpost, class_3213 bar,
                              boolean returnSigil) {
        if (returnSigil && watchpost != null && player != null) {
            watchpost.returnCaptureSigil(player);
        }
        if (player != null) {
            player.method_7353(class_2561.method_43471("message.medieval-machinery.watchpost.capture_aborted"), false);
        }
        if (bar != null) {
            bar.method_14094();
        }
        manager.cancel(state.castleId());
        BARS.remove(state.castleId());
    }

    /**
     * Returns true when the player is dead, in another world, too far from the block centre, or
     * was hit within the last two ticks.
     */
    private static boolean mustCancel(class_3222 player, class_3218 world, class_2338 pos) {
        if (!player.method_5805() || player.method_51469() != world) {
            return true;
        }
        // The configured distance is raised to at least 2. With a config value of 1, max is 2, so
        // a player 2.5 blocks from the block centre gives 6.25 > 4 and cancels.
        double max = Math.max(2, BrireRioConfig.get().castleCaptureMaxDistance);
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > max * max) {
            return true;
        }
        // Recently hurt by an attacker
        return player.method_6065() != null && player.field_6012 - player.method_6117() <= 2;
    }

    /**
     * Shows the bar to every online player in the same world within the radius, and removes
     * everyone else who currently sees it.
     */
    private static void updateViewers(MinecraftServer server, class_3218 world, class_2338 pos, class_3213 bar) {
        // The radius is at least 16, so the squared limit is at least 256.
        double radius = Math.max(16, BrireRioConfig.get().castleCaptureBossbarRadius);
        double r2 = radius * radius;
        Set<UUID> wanted = new HashSet<>();
        for (class_3222 online : server.method_3760().method_14571()) {
            if (online.method_51469() == world && online.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= r2) {
                wanted.add(online.method_5667());
                if (!bar.method_14092().contains(online)) {
                    bar.method_14088(online);
                }
            }
        }
        // Iterates a copy because removing viewers changes the bar's own player set.
        for (class_3222 shown : Set.copyOf(bar.method_14092())) {
            if (!wanted.contains(shown.method_5667())) {
                bar.method_14089(shown);
            }
        }
    }

    /**
     * Any bad or unknown dimension id yields null instead of throwing, which tick treats as a
     * reason to cancel.
     */
    private static class_3218 resolveWorld(MinecraftServer server, String id) {
        try {
            class_2960 identifier = class_2960.method_60654(id);
            return server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
        } catch (Exception ignored) {
            return null;
        }
    }
}
