/*
 * Client-only binding of the mod's entity types to renderer factories and of the soldier model
 * layers to their mesh builders, picked up on the mod bus through the annotation. The platform
 * stores the factories and constructs the renderers later, so each method reference must fit the
 * renderer's constructor shape. The cannonball and catapult stone share the vanilla
 * ThrownItemRenderer, which draws an entity as the item it supplies.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.cannon.StationaryCannonEntityRenderer;
import com.brirerio.mod.client.catapult.CatapultRenderer;
import com.brirerio.mod.client.fieldcannon.FieldCannonRenderer;
import com.brirerio.mod.client.npc.MedievalSoldierModel;
import com.brirerio.mod.client.npc.MedievalSoldierRenderer;
import com.brirerio.mod.client.npc.MedievalSoldierVanillaArmorModel;
import com.brirerio.mod.registry.ModEntities;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForgeEntityRendererEvents {
    private ForgeEntityRendererEvents() {
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SOLDIER, MedievalSoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.CANNONBALL, ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CATAPULT_STONE, ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.FIELD_CANNON, FieldCannonRenderer::new);
        event.registerEntityRenderer(ModEntities.STATIONARY_CANNON, StationaryCannonEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.CATAPULT, CatapultRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // A soldier model can bake only from a layer location that has a definition registered
        // here; the inner and outer layers back the armor model.
        event.registerLayerDefinition(MedievalSoldierModel.LAYER, MedievalSoldierModel::getTexturedModelData);
        event.registerLayerDefinition(MedievalSoldierVanillaArmorModel.INNER_LAYER, MedievalSoldierVanillaArmorModel::createInnerLayer);
        event.registerLayerDefinition(MedievalSoldierVanillaArmorModel.OUTER_LAYER, MedievalSoldierVanillaArmorModel::createOuterLayer);
    }
}
