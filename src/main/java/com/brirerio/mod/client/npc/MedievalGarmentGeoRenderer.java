/*
 * Draws a cloth garment over a humanoid as a GeckoLib armor model, showing its torso, leg and boot
 * bone groups according to the flags from MedievalGarmentGeoContext.current(), and swinging its
 * coat tails, side panels and back cloth from the vanilla leg angles. grabRelevantBones caches the
 * named bones. applyBoneVisibilityBySlot and preRender set which bones are visible.
 * applyBaseTransformations copies the leg rotations onto the leg and boot bones and stores the leg
 * pitches, which preRender turns into cloth rotation and scale. The context flags must be prepared
 * before each draw, because both visibility passes read them.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.RenderUtil;

public final class MedievalGarmentGeoRenderer extends GeoArmorRenderer<MedievalArmorItem> {
    /**
     * Bones are looked up by name in grabRelevantBones, and a name missing from the model leaves
     * its field null, so each direct use below checks for null first.
     */
    private GeoBone torso;
    private GeoBone belt;
    private GeoBone buckle;
    private GeoBone rightSleeve;
    private GeoBone leftSleeve;
    private GeoBone leftLeg;
    private GeoBone rightLeg;
    private GeoBone leftBoot;
    private GeoBone rightBoot;
    private GeoBone leftCloth;
    private GeoBone rightCloth;
    private GeoBone leftClothLow;
    private GeoBone rightClothLow;
    private GeoBone sideLeft;
    private GeoBone sideRight;
    private GeoBone sideLeftMid;
    private GeoBone sideRightMid;
    private GeoBone sideLeftLow;
    private GeoBone sideRightLow;
    private GeoBone backCloth;
    private GeoBone chestEmblem;
    private GeoBone backEmblem;
    /**
     * Leg x-rotations in radians, stored at the end of applyBaseTransformations and read by
     * preRender; between calls they keep the last stored value.
     */
    private float leftLegPitch;
    private float rightLegPitch;

    public MedievalGarmentGeoRenderer() {
        super(new MedievalGarmentGeoModel());
    }

    @Override
    protected void grabRelevantBones(BakedGeoModel bakedModel) {
        super.grabRelevantBones(bakedModel);
        GeoModel<MedievalArmorItem> model = getGeoModel();
        torso = model.getBone("armorBody").orElse(null);
        belt = model.getBone("garmentBelt").orElse(null);
        buckle = model.getBone("garmentBuckle").orElse(null);
        rightSleeve = model.getBone("armorRightArm").orElse(null);
        leftSleeve = model.getBone("armorLeftArm").orElse(null);
        leftLeg = model.getBone("armorLeftLeg").orElse(null);
        rightLeg = model.getBone("armorRightLeg").orElse(null);
        leftBoot = model.getBone("armorLeftBoot").orElse(null);
        rightBoot = model.getBone("armorRightBoot").orElse(null);
        leftCloth = model.getBone("armorLeftLegCloth").orElse(null);
        rightCloth = model.getBone("armorRightLegCloth").orElse(null);
        leftClothLow = model.getBone("leftClothLow").orElse(null);
        rightClothLow = model.getBone("rightClothLow").orElse(null);
        sideLeft = model.getBone("garmentSideLeft").orElse(null);
        sideRight = model.getBone("garmentSideRight").orElse(null);
        sideLeftMid = model.getBone("garmentSideLeftMid").orElse(null);
        sideRightMid = model.getBone("garmentSideRightMid").orElse(null);
        sideLeftLow = model.getBone("garmentSideLeftLow").orElse(null);
        sideRightLow = model.getBone("garmentSideRightLow").orElse(null);
        backCloth = model.getBone("armorCape").orElse(null);
        chestEmblem = model.getBone("orderEmblemChest").orElse(null);
        backEmblem = model.getBone("orderEmblemBack").orElse(null);
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot slot) {
        super.applyBoneVisibilityBySlot(slot);
        // These calls run after the superclass pass, so the context flags decide each group
        // whatever the slot: the torso flag covers body, belt, buckle, emblems and sleeves; the
        // legs flag covers leg pieces, cloths, side panels and cape; the feet flag covers boots.
        MedievalGarmentGeoContext.State state = MedievalGarmentGeoContext.current();
        setBoneVisible(torso, state.torso());
        setBoneVisible(belt, state.torso());
        setBoneVisible(buckle, state.torso());
        setBoneVisible(chestEmblem, state.torso());
        setBoneVisible(backEmblem, state.torso());
        setBoneVisible(rightSleeve, state.torso());
        setBoneVisible(leftSleeve, state.torso());
        setBoneVisible(leftLeg, state.legs());
        setBoneVisible(rightLeg, state.legs());
        setBoneVisible(leftCloth, state.legs());
        setBoneVisible(rightCloth, state.legs());
        setBoneVisible(leftClothLow, state.legs());
        setBoneVisible(rightClothLow, state.legs());
        setBoneVisible(sideLeft, state.legs());
        setBoneVisible(sideRight, state.legs());
        setBoneVisible(sideLeftMid, state.legs());
        setBoneVisible(sideRightMid, state.legs());
        setBoneVisible(sideLeftLow, state.legs());
        setBoneVisible(sideRightLow, state.legs());
        setBoneVisible(backCloth, state.legs());
        setBoneVisible(leftBoot, state.feet());
        setBoneVisible(rightBoot, state.feet());
    }

    @Override
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
        // The spear pose edits baseModel's arm rotations before the superclass call, so that call
        // works from the edited arms. It applies only to a soldier holding a SpearItem in the main
        // hand, and it passes tickCount as the animation time.
        if (currentEntity instanceof MedievalSoldierEntity soldier
            && soldier.getMainHandItem().getItem() instanceof SpearItem) {
            MedievalSoldierSpearPose.apply(baseModel, soldier, soldier.tickCount);
        }
        super.applyBaseTransformations(baseModel);
        // The leg and boot bones are placed again after the superclass pass, and each boot follows
        // the leg on its own side.
        matchLeg(baseModel.leftLeg, leftLeg, 1.9F);
        matchLeg(baseModel.rightLeg, rightLeg, -1.9F);
        matchLeg(baseModel.leftLeg, leftBoot, 1.9F);
        matchLeg(baseModel.rightLeg, rightBoot, -1.9F);
        leftLegPitch = baseModel.leftLeg.xRot;
        rightLegPitch = baseModel.rightLeg.xRot;
    }

    /**
     * Copies the leg's rotation onto the bone and positions the bone by the leg pivot's offset
     * from x = xOffset, y = 12. For example, a left leg at (1.9, 12, z) gives position (0, 0, z).
     * A null bone is skipped.
     */
    private static void matchLeg(ModelPart leg, GeoBone bone, float xOffset) {
        if (bone == null) {
            return;
        }
        RenderUtil.matchModelPartRot(leg, bone);
        bone.updatePosition(leg.x - xOffset, 12.0F - leg.y, leg.z);
    }

    /**
     * Turns a leg pitch into a coat-tail pitch, keeping almost all of a negative pitch and less of
     * a positive one: -0.5 gives -0.49 and 0.5 gives 0.41.
     */
    private static float coatTailPitch(float legPitch) {
        return legPitch < 0.0F ? legPitch * 0.98F : legPitch * 0.82F;
    }

    @Override
    public void preRender(PoseStack poseStack, MedievalArmorItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int renderColor) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
            packedLight, packedOverlay, renderColor);
        float leftPitch = coatTailPitch(leftLegPitch);
        float rightPitch = coatTailPitch(rightLegPitch);
        // Riding hides the four leg cloths and switches the side panels and cape to a fixed spread
        // pose instead of the walking swing.
        boolean mounted = currentEntity != null && currentEntity.isPassenger();
        MedievalGarmentGeoContext.State garmentState = MedievalGarmentGeoContext.current();

        setBoneVisible(leftCloth, garmentState.legs() && !mounted);
        setBoneVisible(rightCloth, garmentState.legs() && !mounted);
        setBoneVisible(leftClothLow, garmentState.legs() && !mounted);
        setBoneVisible(rightClothLow, garmentState.legs() && !mounted);
        setBoneVisible(sideLeft, garmentState.legs());
        setBoneVisible(sideRight, garmentState.legs());
        setBoneVisible(sideLeftMid, garmentState.legs());
        setBoneVisible(sideRightMid, garmentState.legs());
        setBoneVisible(sideLeftLow, garmentState.legs());
        setBoneVisible(sideRightLow, garmentState.legs());
        setBoneVisible(backCloth, garmentState.legs());

        // The mounted values are constants rather than pitch-driven, and the early return skips
        // every write below. The hidden leg cloths keep their old rotations, and the cape's -0.10
        // becomes the starting point for the easing after dismounting.
        if (mounted) {
            if (sideLeft != null) {
                sideLeft.setRotZ(-0.055F);
            }
            if (sideRight != null) {
                sideRight.setRotZ(0.055F);
            }
            if (sideLeftMid != null) {
                sideLeftMid.setScaleZ(1.18F);
            }
            if (sideRightMid != null) {
                sideRightMid.setScaleZ(1.18F);
            }
            if (sideLeftLow != null) {
                sideLeftLow.setScaleZ(1.28F);
            }
            if (sideRightLow != null) {
                sideRightLow.setScaleZ(1.28F);
            }
            if (backCloth != null) {
                backCloth.setRotX(-0.10F);
            }
            return;
        }

        // Each upper leg cloth swings with its side's coat-tail pitch, plus a small roll of
        // opposite sign on each side.
        if (leftCloth != null) {
            leftCloth.setRotX(leftPitch);
            leftCloth.setRotZ(-0.018F);
        }
        if (rightCloth != null) {
            rightCloth.setRotX(rightPitch);
            rightCloth.setRotZ(0.018F);
        }

        // The lower cloths keep a small fixed lean and follow only 18% of the pitch: a pitch of
        // 0.5 gives -0.035 + 0.09 = 0.055.
        if (leftClothLow != null) {
            leftClothLow.setRotX(-0.035F + leftPitch * 0.18F);
            leftClothLow.setRotZ(-0.050F);
        }
        if (rightClothLow != null) {
            rightClothLow.setRotX(-0.035F + rightPitch * 0.18F);
            rightClothLow.setRotZ(0.050F);
        }

        // The spread amount is the size of the pitch capped at 1, so a swing either way widens the
        // side panels. The mid panels stretch by up to 22% and the low panels by up to 48% in z; a
        // pitch of -0.6 gives scales 1.132 and 1.288.
        float leftOpen = Math.min(1.0F, Math.abs(leftPitch));
        float rightOpen = Math.min(1.0F, Math.abs(rightPitch));
        // The top side panels are reset on every unmounted call because the mounted branch leaves
        // rotZ and scale set on them.
        if (sideLeft != null) {
            sideLeft.setRotX(0.0F);
            sideLeft.setRotZ(0.0F);
            sideLeft.setScaleZ(1.0F);
        }
        if (sideRight != null) {
            sideRight.setRotX(0.0F);
            sideRight.setRotZ(0.0F);
            sideRight.setScaleZ(1.0F);
        }
        if (sideLeftMid != null) {
            sideLeftMid.setRotX(0.0F);
            sideLeftMid.setScaleZ(1.0F + leftOpen * 0.22F);
        }
        if (sideRightMid != null) {
            sideRightMid.setRotX(0.0F);
            sideRightMid.setScaleZ(1.0F + rightOpen * 0.22F);
        }
        if (sideLeftLow != null) {
            sideLeftLow.setRotX(0.0F);
            sideLeftLow.setScaleZ(1.0F + leftOpen * 0.48F);
        }
        if (sideRightLow != null) {
            sideRightLow.setRotX(0.0F);
            sideRightLow.setScaleZ(1.0F + rightOpen * 0.48F);
        }
        if (backCloth != null) {
            // The cape uses the raw leg pitches rather than the coat-tail values, and only their
            // positive part: pitches 0.5 and -0.3 give a target of -0.67.
            float backward = Math.max(0.0F, Math.max(leftLegPitch, rightLegPitch));
            float target = -backward * 1.34F;
            float current = backCloth.getRotX();
            // Eases toward the target quickly (96%) when the target is further negative and slowly
            // (20%) when returning. From 0 toward -0.67 the value goes to -0.643, and back toward
            // 0 it then moves to -0.514, one step per preRender call.
            float factor = target < current ? 0.96F : 0.20F;
            backCloth.setRotX(current + (target - current) * factor);
        }
    }
}
