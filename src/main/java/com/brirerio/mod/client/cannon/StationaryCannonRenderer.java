/*
 * GeckoLib block entity renderer for the stationary cannon. The context argument is ignored, and
 * shouldRenderOffScreen returns true so the cannon stays drawn when its block position is off
 * screen.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class StationaryCannonRenderer
        extends GeoBlockRenderer<StationaryCannonBlockEntity> {
    public StationaryCannonRenderer() {
        super(new StationaryCannonModel());
    }

    public StationaryCannonRenderer(final BlockEntityRendererProvider.Context context) {
        this();
    }

    @Override
    public boolean shouldRenderOffScreen(final StationaryCannonBlockEntity blockEntity) {
        return true;
    }
}
