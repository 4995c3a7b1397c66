/*
 * Routes main-hand right-clicks on any guillotine block to the shared guillotine interaction. A
 * click on a part block is redirected to its controller position, and the controller's block
 * entity must expose GuillotineBlockAccess. On the client the event is only claimed, and the
 * actual interaction runs on the server.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockAccess;
import com.brirerio.mod.block.machine.guillotine.GuillotinePartBlock;
import com.brirerio.mod.registry.ModBlocks;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public final class GuillotineInteractionIntegration {
    private GuillotineInteractionIntegration() {
    }

    public static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only the main hand is handled, so one click does not trigger the interaction twice.
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            class_2338 clickedPos = hit.method_17777();
            class_2680 state = world.method_8320(clickedPos);

            class_2338 controllerPos;
            // Part blocks compute their controller position from their own state, so clicking any
            // piece acts on the same controller.
            if (state.method_26204() instanceof GuillotinePartBlock) {
                controllerPos = GuillotinePartBlock.getControllerPos(state, clickedPos);
            } else if (state.method_27852(ModBlocks.GUILLOTINE) || state.method_27852(ModBlocks.ROYAL_GUILLOTINE)) {
                controllerPos = clickedPos;
            } else {
                return class_1269.field_5811;
            }

            class_2586 blockEntity = world.method_8321(controllerPos);
            if (!(blockEntity instanceof GuillotineBlockAccess guillotine)) {
                return class_1269.field_5811;
            }
            // The client returns a non-pass result without changing anything, which keeps the
            // vanilla use logic from running while the server performs the interaction.
            if (world.field_9236) {
                return class_1269.field_5812;
            }
            return GuillotineBlock.interactWithGuillotine(world, controllerPos, player, guillotine);
        });
    }
}
