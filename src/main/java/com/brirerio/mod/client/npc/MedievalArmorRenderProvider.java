/*
 * Hands GeckoLib the armor renderer for a given entity, stack and slot. It prepares the shared
 * armor context first. It then creates one MedievalArmorGeoRenderer on first use and reuses it for
 * every later call, readying it with the current entity, stack and slot. Each call resets the
 * state of that same object, so the returned renderer is tied to the latest call.
 */
package com.brirerio.mod.client.npc;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public final class MedievalArmorRenderProvider implements GeoRenderProvider {
    /**
     * Made once and kept, so its per-entity cape state lasts across frames and wearers.
     */
    private GeoArmorRenderer<?> renderer;

    @Override
    public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
            T livingEntity,
            ItemStack itemStack,
            EquipmentSlot equipmentSlot,
            HumanoidModel<T> original
    ) {
        // Prepared before the renderer is readied, so the model and texture lookups made while
        // drawing read this entity's armor state.
        MedievalArmorGeoContext.prepare(livingEntity, itemStack);
        if (renderer == null) {
            renderer = new MedievalArmorGeoRenderer();
        }
        renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
        return renderer;
    }
}
