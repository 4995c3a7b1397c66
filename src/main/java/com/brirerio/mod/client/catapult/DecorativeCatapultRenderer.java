/*
 * Draws the decorative catapult block entity with GeckoLib, adding the crack layer on top of the
 * model.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class DecorativeCatapultRenderer extends GeoBlockRenderer<DecorativeCatapultBlockEntity> {
    public DecorativeCatapultRenderer() {
        super(new DecorativeCatapultModel());
        addRenderLayer(new DecorativeCatapultCrackLayer(this));
    }

    /**
     * Registration constructor; the context is ignored and setup is shared with the no-argument
     * form.
     */
    public DecorativeCatapultRenderer(BlockEntityRendererProvider.Context context) {
        this();
    }

    @Override
    public boolean shouldRenderOffScreen(DecorativeCatapultBlockEntity blockEntity) {
        // Requests drawing even when the block's position is outside the view frustum.
        return true;
    }
}
