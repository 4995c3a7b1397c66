/*
 * Connects the castle tax system to server events and gives it an AFK-aware check of whether a
 * kingdom is active. Every 10 server ticks, each online player's position, view angles, hotbar
 * slot and item use are compared with a stored snapshot, which is refreshed along with its last
 * active tick when anything changed. Each level tick runs tax payouts and the tax tick with
 * isKingdomActive, which reads those snapshots. Chest clicks report aggression and collect tax
 * payouts.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.npc.organization.CastleLocalAggressionService;
import com.brirerio.mod.npc.organization.CastleTaxService;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ForgeTaxSystemIntegration {
    /**
     * Written by the tick and login. Removed on logout and by the tick's sweep of offline players.
     * Read by isKingdomActive.
     */
    private static final Map<UUID, ActivityState> ACTIVITY = new HashMap<>();

    private ForgeTaxSystemIntegration() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(ForgeTaxSystemIntegration.class);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Times use overworld game time, the same clock that isKingdomActive compares against.
        if (event.getServer().getTickCount() % 10 != 0) return;
        long now = event.getServer().overworld().getGameTime();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // A player without a snapshot is counted as active now.
            ActivityState state = ACTIVITY.computeIfAbsent(player.getUUID(), id -> ActivityState.from(player, now));
            if (state.hasActivity(player)) state.capture(player, now);
        }
        // Drops snapshots of players no longer online, even if a logout event was missed.
        ACTIVITY.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        ChunkPos chunkPos = event.getChunk().getPos();
        // The chunk work is queued on the server thread instead of running inside the load event.
        world.getServer().execute(() -> CastleTaxService.onChunkLoaded(world, chunkPos));
    }

    @SubscribeEvent
    public static void onWorldTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        CastleTaxService.tickPayouts(world);
        CastleTaxService.tick(world, ForgeTaxSystemIntegration::isKingdomActive);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side clicks by a server player on a chest block entity go on. The event is
        // never cancelled, so the chest still opens.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel world)
                || !(world.getBlockEntity(event.getPos()) instanceof ChestBlockEntity)) return;
        // Opening a castle's supply chest is reported to its guards as local aggression.
        CastleLocalAggressionService.onSupplyChestOpened(world, player, event.getPos());
        // A payout above zero is shown in the action bar (the true flag); otherwise no message is
        // sent.
        int payout = CastleTaxService.collectFromTaxChest(player, event.getPos());
        if (payout > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.tax.paid_out", payout), true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            long now = player.getServer().overworld().getGameTime();
            // Login replaces any old snapshot, so the player counts as active from the moment they
            // join.
            ACTIVITY.put(player.getUUID(), ActivityState.from(player, now));
            ForgeWatchpostNetworking.sendTaxSync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVITY.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ForgeWatchpostNetworking.sendTaxSync(player);
    }

    /**
     * An unknown kingdom is inactive. With AFK detection off, any online member makes the kingdom
     * active; otherwise a member must have been active within the timeout. The timeout converts
     * minutes at 20 ticks per second; for example, 5 minutes gives 5*60*20 = 6000 ticks, so
     * activity exactly 6000 ticks old still counts and 6001 does not.
     */
    private static boolean isKingdomActive(ServerLevel world, UUID kingdomId) {
        KingdomData kingdom = KingdomManager.get(world).get(kingdomId);
        if (kingdom == null) return false;
        long now = world.getServer().overworld().getGameTime();
        long timeout = BrireRioConfig.get().taxAfkTimeoutMinutes * 60L * 20L;
        for (ServerPlayer player : world.getServer().getPlayerList().getPlayers()) {
            if (!kingdom.isMember(player.getUUID())) continue;
            if (!BrireRioConfig.get().taxAfkDetectionEnabled) return true;
            ActivityState state = ACTIVITY.get(player.getUUID());
            if (state != null && now - state.lastActiveTick <= timeout) return true;
        }
        return false;
    }

    /**
     * Snapshot of a player's state at their last detected activity, plus the game tick when it was
     * taken.
     */
    private static final class ActivityState {
        private Vec3 pos;
        private float yaw;
        private float pitch;
        private int selectedSlot;
        private long lastActiveTick;

        private static ActivityState from(ServerPlayer player, long now) {
            ActivityState state = new ActivityState();
            state.pos = player.position();
            state.yaw = player.getYRot();
            state.pitch = player.getXRot();
            state.selectedSlot = player.getInventory().selected;
            state.lastActiveTick = now;
            return state;
        }

        /**
         * Movement over 0.05 blocks (squared 0.0025), a yaw or pitch change over half a degree, a
         * new hotbar slot, or item use counts as activity. Because the snapshot only moves on
         * activity, small changes accumulate against it until one crosses a threshold.
         */
        private boolean hasActivity(ServerPlayer player) {
            Vec3 current = player.position();
            return current.distanceToSqr(pos) > 0.0025
                    || Math.abs(player.getYRot() - yaw) > 0.5f
                    || Math.abs(player.getXRot() - pitch) > 0.5f
                    || player.getInventory().selected != selectedSlot
                    || player.isUsingItem();
        }

        /**
         * Every field is refreshed, not only the tick, so the next comparison starts from the
         * current state.
         */
        private void capture(ServerPlayer player, long now) {
            pos = player.position();
            yaw = player.getYRot();
            pitch = player.getXRot();
            selectedSlot = player.getInventory().selected;
            lastActiveTick = now;
        }
    }
}
