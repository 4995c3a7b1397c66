/*
 * Holds the decorative catapult in one fixed pose every frame instead of reading any animation
 * state. The root is reset and then shifted back when the block entity sits in a level, so the
 * item preview stays unshifted. The arm is held at 34 degrees, and the rope bone is aimed and
 * stretched with the same geometry CatapultModel uses. The winch and wheels are zeroed and the
 * ammo bone is hidden.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class DecorativeCatapultModel extends GeoModel<DecorativeCatapultBlockEntity> {
    private static final ResourceLocation GEO = BrireRio.id("geo/decorative_catapult.geo.json");
    private static final ResourceLocation TEXTURE = BrireRio.id("textures/entity/catapult.png");
    private static final ResourceLocation ANIMATION = BrireRio.id("animations/empty.animation.json");
    /**
     * Root Z offset applied only once the block entity is in a level.
     */
    private static final float PLACED_WINCH_SHIFT_PIXELS = -4.0F;
    /**
     * Negated when used, so the arm and rope both sit at +34 degrees.
     */
    private static final float HALF_WOUND_DEGREES = -34.0F;
    private static final float ARM_PIVOT_Y = 24.0F;
    private static final float ARM_PIVOT_Z = 6.5F;
    private static final float ARM_ATTACH_Y = -3.1883F;
    private static final float ARM_ATTACH_Z = -32.1774F;
    private static final float ROPE_ANCHOR_Y = 20.0F;
    private static final float ROPE_ANCHOR_Z = -25.5F;
    private static final float ROPE_BASE_LENGTH = 36.8F;

    @Override
    public ResourceLocation getModelResource(DecorativeCatapultBlockEntity animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(DecorativeCatapultBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DecorativeCatapultBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(DecorativeCatapultBlockEntity animatable, long instanceId, AnimationState<DecorativeCatapultBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        GeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            // Every root transform is written on each call, so the pose never depends on earlier
            // values.
            root.setRotX(0.0F);
            root.setRotY(0.0F);
            root.setRotZ(0.0F);
            root.setPosX(0.0F);
            root.setPosY(0.0F);
            // A block entity with no level, like the item preview, keeps a zero offset.
            root.setPosZ(animatable.getLevel() == null ? 0.0F : PLACED_WINCH_SHIFT_PIXELS);
        }

        GeoBone arm = getAnimationProcessor().getBone("arm");
        if (arm != null) {
            arm.setRotX((float) Math.toRadians(-HALF_WOUND_DEGREES));
        }

        GeoBone ammo = getAnimationProcessor().getBone("ammo");
        if (ammo != null) {
            ammo.setHidden(true);
        }

        GeoBone winch = getAnimationProcessor().getBone("winch");
        if (winch != null) {
            winch.setRotX(0.0F);
        }

        for (String wheelBone : new String[]{
                "wheel_front_left",
                "wheel_back_left",
                "wheel_front_right",
                "wheel_back_right"
        }) {
            GeoBone wheel = getAnimationProcessor().getBone(wheelBone);
            if (wheel != null) {
                wheel.setRotX(0.0F);
            }
        }

        GeoBone rope = getAnimationProcessor().getBone("winch_rope");
        if (rope != null) {
            float armRotation = (float) Math.toRadians(-HALF_WOUND_DEGREES);
            // At 34 degrees (cos about 0.829, sin about 0.559), the attachment point is about Y
            // 39.35 and Z -21.96.
            float attachY = ARM_PIVOT_Y
                    + (ARM_ATTACH_Y * Mth.cos(armRotation))
                    - (ARM_ATTACH_Z * Mth.sin(armRotation));
            float attachZ = ARM_PIVOT_Z
                    + (ARM_ATTACH_Y * Mth.sin(armRotation))
                    + (ARM_ATTACH_Z * Mth.cos(armRotation));
            // This gives deltaY of about 19.35 and deltaZ of about 3.54.
            float deltaY = attachY - ROPE_ANCHOR_Y;
            float deltaZ = attachZ - ROPE_ANCHOR_Z;
            // Here the rope tilts by about 0.181 rad.
            rope.setRotX((float) Math.atan2(deltaZ, deltaY));
            // The length is about 19.67, so the Y scale is about 0.535.
            rope.setScaleY(Math.max(0.001F, Mth.sqrt((deltaY * deltaY) + (deltaZ * deltaZ)) / ROPE_BASE_LENGTH));
        }
    }
}
