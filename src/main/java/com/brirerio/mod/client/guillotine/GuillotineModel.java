/*
 * Picks the model, texture and animation files for a guillotine block entity, using the royal set
 * whenever the entity reports it is royal, and adjusts bones on each custom animation pass from
 * the entity's state. After the base step runs, the blade is lowered and its rope stretched by the
 * entity's blade drop. The strap bones are then swapped between open and closed by occupancy, and
 * the lever is posed by whether a sequence is running.
 */
package com.brirerio.mod.client.guillotine;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class GuillotineModel extends GeoModel<GuillotineBlockEntity> {
    private static final ResourceLocation MODEL = BrireRio.id("geo/guillotine.geo.json");
    private static final ResourceLocation TEXTURE = BrireRio.id("textures/block/guillotine.png");
    private static final ResourceLocation ANIMATION = BrireRio.id("animations/guillotine.animation.json");
    private static final ResourceLocation ROYAL_MODEL = BrireRio.id("geo/royal_guillotine.geo.json");
    private static final ResourceLocation ROYAL_TEXTURE = BrireRio.id("textures/block/royal_guillotine.png");
    private static final ResourceLocation ROYAL_ANIMATION = BrireRio.id("animations/royal_guillotine.animation.json");

    /**
     * Rope length in pixels with the blade fully raised; it is the divisor for the rope's Y scale,
     * so it must stay non-zero. The royal value plays the same role for the royal model.
     */
    private static final float RAISED_ROPE_LENGTH_PIXELS = 3F;
    private static final float ROYAL_RAISED_ROPE_LENGTH_PIXELS = 6F;
    private static final float LEVER_UP_ANGLE = 0F;
    /**
     * Lever rotation about Z while a sequence runs: -55 degrees converted to radians, the unit
     * GeckoLib bone rotations take.
     */
    private static final float LEVER_DOWN_ANGLE = (float) Math.toRadians(-55.0);

    @Override
    public ResourceLocation getModelResource(GuillotineBlockEntity animatable) {
        return animatable.isRoyalGuillotine() ? ROYAL_MODEL : MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GuillotineBlockEntity animatable) {
        return animatable.isRoyalGuillotine() ? ROYAL_TEXTURE : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GuillotineBlockEntity animatable) {
        return animatable.isRoyalGuillotine() ? ROYAL_ANIMATION : ANIMATION;
    }

    @Override
    public void setCustomAnimations(GuillotineBlockEntity animatable, long instanceId, AnimationState<GuillotineBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        updateBlade(animatable, animationState);
        updateStraps(animatable.isOccupied());
        updateLever(animatable);
    }

    private void updateBlade(GuillotineBlockEntity animatable, AnimationState<GuillotineBlockEntity> animationState) {
        float bladeDrop = animatable.getBladeDropPixels(animationState.getPartialTick());

        // Each bone lookup may return null when the loaded model has no bone of that name, so each
        // override is skipped rather than failing for that model.
        GeoBone bladeBone = getAnimationProcessor().getBone("blade");
        if (bladeBone != null) {
            // Negated so a positive drop moves the blade down by that many pixels.
            bladeBone.setPosY(-bladeDrop);
        }

        GeoBone ropeBone = getAnimationProcessor().getBone("rope_blade");
        if (ropeBone != null) {
            float raisedLength = animatable.isRoyalGuillotine()
                    ? ROYAL_RAISED_ROPE_LENGTH_PIXELS
                    : RAISED_ROPE_LENGTH_PIXELS;
            // Stretches the rope so its length becomes raised length plus drop. With the plain
            // model's 3 pixels and a 9-pixel drop the scale is (3 + 9) / 3 = 4, with the royal 6
            // pixels it is 15 / 6 = 2.5, and with no drop it stays 1.
            ropeBone.setScaleY((raisedLength + bladeDrop) / raisedLength);
        }
    }

    private void updateLever(GuillotineBlockEntity animatable) {
        GeoBone leverBone = getAnimationProcessor().getBone("lever_handle");
        if (leverBone == null) {
            return;
        }

        // The lever snaps between two fixed angles with no blending, so it shows down for as long
        // as the sequence runs.
        leverBone.setRotZ(animatable.isSequenceRunning() ? LEVER_DOWN_ANGLE : LEVER_UP_ANGLE);
    }

    private void updateStraps(boolean occupied) {
        // Open straps are hidden while occupied and closed straps while empty, so only one set
        // shows at a time.
        setHidden("chest_strap_open_left", occupied);
        setHidden("chest_strap_open_right", occupied);
        setHidden("leg_strap_open_left", occupied);
        setHidden("leg_strap_open_right", occupied);
        setHidden("chest_strap_closed", !occupied);
        setHidden("leg_strap_closed", !occupied);
    }

    private void setHidden(String boneName, boolean hidden) {
        // Missing bones are ignored, so a model may leave out any of the strap bones.
        GeoBone bone = getAnimationProcessor().getBone(boneName);
        if (bone != null) {
            bone.setHidden(hidden);
        }
    }
}
