/*
 * Keeps in-memory runtime state that is not saved in sync with server events. Loading an entity
 * lets the dragon knight army service inspect it, while joining, changing worlds and respawning
 * resend the army boss bars to that player. Disconnecting drops that player's bars, crafting
 * warning and watchpost editor state. Server shutdown clears all such per-server caches, so a
 * later server start in the same process does not see leftovers.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.item.OrderSigilCrafting;
import com.brirerio.mod.network.WatchpostNetworking;
import com.brirerio.mod.npc.navigation.MedievalSoldierCrowdCoordinator;
import com.brirerio.mod.npc.organization.DragonKnightArmyBossBars;
import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.npc.organization.DragonKnightRaidChunkService;
import com.brirerio.mod.npc.organization.DragonKnightRaidSchedule;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class TransientRuntimeStateIntegration {
    private TransientRuntimeStateIntegration() {
    }

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> DragonKnightArmyService.onHorseLoaded(world, entity));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> DragonKnightArmyBossBars.sync(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                DragonKnightArmyBossBars.sync(player));
        // Syncs the new player object, since respawning replaces the player entity.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                DragonKnightArmyBossBars.sync(newPlayer));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            DragonKnightArmyBossBars.detach(handler.field_14140.method_5667());
            OrderSigilCrafting.clearWarning(handler.field_14140.method_5667());
            WatchpostNetworking.clearEditorState(handler.field_14140.method_5667());
        });
        // Runs while stopping so caches from this server are not carried into another one.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            DragonKnightArmyBossBars.clearAll();
            OrderSigilCrafting.clearWarnings();
            MedievalSoldierCrowdCoordinator.clearAll();
            DragonKnightRaidChunkService.clearAll();
            DragonKnightRaidSchedule.clearRuntime();
            WatchpostNetworking.clearAllTransientState();
        });
    }
}
