/*
 * Routes main-hand right-clicks on a guillotine, including its part blocks, to the controller's
 * interaction logic, and cancels normal handling when that logic acts. Repeated register calls do
 * nothing after the first.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockAccess;
import com.brirerio.mod.block.machine.guillotine.GuillotinePartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ForgeGuillotineInteractionIntegration {
    private static boolean registered;

    private ForgeGuillotineInteractionIntegration() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.register(ForgeGuillotineInteractionIntegration.class);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand is handled, so one click is not processed once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        BlockPos clickedPos = event.getPos();
        BlockState state = event.getLevel().getBlockState(clickedPos);
        // A click on a part block is redirected to the controller position, where the block entity
        // is looked up.
        BlockPos controllerPos = state.getBlock() instanceof GuillotinePartBlock
                ? GuillotinePartBlock.getControllerPos(state, clickedPos)
                : clickedPos;

        BlockEntity blockEntity = event.getLevel().getBlockEntity(controllerPos);
        if (blockEntity instanceof GuillotineBlockAccess guillotine) {
            // The client answers SUCCESS without running the interaction; only the server runs it.
            // A PASS result leaves the event uncancelled so normal block use continues.
            InteractionResult result = event.getLevel().isClientSide
                    ? InteractionResult.SUCCESS
                    : GuillotineBlock.interactWithGuillotine(event.getLevel(), controllerPos, event.getEntity(), guillotine);
            if (result != InteractionResult.PASS) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
            return;
        }
    }
}
