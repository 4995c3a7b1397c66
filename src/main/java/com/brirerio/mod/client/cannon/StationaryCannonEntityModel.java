/*
 * GeckoLib model for the cannon entity, sharing geometry, texture and animation files with the
 * block version. After the base animation step it sets several bones by hand each frame: root yaw,
 * carriage recoil, the elevation support pose from CannonElevationSupportPose.forFortress, and
 * barrel pitch. Any bone missing from the geometry is skipped.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class StationaryCannonEntityModel
        extends GeoModel<StationaryCannonEntity> {
    private static final ResourceLocation MODEL =
            BrireRio.id("geo/stationary_cannon.geo.json");
    private static final ResourceLocation TEXTURE =
            BrireRio.id("textures/block/stationary_cannon.png");
    private static final ResourceLocation ANIMATION =
            BrireRio.id("animations/stationary_cannon.animation.json");

    @Override
    public ResourceLocation getModelResource(final StationaryCannonEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final StationaryCannonEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final StationaryCannonEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(final StationaryCannonEntity animatable, final long instanceId,
            final AnimationState<StationaryCannonEntity> animationState) {
        // The base processing runs first, so the bone values set below are the last ones written
        // in this method.
        super.setCustomAnimations(animatable, instanceId, animationState);
        final float partialTick = animationState.getPartialTick();
        final float yaw = animatable.getVisualYaw(partialTick);
        final float recoil = animatable.getRecoilOffset(partialTick);

        final GeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            // Yaw is negated and converted to radians because bone rotations take radians; a
            // visual yaw of 90 gives -π/2.
            root.setRotY((float) Math.toRadians(-yaw));
        }

        final GeoBone carriage = getAnimationProcessor().getBone("carriage");
        if (carriage != null) {
            // Recoil is applied only along Z here, with no yaw terms.
            carriage.setPosZ(recoil);
        }

        // Pitch is read without the partial tick, unlike yaw and recoil. The support pose clamps
        // it to -5..70, but the barrel bone below uses it unclamped.
        final float pitch = animatable.getBarrelPitch();
        final CannonElevationSupportPose.Pose support = CannonElevationSupportPose.forFortress(pitch);
        final GeoBone stem = getAnimationProcessor().getBone("elevation_support_stem");
        if (stem != null) {
            stem.setScaleY(support.stemScaleY());
            stem.setRotX(support.stemRotationX());
        }

        final GeoBone top = getAnimationProcessor().getBone("elevation_support_top");
        if (top != null) {
            top.setPosY(support.headShiftY());
            top.setPosZ(support.headShiftZ());
        }

        final GeoBone barrel = getAnimationProcessor().getBone("barrel");
        if (barrel != null) {
            barrel.setRotX((float) Math.toRadians(pitch));
        }
    }
}
