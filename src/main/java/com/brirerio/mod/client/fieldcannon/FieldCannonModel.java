/*
 * Poses the field cannon entity's GeckoLib bones on each frame from the entity's live state.
 * Recoil and visual yaw are read with the frame's partial tick for smooth motion, while wheel
 * rotation and barrel pitch are read as stored. Recoil drives both the carriage slide and a small
 * counter-roll of the wheels. Barrel pitch drives the barrel, the fuse and the elevation support,
 * so all three stay in step.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.client.cannon.CannonElevationSupportPose;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class FieldCannonModel extends GeoModel<FieldCannonEntity> {
    private static final ResourceLocation MODEL = BrireRio.id("geo/field_cannon.geo.json");
    private static final ResourceLocation TEXTURE = BrireRio.id("textures/entity/field_cannon.png");
    private static final ResourceLocation ANIMATION = BrireRio.id("animations/field_cannon.animation.json");

    @Override public ResourceLocation getModelResource(FieldCannonEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(FieldCannonEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(FieldCannonEntity animatable) { return ANIMATION; }

    @Override public void setCustomAnimations(FieldCannonEntity animatable, long instanceId, AnimationState<FieldCannonEntity> state) {
        // Called first so the explicit values below override any animation-file values on the same
        // bones.
        super.setCustomAnimations(animatable, instanceId, state);

        float partialTick = state.getPartialTick();
        float recoil = animatable.getRecoilOffset(partialTick);

        // ── Whole-model root rotation ──
        GeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            // The fixed 19 degree tilt is about 0.332 rad; yaw is negated before conversion, so a
            // visual yaw of 90 gives about -1.571 rad.
            root.setRotX((float) Math.toRadians(19.0));  // forward tilt
            root.setRotY((float) Math.toRadians(-animatable.getVisualYaw(partialTick)));
        }

        // ── Carriage recoil (backward on shot) ──
        GeoBone carriage = getAnimationProcessor().getBone("carriage");
        // The recoil offset is written directly as the carriage's Z position.
        if (carriage != null) carriage.setPosZ(recoil);

        // ── Wheels: rolling rotation + slight recoil follow ──
        float wheelSpin = (float) -Math.toRadians(animatable.getWheelRotation() - recoil * 7.5f);
        GeoBone wheelLeft = getAnimationProcessor().getBone("wheel_left");
        if (wheelLeft != null) wheelLeft.setRotX(wheelSpin);
        GeoBone wheelRight = getAnimationProcessor().getBone("wheel_right");
        if (wheelRight != null) wheelRight.setRotX(wheelSpin);

        // ── Elevation support (dynamic stem scale + head shift) ──
        float rawPitch  = animatable.getBarrelPitch() - 12f;
        // Stem scale, stem tilt and top-plate shift all come from one pose object, so the support
        // geometry matches the current pitch.
        CannonElevationSupportPose.Pose sp = CannonElevationSupportPose.forField(animatable.getBarrelPitch());

        GeoBone stem = getAnimationProcessor().getBone("elevation_support_stem");
        if (stem != null) {
            stem.setScaleY(sp.stemScaleY());
            stem.setRotX(sp.stemRotationX());
        }

        GeoBone topPlate = getAnimationProcessor().getBone("elevation_support_top");
        if (topPlate != null) {
            topPlate.setPosY(sp.headShiftY());
            topPlate.setPosZ(sp.headShiftZ());
        }

        // ── Barrel elevation ──
        GeoBone barrel = getAnimationProcessor().getBone("barrel");
        // The barrel angle is pitch minus 12 degrees: a pitch of 20 gives 8 degrees, about 0.140
        // rad, and a pitch of 12 leaves the barrel at its modelled angle.
        if (barrel != null) barrel.setRotX((float) Math.toRadians(animatable.getBarrelPitch() - 12));

        // ── Fuse tracks barrel ──
        GeoBone fuse = getAnimationProcessor().getBone("fuse");
        // Uses the same angle as the barrel so the fuse moves with it.
        if (fuse != null) fuse.setRotX((float) Math.toRadians(animatable.getBarrelPitch() - 12));
    }
}
