/*
 * Poses the catapult entity's GeckoLib bones each frame from the entity's interpolated state,
 * after the base class has processed the model. The body yaw, arm, winch, crank and brake angles
 * come from the entity and are converted from degrees to radians. The winch rope is not animated
 * directly: its end point on the arm is recomputed from the arm rotation, and the rope bone is
 * turned and stretched to reach it. Any bone missing from the geometry is skipped.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.entity.catapult.CatapultEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class CatapultModel extends GeoModel<CatapultEntity> {
    /**
     * Pivot of the arm and fixed rope anchor in model units, with Y up and Z along the body; the
     * rope geometry measures from these points.
     */
    private static final float ARM_PIVOT_Y = 24.0F;
    private static final float ARM_PIVOT_Z = 6.5F;
    private static final float ROPE_ANCHOR_Y = 20.0F;
    private static final float ROPE_ANCHOR_Z = -25.5F;
    /**
     * Rope attachment point on the arm relative to the arm pivot at zero rotation; updateWinchRope
     * rotates it with the arm.
     */
    private static final float ARM_ATTACH_LOCAL_Y = -3.1883F;
    private static final float ARM_ATTACH_LOCAL_Z = -32.1774F;
    /**
     * Distance from anchor to attachment that the rope bone covers at a Y scale of 1.
     */
    private static final float ROPE_BASE_LENGTH = 36.8F;

    @Override
    public ResourceLocation getModelResource(CatapultEntity animatable) {
        return BrireRio.id("geo/catapult.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CatapultEntity animatable) {
        return BrireRio.id("textures/entity/catapult.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CatapultEntity animatable) {
        return BrireRio.id("animations/empty.animation.json");
    }

    @Override
    public void setCustomAnimations(CatapultEntity animatable, long instanceId, AnimationState<CatapultEntity> animationState) {
        // The base call runs first so the rotations set below are applied after it and take
        // precedence.
        super.setCustomAnimations(animatable, instanceId, animationState);
        float partialTick = animationState.getPartialTick();

        GeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            root.setRotY((float) Math.toRadians(-animatable.getVisualYaw(partialTick)));
        }

        float armAngleDegrees = animatable.getArmAngleDegrees(partialTick);
        GeoBone arm = getAnimationProcessor().getBone("arm");
        if (arm != null) {
            arm.setRotX((float) Math.toRadians(-armAngleDegrees));
        }

        GeoBone ammo = getAnimationProcessor().getBone("ammo");
        if (ammo != null) {
            // Hidden every frame; a loaded payload is drawn by CatapultRenderer as an item
            // instead.
            ammo.setHidden(true);
        }

        float winchRotationRadians = (float) Math.toRadians(-animatable.getWinchRotationDegrees(partialTick));
        GeoBone winch = getAnimationProcessor().getBone("winch");
        if (winch != null) {
            winch.setRotX(winchRotationRadians);
        }

        GeoBone winchCrank = getAnimationProcessor().getBone("winch_crank");
        if (winchCrank != null) {
            winchCrank.setRotX((float) Math.toRadians(-animatable.getCrankAngleDegrees(partialTick)));
        }

        GeoBone winchBrake = getAnimationProcessor().getBone("winch_brake");
        if (winchBrake != null) {
            winchBrake.setRotX((float) Math.toRadians(-animatable.getBrakeAngleDegrees(partialTick)));
        }
        // The rope follows the runtime arm rotation, passed unnegated, rather than the arm bone's
        // angle.
        updateWinchRope(animatable.getRuntimeArmRotationDegrees(partialTick));

        // One angle, read without partial tick, drives all four wheels alike.
        float wheelRotationRadians = (float) -Math.toRadians(animatable.getWheelRotation());
        setWheelRotation("wheel_front_left", wheelRotationRadians);
        setWheelRotation("wheel_back_left", wheelRotationRadians);
        setWheelRotation("wheel_front_right", wheelRotationRadians);
        setWheelRotation("wheel_back_right", wheelRotationRadians);
    }

    private void setWheelRotation(String boneName, float radians) {
        GeoBone wheel = getAnimationProcessor().getBone(boneName);
        if (wheel != null) {
            wheel.setRotX(radians);
        }
    }

    private void updateWinchRope(float armRotationDegrees) {
        GeoBone rope = getAnimationProcessor().getBone("winch_rope");
        if (rope == null) {
            return;
        }

        // Rotates the local attachment point about the X axis by the arm angle and adds the pivot.
        // At 0 degrees this gives Y = 24 - 3.1883 = 20.8117 and Z = 6.5 - 32.1774 = -25.6774.
        float armRotationRadians = (float) Math.toRadians(armRotationDegrees);
        float attachY = ARM_PIVOT_Y
                + (ARM_ATTACH_LOCAL_Y * Mth.cos(armRotationRadians))
                - (ARM_ATTACH_LOCAL_Z * Mth.sin(armRotationRadians));
        float attachZ = ARM_PIVOT_Z
                + (ARM_ATTACH_LOCAL_Y * Mth.sin(armRotationRadians))
                + (ARM_ATTACH_LOCAL_Z * Mth.cos(armRotationRadians));

        float deltaY = attachY - ROPE_ANCHOR_Y;
        float deltaZ = attachZ - ROPE_ANCHOR_Z;
        // Continuing the 0 degree case, deltaY = 0.8117 and deltaZ = -0.1774 give a length of
        // about 0.831, so the Y scale is about 0.0226.
        float ropeLength = Mth.sqrt((deltaY * deltaY) + (deltaZ * deltaZ));

        // atan2(deltaZ, deltaY) tilts the bone's Y axis from straight up toward the attachment
        // point.
        rope.setRotX((float) Math.atan2(deltaZ, deltaY));
        // The 0.001 floor keeps the scale above zero even if the two points coincide.
        rope.setScaleY(Math.max(0.001F, ropeLength / ROPE_BASE_LENGTH));
    }
}
