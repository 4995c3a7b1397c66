/*
 * Forwards server lifecycle, tick, chunk, entity and player events to the mod's kingdom, raid,
 * networking and armour services. The tick handler runs some services every tick and others on
 * multiples of the server tick count. Player handlers resync Dragon Knight army boss bars and drop
 * per-player state on logout. The stopping handler clears the runtime state those services keep in
 * static fields, so none of it carries into a later server in the same process.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.block.machine.catapult.DecorativeCatapultCleanupState;
import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.item.OrderSigilCrafting;
import com.brirerio.mod.network.ForgeSoldierCommandNetworking;
import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.npc.navigation.MedievalSoldierCrowdCoordinator;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.DragonKnightArmyBossBars;
import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.npc.organization.DragonKnightCastleWorldgen;
import com.brirerio.mod.npc.organization.DragonKnightRaidChunkService;
import com.brirerio.mod.npc.organization.DragonKnightRaidSchedule;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.SystemKingdoms;
import com.brirerio.mod.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ForgeServerIntegration {
    private ForgeServerIntegration() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(ForgeServerIntegration.class);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs once after startup, against the overworld.
        SystemKingdoms.ensureDragonKnights(event.getServer().overworld());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every 20 server ticks; pending transfers are expired against wall-clock milliseconds,
        // not game time.
        if (event.getServer().getTickCount() % 20 == 0) {
            ForgeSoldierCommandNetworking.expirePendingTransfers(System.currentTimeMillis());
        }
        DragonKnightCastleWorldgen.drain(event.getServer(), ModEntities.SOLDIER);
        DragonKnightRaidSchedule.tick(event.getServer());
        DragonKnightRaidChunkService.tick(event.getServer());
        DecorativeCatapultCleanupState.tick(event.getServer());
        // Every 1200 ticks, which is a minute at the standard 20 ticks per second, the garrison
        // and command group data stored on the overworld are checked against the running server.
        if (event.getServer().getTickCount() % 1200 == 0) {
            GarrisonManager.get(event.getServer().overworld()).recoverLegacyCenterDimensions(event.getServer());
            CommandGroupManager.get(event.getServer().overworld()).auditIntegrity(event.getServer());
        }
        // Armour set bonuses are evaluated for every online player on every tick.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            OrderArmorSetBonusService.tickServer(player);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only full LevelChunk instances in server levels are reported; other chunk types, such as
        // proto-chunks still generating, are skipped.
        if (event.getLevel() instanceof ServerLevel world && event.getChunk() instanceof LevelChunk chunk) {
            DragonKnightCastleWorldgen.onChunkLoaded(world, chunk.getPos());
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel world) {
            DragonKnightCastleWorldgen.onChunkUnloaded(world, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel world) {
            // Every entity joining a server level is passed on, not only horses.
            DragonKnightArmyService.onHorseLoaded(world, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The same sync is repeated on dimension change and respawn below.
            DragonKnightArmyBossBars.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DragonKnightArmyBossBars.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DragonKnightArmyBossBars.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each call drops state that the service keys by the leaving player's UUID.
            DragonKnightArmyBossBars.detach(player.getUUID());
            OrderSigilCrafting.clearWarning(player.getUUID());
            ForgeWatchpostNetworking.clearEditorState(player.getUUID());
            ForgeSoldierCommandNetworking.clearForPlayer(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Order here only matters within this method; each call clears one service's static
        // runtime state before the server stops.
        DragonKnightCastleWorldgen.clearRuntime();
        DragonKnightArmyBossBars.clearAll();
        OrderSigilCrafting.clearWarnings();
        MedievalSoldierCrowdCoordinator.clearAll();
        DragonKnightRaidChunkService.clearAll();
        DragonKnightRaidSchedule.clearRuntime();
        ForgeWatchpostNetworking.clearAllTransientState();
        ForgeSoldierCommandNetworking.clearAllTransientState();
    }
}
