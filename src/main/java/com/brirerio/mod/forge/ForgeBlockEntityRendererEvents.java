/*
 * Tells the client which renderer draws each of this mod's block entity types. The method runs
 * when the mod event bus fires the renderer registration event. Each call pairs a block entity
 * type from ModBlockEntities with a constructor reference, which the game later uses as a factory
 * to build the renderer, so no renderer is created in this method itself.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.ammunition.PotionPayloadBlockEntityRenderer;
import com.brirerio.mod.client.ammunition.SpecialPayloadBlockEntityRenderer;
import com.brirerio.mod.client.cannon.DecorativeFortressCannonRenderer;
import com.brirerio.mod.client.cannon.StationaryCannonRenderer;
import com.brirerio.mod.client.catapult.DecorativeCatapultRenderer;
import com.brirerio.mod.client.fieldcannon.DecorativeFieldCannonRenderer;
import com.brirerio.mod.client.garrison.WatchpostBlockEntityRenderer;
import com.brirerio.mod.client.guillotine.GuillotineRenderer;
import com.brirerio.mod.client.storage.WickerBasketRenderer;
import com.brirerio.mod.client.wheel.WheelRenderer;
import com.brirerio.mod.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Subscribed on the mod bus and only on the physical client, so the client-only renderer classes
 * imported here are not loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForgeBlockEntityRendererEvents {
    private ForgeBlockEntityRendererEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A block entity type left out of this method gets no renderer from it.
        event.registerBlockEntityRenderer(ModBlockEntities.POTION_PAYLOAD, PotionPayloadBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SPECIAL_PAYLOAD, SpecialPayloadBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GUILLOTINE, GuillotineRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STATIONARY_CANNON, StationaryCannonRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DECORATIVE_FORTRESS_CANNON, DecorativeFortressCannonRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DECORATIVE_FIELD_CANNON, DecorativeFieldCannonRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DECORATIVE_CATAPULT, DecorativeCatapultRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WICKER_BASKET, WickerBasketRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WHEEL, WheelRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WATCHPOST, WatchpostBlockEntityRenderer::new);
    }
}
