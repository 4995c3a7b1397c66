/*
 * Draws medieval armor through GeckoLib and adds cloth behaviour on top. It looks up optional
 * cape, cloth, belt and emblem bones by name, shows each for the proper slot, and copies the
 * humanoid leg poses onto the leg cloths. Per frame, preRender hides the front pieces when
 * mounted, swings the front cape with the legs, and eases three cape segments toward angles set by
 * the wearer's speed. The smoothed angles are stored per entity in a weak map, so each wearer
 * keeps its own cape motion across frames.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.RenderUtil;

public final class MedievalArmorGeoRenderer extends GeoArmorRenderer<MedievalArmorItem> {
    /**
     * Looked up by name in grabRelevantBones; any of these is null when the current model has no
     * such bone.
     */
    private GeoBone cape;
    private GeoBone rightArmArmor;
    private GeoBone leftArmArmor;
    private GeoBone belt;
    private GeoBone capeMid;
    private GeoBone capeLow;
    private GeoBone leftLegCloth;
    private GeoBone rightLegCloth;
    private GeoBone frontCape;
    private GeoBone chestEmblem;
    private GeoBone capeEmblem;
    /**
     * Keyed weakly by entity, so a wearer's state is dropped once the entity is no longer
     * referenced elsewhere.
     */
    private final Map<Entity, CapeMotionState> capeMotionStates = new WeakHashMap<>();

    public MedievalArmorGeoRenderer() {
        super(new MedievalArmorGeoModel());
    }

    /**
     * Smoothed cape angles in radians plus a smoothed speed from 0 to 1, carried between frames
     * for one entity.
     */
    private static final class CapeMotionState {
        float upper;
        float middle;
        float lower;
        float speed;

        CapeMotionState() {
            // Starts the upper and middle segments at -5 degrees and the lower at -7.5, with speed
            // 0.
            float base = (float) Math.toRadians(-5.0);
            this.upper = base;
            this.middle = base;
            this.lower = (float) Math.toRadians(-7.5);
        }
    }

    @Override
    protected void grabRelevantBones(BakedGeoModel bakedModel) {
        super.grabRelevantBones(bakedModel);
        GeoModel<MedievalArmorItem> model = getGeoModel();
        // Fetched again on every grab because the model file depends on the armor style, so bones
        // from another model must not be kept.
        cape = model.getBone("armorCape").orElse(null);
        rightArmArmor = model.getBone("armorRightArm").orElse(null);
        leftArmArmor = model.getBone("armorLeftArm").orElse(null);
        belt = model.getBone("armorBelt").orElse(null);
        capeMid = model.getBone("capeMid").orElse(null);
        capeLow = model.getBone("capeLow").orElse(null);
        frontCape = model.getBone("armorFrontCape").orElse(null);
        leftLegCloth = model.getBone("armorLeftLegCloth").orElse(null);
        rightLegCloth = model.getBone("armorRightLegCloth").orElse(null);
        chestEmblem = model.getBone("orderEmblemChest").orElse(null);
        capeEmblem = model.getBone("orderEmblemCape").orElse(null);
    }

    /**
     * Shows the belt only with the legs slot, and the cloaks, leg cloths and
     * emblems only with the chest slot.
     */
    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        super.applyBoneVisibilityBySlot(currentSlot);
        // The belt shows only for the legs slot; the capes, leg cloths and emblems show only for
        // the chest slot.
        boolean chest = currentSlot == EquipmentSlot.CHEST;
        boolean legs = currentSlot == EquipmentSlot.LEGS;
        setBoneVisible(belt, legs);
        setBoneVisible(cape, chest);
        setBoneVisible(capeMid, chest);
        setBoneVisible(capeLow, chest);
        setBoneVisible(frontCape, chest);
        setBoneVisible(leftLegCloth, chest);
        setBoneVisible(rightLegCloth, chest);
        setBoneVisible(chestEmblem, chest);
        setBoneVisible(capeEmblem, chest);
    }

    @Override
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
        // The spear pose is applied to the base model before super copies its rotations, so the
        // armor follows the spear stance.
        if (currentEntity instanceof MedievalSoldierEntity soldier
                && soldier.getMainHandItem().getItem() instanceof SpearItem) {
            MedievalSoldierSpearPose.apply(baseModel, soldier, soldier.tickCount);
        }
        super.applyBaseTransformations(baseModel);
        matchLegCloth(baseModel.leftLeg, leftLegCloth, 2.0f);
        matchLegCloth(baseModel.rightLeg, rightLegCloth, -2.0f);
        if (cape != null) {
            // Keep the cape attached to the body's position.
            ModelPart body = baseModel.body;
            cape.updatePosition(body.x, body.y, body.z);
        }
    }

    /**
     * Copies the leg's rotation onto the cloth and moves the cloth to the leg's pivot, shifting x
     * by bedX and measuring y as 12 minus leg.y. For example, a leg at x 1.9 and y 12 with bedX 2
     * puts the cloth at x -0.1 and y 0.
     */
    private static void matchLegCloth(ModelPart leg, GeoBone cloth, float bedX) {
        if (cloth == null) {
            return;
        }
        RenderUtil.matchModelPartRot(leg, cloth);
        cloth.updatePosition(leg.x - bedX, 12.0f - leg.y, leg.z);
    }

    @Override
    public void preRender(PoseStack poseStack, MedievalArmorItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // The front cape and leg cloths are hidden while riding; on foot the
        // front cape swings forward with the leg that is furthest ahead.
        boolean mounted = currentEntity != null && currentEntity.isPassenger();
        // These lines overwrite what applyBoneVisibilityBySlot chose for the front cape and leg
        // cloths, adding the mounted check.
        boolean chestSlot = currentSlot == EquipmentSlot.CHEST;
        setBoneVisible(frontCape, chestSlot && !mounted);
        setBoneVisible(leftLegCloth, chestSlot && !mounted);
        setBoneVisible(rightLegCloth, chestSlot && !mounted);
        if (!mounted && frontCape != null && getLeftLegBone(getGeoModel()) != null
                && getRightLegBone(getGeoModel()) != null) {
            // Takes the lower of the two leg pitches and scales its negation by 1.15, never going
            // below 0. Legs at -0.4 and 0.4 radians give a front cape pitch of 0.46; if both legs
            // are at 0 or above, it stays at 0.
            float leastBackSwing = Math.min(getLeftLegBone(getGeoModel()).getRotX(),
                    getRightLegBone(getGeoModel()).getRotX());
            frontCape.setRotX(Math.max(0.0f, -leastBackSwing * 1.15f));
        }

        // The cape segments ease toward a speed-dependent angle, each with its
        // own damping, so the cloth trails behind the movement.
        if (cape != null && currentEntity != null) {
            // When mounted, the vehicle's motion is used, so a rider's cape reacts to the mount.
            Entity movementSource = mounted && currentEntity.getVehicle() != null
                    ? currentEntity.getVehicle()
                    : currentEntity;
            double velocityX = movementSource.getDeltaMovement().x;
            double velocityZ = movementSource.getDeltaMovement().z;
            // Horizontal speed in blocks per tick is scaled by 5.5 and capped at 1: 0.1 gives
            // 0.55, and the cap is reached at about 0.18.
            float horizontalSpeed = (float) Math.min(1.0, Math.sqrt(velocityX * velocityX + velocityZ * velocityZ) * 5.5);
            CapeMotionState motion = capeMotionStates.computeIfAbsent(currentEntity, entity -> new CapeMotionState());
            // Moves 13% of the way to the new speed on each render call, so how fast it settles
            // depends on frame rate.
            motion.speed += (horizontalSpeed - motion.speed) * 0.13f;

            // A sine wave over render time adds a walking sway scaled by speed.
            float cyclePhase = (currentEntity.tickCount + partialTick) * 0.62f;
            float gait = (float) Math.sin(cyclePhase) * motion.speed;
            // At rest the targets are -7, -9 and -13 degrees; at full speed with zero sway they
            // are -39, -27 and -38.
            float targetUpper = (float) Math.toRadians(-7.0 - motion.speed * 32.0 - gait * 6.5);
            float targetMiddle = (float) Math.toRadians(-9.0 - motion.speed * 18.0 + gait * 5.2);
            float targetLower = (float) Math.toRadians(-13.0 - motion.speed * 25.0 - gait * 7.0);
            // Upper, middle and lower close 22%, 17% and 11% of the gap per call, so the lower
            // segments lag behind and the cloth trails.
            motion.upper += (targetUpper - motion.upper) * 0.22f;
            motion.middle += (targetMiddle - motion.middle) * 0.17f;
            motion.lower += (targetLower - motion.lower) * 0.11f;
            cape.setRotX(motion.upper);
            if (capeMid != null) {
                capeMid.setRotX(motion.middle);
            }
            if (capeLow != null) {
                capeLow.setRotX(motion.lower);
            }
        }
    }
}
