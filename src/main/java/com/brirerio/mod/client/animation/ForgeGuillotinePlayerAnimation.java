/*
 * Hooks the guillotine player animation into the client: at client setup it registers the
 * animation layer, then adds a handler to the game event bus that passes the running client to
 * GuillotineAnimationController.tick after every client tick. Because both steps run in this
 * order, the layer is registered before the first tick call.
 */
package com.brirerio.mod.client.animation;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForgeGuillotinePlayerAnimation {
    private ForgeGuillotinePlayerAnimation() {
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // enqueueWork defers both steps to the main thread, because setup handlers may run on
        // other threads.
        event.enqueueWork(() -> {
            GuillotineAnimationController.registerLayer();
            NeoForge.EVENT_BUS.addListener(ForgeGuillotinePlayerAnimation::onClientTick);
        });
    }

    private static void onClientTick(final ClientTickEvent.Post event) {
        GuillotineAnimationController.tick(Minecraft.getInstance());
    }
}
