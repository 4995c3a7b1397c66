/*
 * Registers a key binding when the class loads and, at the end of each client tick, drains its
 * pending presses. For each press while a player exists and no screen is open, it records the
 * looked-at block and living entity id through CommandOverlayScreen's static setters, then calls
 * ClientKingdomNetworking.requestCommandGate. findAttackTarget supplies the entity, cutting its
 * ray short at any block hit. register should be called once during client setup, since each call
 * adds another tick listener.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ClientKingdomNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_746;

/** Handles the command keybind and reports what the player is looking at to the command overlay. */
@Environment(EnvType.CLIENT)
public final class CommandClientController {
    /**
     * The static initializer registers the binding with Fabric as soon as the class loads, so it
     * already exists before register subscribes the tick handler.
     */
    private static final class_304 OPEN_COMMANDS = KeyBindingHelper.registerKeyBinding(new class_304(
        "key.medieval-machinery.command",
        class_3675.class_307.field_1668,
        75,
        "key.categories.medieval-machinery"
    ));

    private CommandClientController() {
    }

    /** Casts a ray from the player's eyes up to 100 blocks, stopping at the first block hit,
     *  and returns the first living, hittable, non-spectator entity along it. */
    private static class_3966 findAttackTarget(class_746 player) {
        double maxDistance = 100.0D;
        class_243 eyePos = player.method_5836(1.0F);
        class_243 lookDir = player.method_5828(1.0F);
        class_243 reachEnd = eyePos.method_1019(lookDir.method_1021(maxDistance));

        class_239 blockHit = player.method_5745(maxDistance, 1.0F, false);
        if (blockHit != null && blockHit.method_17783() == class_239.class_240.field_1332) {
            reachEnd = blockHit.method_17784();
        }

        // The distance from the eyes to the ray end, which is shortened by any block hit, limits
        // the entity search, so entities behind that block are not returned.
        double closest = eyePos.method_1025(reachEnd);
        // The player's box is stretched along the ray and grown by one block on every side, so
        // entities beside the exact path are still tested.
        class_238 searchBox = player.method_5829().method_18804(reachEnd.method_1020(eyePos)).method_1014(1.0D);

        return class_1675.method_18075(
            player,
            eyePos,
            reachEnd,
            searchBox,
            entity -> entity instanceof class_1309
                && !entity.method_7325()
                && entity.method_5863(),
            closest
        );
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop consumes every press queued since the last tick; continue still consumes a
            // press, so presses made with a screen open or with no player are discarded.
            while (OPEN_COMMANDS.method_1436()) {
                if (client.field_1724 == null || client.field_1755 != null) {
                    continue;
                }

                // Track what the player is looking at for overlay tactical reporting.
                class_239 blockHit = client.field_1724.method_5745(100.0, 1.0F, false);
                if (blockHit instanceof class_3965 blockHitResult
                    && blockHitResult.method_17783() == class_239.class_240.field_1332) {
                    CommandOverlayScreen.setLastLookedAtBlock(blockHitResult.method_17777());
                } else {
                    CommandOverlayScreen.setLastLookedAtBlock(null);
                }
                class_3966 attackTarget = findAttackTarget(client.field_1724);
                // -1 is stored when the ray finds no living entity.
                CommandOverlayScreen.setLastLookedAtEntity(
                    attackTarget != null && attackTarget.method_17782() instanceof class_1309
                        ? attackTarget.method_17782().method_5628()
                        : -1
                );

                ClientKingdomNetworking.requestCommandGate();
            }
        });
    }
}
