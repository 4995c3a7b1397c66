/*
 * Forwards client game-bus events to the machine-control code. Each client tick drives
 * ClientMachineControlController, scroll and interaction input can be cancelled while that
 * controller uses them, and MachineControlHud is drawn after the normal GUI.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.control.ClientMachineControlController;
import com.brirerio.mod.client.control.MachineControlHud;
import com.brirerio.mod.entity.catapult.CatapultEntity;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "medieval_machinery", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ForgeClientMachineEvents {
    private ForgeClientMachineEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        ClientMachineControlController.clientTick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent e) {
        // Cancelling stops the game from also handling the scroll, such as changing the hotbar
        // slot, when the controller reports that it used the delta.
        if (ClientMachineControlController.handleMouseScroll(e.getScrollDeltaY())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft client = Minecraft.getInstance();
        // Only catapults block clicks here: while one is aimed, use and attack presses are
        // cancelled and the hand swing is suppressed, so the click has no effect in the world.
        if (ClientMachineControlController.isAiming()
                && ClientMachineControlController.getActiveMachine(client) instanceof CatapultEntity
                && (e.isUseItem() || e.isAttack())) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post e) {
        MachineControlHud.render(e.getGuiGraphics());
    }
}
