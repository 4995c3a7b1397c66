/*
 * Renders guillotine block entities through GeckoLib using a guillotine model.
 */
package com.brirerio.mod.client.guillotine;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class GuillotineRenderer extends GeoBlockRenderer<GuillotineBlockEntity> {
    public GuillotineRenderer(BlockEntityRendererProvider.Context ignoredContext) {
        this();
    }

    public GuillotineRenderer() {
        super(new GuillotineModel());
    }

    /**
     * Returning true asks the dispatcher to draw this block entity even when it would otherwise be
     * culled as off screen.
     */
    @Override
    public boolean shouldRenderOffScreen(GuillotineBlockEntity blockEntity) {
        return true;
    }
}
