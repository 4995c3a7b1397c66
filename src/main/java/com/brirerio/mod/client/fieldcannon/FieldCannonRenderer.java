/*
 * Entity renderer that draws field cannons through the bone-posing model and sets a large ground
 * shadow.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FieldCannonRenderer extends GeoEntityRenderer<FieldCannonEntity> {
    public FieldCannonRenderer(EntityRendererProvider.Context context) {
        super(context, new FieldCannonModel());
        // Radius of the ground shadow, in blocks.
        this.shadowRadius = 1.2F;
    }
}
