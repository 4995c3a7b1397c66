/*
 * GeckoLib model for the stationary cannon block entity. Each frame, after the base animation
 * step, it reads yaw, pitch and recoil interpolated by the partial tick and writes them onto
 * bones. The carriage turns and slides back along its facing, the four wheels roll with the
 * recoil, the elevation support follows the fortress pose, and the barrel tilts. Bones absent from
 * the geometry are skipped, both here and in setWheelRotation.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class StationaryCannonModel extends GeoModel<StationaryCannonBlockEntity> {
    private static final ResourceLocation MODEL =
            BrireRio.id("geo/stationary_cannon.geo.json");
    private static final ResourceLocation TEXTURE =
            BrireRio.id("textures/block/stationary_cannon.png");
    private static final ResourceLocation ANIMATION =
            BrireRio.id("animations/stationary_cannon.animation.json");

    @Override
    public ResourceLocation getModelResource(final StationaryCannonBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final StationaryCannonBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final StationaryCannonBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(final StationaryCannonBlockEntity animatable,
            final long instanceId, final AnimationState<StationaryCannonBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        final float partialTick = animationState.getPartialTick();
        final float yawDegrees = animatable.getYawOffset(partialTick);
        final float pitchDegrees = animatable.getPitch(partialTick);
        final float recoil = animatable.getRecoilOffset(partialTick);
        final float yawRadians = (float) Math.toRadians(-yawDegrees);

        final GeoBone carriage = getAnimationProcessor().getBone("carriage");
        if (carriage != null) {
            // With yawDegrees 0 the carriage moves only along Z, by the recoil. With yawDegrees
            // 90, yawRadians is -π/2, so posX = recoil and posZ ≈ 0.
            carriage.setRotY(yawRadians);
            // Recoil moves the carriage along its yawed direction.
            carriage.setPosX((float) -Math.sin(yawRadians) * recoil);
            carriage.setPosZ((float) Math.cos(yawRadians) * recoil);
        }

        // Wheel roll in radians is linear in recoil: a recoil of 4.5 gives -1 radian, and all four
        // wheels share the same value.
        final float wheelRotation = -recoil / 4.5f;
        setWheelRotation("wheel_front_left", wheelRotation);
        setWheelRotation("wheel_front_right", wheelRotation);
        setWheelRotation("wheel_back_left", wheelRotation);
        setWheelRotation("wheel_back_right", wheelRotation);

        // Uses the fortress layout constants, as the entity model does, so both draw the support
        // identically for equal pitch.
        final CannonElevationSupportPose.Pose support = CannonElevationSupportPose.forFortress(pitchDegrees);
        final GeoBone elevationStem = getAnimationProcessor().getBone("elevation_support_stem");
        if (elevationStem != null) {
            elevationStem.setScaleY(support.stemScaleY());
            elevationStem.setRotX(support.stemRotationX());
        }

        final GeoBone elevationTop = getAnimationProcessor().getBone("elevation_support_top");
        if (elevationTop != null) {
            elevationTop.setPosY(support.headShiftY());
            elevationTop.setPosZ(support.headShiftZ());
        }

        final GeoBone barrel = getAnimationProcessor().getBone("barrel");
        if (barrel != null) {
            barrel.setRotX((float) Math.toRadians(pitchDegrees));
        }
    }

    /**
     * Sets the rotation about X on the named bone, and does nothing if the geometry has no such
     * bone.
     */
    private void setWheelRotation(final String boneName, final float rotation) {
        final GeoBone wheel = getAnimationProcessor().getBone(boneName);
        if (wheel != null) {
            wheel.setRotX(rotation);
        }
    }
}
