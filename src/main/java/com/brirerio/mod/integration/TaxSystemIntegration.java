/*
 * Wires the castle tax system into server events and tracks player activity for its AFK check.
 * Every 10 server ticks each online player's position, rotation, hotbar slot and item use are
 * compared with a stored snapshot, and any change refreshes the snapshot and its tick. Each world
 * tick runs tax payouts and then the tax tick, which asks isKingdomActive whether a kingdom has an
 * online, non-idle member. Right-clicking a chest tries to collect tax from it, and joins and
 * world changes resend the tax chest sync.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.network.WatchpostNetworking;
import com.brirerio.mod.npc.organization.CastleTaxService;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class TaxSystemIntegration {
    /**
     * Keyed by player UUID. It is filled on join or on first sight in the tick, and emptied on
     * disconnect and by the sweep of offline players.
     */
    private static final Map<UUID, ActivityState> ACTIVITY = new HashMap<>();

    private TaxSystemIntegration() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Activity is sampled only on every tenth server tick to limit per-player work.
            if (server.method_3780() % 10 != 0) {
                return;
            }
            long now = server.method_30002().method_8510();
            for (class_3222 player : server.method_3760().method_14571()) {
                // A player seen before a join entry exists starts from a fresh snapshot marked
                // active now.
                ActivityState state = ACTIVITY.computeIfAbsent(player.method_5667(), id -> ActivityState.from(player, now));
                if (state.hasActivity(player)) {
                    state.capture(player, now);
                }
            }
            // Drops state for any UUID the player list no longer knows.
            ACTIVITY.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        });

        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> CastleTaxService.onChunkLoaded(world, chunk.method_12004()));
        // Payouts run before the tax tick within each world tick.
        ServerTickEvents.END_WORLD_TICK.register(world -> {
            CastleTaxService.tickPayouts(world);
            CastleTaxService.tick(world, TaxSystemIntegration::isKingdomActive);
        });

        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only server-side clicks by a server player on a chest block entity are considered.
            if (world.field_9236 || !(world instanceof class_3218) || !(player instanceof class_3222 serverPlayer)
                    || !(world.method_8321(hit.method_17777()) instanceof class_2595)) {
                return class_1269.field_5811;
            }
            int payout = CastleTaxService.collectFromTaxChest(serverPlayer, hit.method_17777());
            if (payout > 0) {
                serverPlayer.method_7353(class_2561.method_43469("message.medieval-machinery.tax.paid_out", payout), true);
            }
            // Always passes, so the chest still opens normally after any payout.
            return class_1269.field_5811;
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> {
                    long now = server.method_30002().method_8510();
                    ACTIVITY.put(handler.field_14140.method_5667(), ActivityState.from(handler.field_14140, now));
                    WatchpostNetworking.sendTaxChestSync(handler.field_14140);
                }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ACTIVITY.remove(handler.field_14140.method_5667()));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                WatchpostNetworking.sendTaxChestSync(player));
    }

    /**
     * A kingdom counts as active if any online member has been active within the AFK timeout, or,
     * with detection off, if any member is online at all.
     */
    private static boolean isKingdomActive(class_3218 world, UUID kingdomId) {
        KingdomData kingdom = KingdomManager.get(world).get(kingdomId);
        if (kingdom == null) {
            return false;
        }
        long now = world.method_8503().method_30002().method_8510();
        // Minutes are converted to ticks at 20 per second. For example, 5 minutes gives 5 * 60 *
        // 20 = 6000 ticks.
        long timeout = BrireRioConfig.get().taxAfkTimeoutMinutes * 60L * 20L;
        for (class_3222 player : world.method_8503().method_3760().method_14571()) {
            if (!kingdom.isMember(player.method_5667())) {
                continue;
            }
            // Checked inside the loop, so with detection off the first online member makes the
            // kingdom active.
            if (!BrireRioConfig.get().taxAfkDetectionEnabled) {
                return true;
            }
            ActivityState state = ACTIVITY.get(player.method_5667());
            if (state != null && now - state.lastActiveTick <= timeout) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-player snapshot used to detect movement between samples, along with the tick of the last
     * detected activity.
     */
    private static final class ActivityState {
        private class_243 pos;
        private float yaw;
        private float pitch;
        private int selectedSlot;
        private long lastActiveTick;

        private static ActivityState from(class_3222 player, long now) {
            ActivityState state = new ActivityState();
            state.pos = player.method_19538();
            state.yaw = player.method_36454();
            state.pitch = player.method_36455();
            state.selectedSlot = player.method_31548().field_7545;
            state.lastActiveTick = now;
            return state;
        }

        /**
         * Movement counts when the squared distance exceeds 0.0025, which is more than 0.05
         * blocks. Yaw or pitch changes over half a degree, a hotbar slot change, or using an item
         * also count.
         */
        private boolean hasActivity(class_3222 player) {
            class_243 current = player.method_19538();
            return current.method_1025(pos) > 0.0025
                    || Math.abs(player.method_36454() - yaw) > 0.5F
                    || Math.abs(player.method_36455() - pitch) > 0.5F
                    || player.method_31548().field_7545 != selectedSlot
                    || player.method_6115();
        }

        private void capture(class_3222 player, long now) {
            pos = player.method_19538();
            yaw = player.method_36454();
            pitch = player.method_36455();
            selectedSlot = player.method_31548().field_7545;
            lastActiveTick = now;
        }
    }
}
