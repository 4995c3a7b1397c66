/*
 * GeckoLib block entity renderer for the decorative fortress cannon. The context constructor
 * ignores its argument and delegates to the no-argument one, which the item renderer also calls
 * directly.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class DecorativeFortressCannonRenderer
        extends GeoBlockRenderer<DecorativeFortressCannonBlockEntity> {
    public DecorativeFortressCannonRenderer() {
        super(new DecorativeFortressCannonModel());
    }

    public DecorativeFortressCannonRenderer(final BlockEntityRendererProvider.Context context) {
        this();
    }

    @Override
    public boolean shouldRenderOffScreen(final DecorativeFortressCannonBlockEntity blockEntity) {
        // Returning true keeps the cannon drawn even when its block position is off screen.
        return true;
    }
}
