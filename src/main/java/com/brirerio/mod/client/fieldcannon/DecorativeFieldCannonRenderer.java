/*
 * Block-entity renderer that draws the decorative cannon through its fixed-pose model; the item
 * renderer builds one through the no-argument constructor.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.blockentity.machine.cannon.DecorativeFieldCannonBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * GeoBlockRenderer for the decorative field cannon.
 * Renders the static cannon model with no animation.
 */
public final class DecorativeFieldCannonRenderer
        extends GeoBlockRenderer<DecorativeFieldCannonBlockEntity> {

    public DecorativeFieldCannonRenderer() {
        super(new DecorativeFieldCannonModel());
    }

    /**
     * The context is unused; this form matches the block-entity renderer provider signature.
     */
    public DecorativeFieldCannonRenderer(BlockEntityRendererProvider.Context ctx) {
        this();
    }

    /**
     * Returning true asks the dispatcher to draw it even when its block position would be culled.
     */
    @Override
    public boolean shouldRenderOffScreen(DecorativeFieldCannonBlockEntity blockEntity) {
        return true;
    }
}
