/*
 * Gives GeckoLib the same fixed geometry, texture and animation locations for every decorative
 * fortress cannon block entity, ignoring the animatable passed in.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class DecorativeFortressCannonModel extends GeoModel<DecorativeFortressCannonBlockEntity> {
    /**
     * Only the geometry is a decorative variant; the texture and animation below point at the
     * stationary cannon assets.
     */
    private static final ResourceLocation MODEL = BrireRio.id("geo/decorative_stationary_cannon.geo.json");
    private static final ResourceLocation TEXTURE = BrireRio.id("textures/block/stationary_cannon.png");
    private static final ResourceLocation ANIMATION = BrireRio.id("animations/stationary_cannon.animation.json");

    @Override
    public ResourceLocation getModelResource(DecorativeFortressCannonBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DecorativeFortressCannonBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DecorativeFortressCannonBlockEntity animatable) {
        return ANIMATION;
    }
}
