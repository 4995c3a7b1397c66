/*
 * Supplies the soldier entity type's attribute set when the mod bus posts
 * EntityAttributeCreationEvent; the annotation registers the class, so no manual listener call is
 * needed.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.registry.ModEntities;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD)
public final class ForgeEntityEvents {
    private ForgeEntityEvents() {
    }

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.SOLDIER, MedievalSoldierEntity.createAttributes().build());
    }
}
