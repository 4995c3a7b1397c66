/*
 * Poses a humanoid soldier model each frame on top of the vanilla humanoid animation, choosing arm
 * poses from the held item and the entity's animation state. setupAnim runs the parent pose first
 * and then applies overrides in a fixed order: spear thrust or melee swing, then mounted or
 * crossbow pose, then eating or drinking. Each step writes absolute rotations, so a later step
 * replaces what an earlier one set on the same arm. getTexturedModelData builds the mesh whose
 * part names and arm pivots the pose code relies on.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;

public final class MedievalSoldierModel extends HumanoidModel<MedievalSoldierEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(BrireRio.id("soldier"), "main");

    public MedievalSoldierModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(MedievalSoldierEntity entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // The parent call sets the base walk, look and attack pose, and every override below is
        // written over it.
        super.setupAnim(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        // A spear always takes the thrust animation, so the melee swing is never applied to it; a
        // negative swing progress means no swing is playing.
        if (entity.getMainHandItem().getItem() instanceof SpearItem) {
            applySpearThrust(entity, animationProgress);
        } else {
            float melee = entity.getMeleeSwingAnimationProgress(animationProgress);
            if (melee >= 0.0F) {
                applyMeleeSwing(entity, melee);
            }
        }
        // Mounted entities get their own crossbow handling inside applyMountedPose, so
        // applyCrossbowPose only runs on foot.
        if (entity.isPassenger()) {
            applyMountedPose(entity);
        } else if (entity.isRangedAttackAnimating() && entity.getMainHandItem().getItem() instanceof CrossbowItem) {
            applyCrossbowPose(entity.getRangedVisualState());
        }
        if (!entity.isUsingItem()) {
            return;
        }
        UseAnim action = entity.getUseItem().getUseAnimation();
        if (action != UseAnim.EAT && action != UseAnim.DRINK) {
            return;
        }
        // The bob stays within ±0.08 rad around -1.35, so the raised arm sways slightly while
        // eating or drinking.
        float bob = Mth.sin(animationProgress * 1.65F) * 0.08F;
        // True when the used hand is the left arm: either the off hand of a right-handed entity or
        // the main hand of a left-handed one.
        if ((entity.getUsedItemHand() == InteractionHand.OFF_HAND) == (entity.getMainArm() == HumanoidArm.RIGHT)) {
            leftArm.xRot = -1.35F + bob;
            leftArm.yRot = 0.18F;
            leftArm.zRot = -0.08F;
        } else {
            rightArm.xRot = -1.35F + bob;
            rightArm.yRot = -0.18F;
            rightArm.zRot = 0.08F;
        }
    }

    private void applyMeleeSwing(MedievalSoldierEntity entity, float progress) {
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? rightArm : leftArm;
        float windup;
        float strike;
        // The first 32% of progress raises the windup from 0 to 1, and the rest traces one half
        // sine. At progress 0.66, (0.34 / 0.68) × π = π/2, so the strike peaks at 1 and returns to
        // 0 at progress 1.
        if (progress < 0.32F) {
            windup = progress / 0.32F;
            strike = 0.0F;
        } else {
            windup = 1.0F;
            strike = Mth.sin((progress - 0.32F) / 0.68F * (float) Math.PI);
        }
        boolean axe = entity.getMainHandItem().getItem() instanceof AxeItem;
        boolean sword = entity.getMainHandItem().getItem() instanceof SwordItem;
        if (axe) {
            // With an axe the arm lifts to -2.10 rad at full windup, then chops down to -0.05 rad
            // at the strike peak.
            arm.xRot = -1.55F - 0.55F * windup + 2.05F * strike;
            arm.yRot = right ? -0.18F : 0.18F;
            arm.zRot = right ? -0.14F : 0.14F;
        } else if (sword) {
            // With a sword the arm goes from -1.07 to 0.48 rad while yaw sweeps across the body,
            // from -0.42 to 0.28 rad for a right-handed entity.
            arm.xRot = -0.72F - 0.35F * windup + 1.55F * strike;
            arm.yRot = right ? -0.42F + 0.7F * strike : 0.42F - 0.7F * strike;
            arm.zRot = right ? 0.12F : -0.12F;
        } else {
            // Other items get no windup term, and zRot keeps whatever the parent pose set.
            arm.xRot = -0.85F + 1.45F * strike;
            arm.yRot = right ? -0.25F : 0.25F;
        }
    }

    /**
     * When the entity reports no thrust (a negative value), progress falls back to attackAnim while
     * swinging is set, and to 0 otherwise.
     */
    private void applySpearThrust(MedievalSoldierEntity entity, float animationProgress) {
        float p = entity.getSpearThrustAnimationProgress(animationProgress);
        if (p < 0.0F) {
            p = entity.swinging ? Mth.clamp(entity.attackAnim, 0.0F, 1.0F) : 0.0F;
        }
        // A second clamp keeps an entity-reported progress above 1 from extending the phases.
        p = Mth.clamp(p, 0.0F, 1.0F);
        // Cancels any body twist from the parent pose so the thrust reads straight ahead.
        body.yRot = 0.0F;

        // Restores the arm pivots declared in getTexturedModelData, because the thrust offsets
        // below are written relative to these bases.
        rightArm.x = -5.0F;
        rightArm.y = 2.0F;
        rightArm.z = 0.0F;
        leftArm.x = 5.0F;
        leftArm.y = 2.0F;
        leftArm.z = 0.0F;

        float prepare = 0.0F;
        float thrust = 0.0F;
        // The phases are: prepare eases in until 0.16, then hands over to thrust by 0.36, then
        // thrust eases out. At p = 0.26 the smoothStep of 0.5 gives 0.5, so prepare and thrust are
        // both 0.5.
        if (p < 0.16F) {
            prepare = smoothStep(p / 0.16F);
        } else if (p < 0.36F) {
            float t = smoothStep((p - 0.16F) / 0.20F);
            prepare = 1.0F - t;
            thrust = t;
        } else {
            float t = smoothStep((p - 0.36F) / 0.64F);
            thrust = 1.0F - t;
        }
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart attackArm = right ? rightArm : leftArm;
        ModelPart supportArm = right ? leftArm : rightArm;
        // Mirrors the yaw and roll signs so a left-handed soldier thrusts with the left arm.
        float side = right ? 1.0F : -1.0F;
        if (entity.isPassenger()) {
            // Mounted values are smaller than the standing ones, and the early return keeps the
            // standing block from overwriting them.
            attackArm.xRot = -1.50F - 0.05F * prepare + 0.02F * thrust;
            attackArm.yRot = -0.07F * side;
            attackArm.zRot = 0.025F * side;
            attackArm.z = 0.55F * prepare - 4.15F * thrust;
            attackArm.y = 2.0F + 0.22F * thrust;

            supportArm.xRot = -0.86F - 0.08F * prepare + 0.05F * thrust;
            supportArm.yRot = 0.28F * side;
            supportArm.zRot = -0.035F * side;
            supportArm.z = -0.55F * thrust;
            return;
        }
        attackArm.xRot = -1.50F - 0.06F * prepare + 0.02F * thrust;
        attackArm.yRot = -0.045F * side;
        attackArm.zRot = 0.01F * side;
        // Negative z moves the arm toward the face. At full thrust the attack arm sits 4.65 units
        // forward, and at full prepare it is drawn back 0.65.
        attackArm.z = 0.65F * prepare - 4.65F * thrust;
        attackArm.y = 2.0F + 0.34F * thrust;

        supportArm.xRot = -0.93F - 0.10F * prepare + 0.07F * thrust;
        supportArm.yRot = 0.19F * side;
        supportArm.zRot = 0.0F;
        supportArm.z = 0.20F * prepare - 1.15F * thrust;
    }

    private static float smoothStep(float value) {
        // Cubic ease 3t² − 2t³ on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero
        // slope at both ends.
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * AIM and RELEASE share the raised pose, and every other state gets the lowered one. The arms
     * follow head yaw fully and its pitch scaled by 0.32 or 0.25.
     */
    private void applyCrossbowPose(NpcRangedVisualState phase) {
        boolean aimed = phase == NpcRangedVisualState.AIM || phase == NpcRangedVisualState.RELEASE;
        if (aimed) {
            rightArm.xRot = -1.50F + head.xRot * 0.32F;
            rightArm.yRot = head.yRot - 0.16F;
            rightArm.zRot = 0.0F;
            leftArm.xRot = -1.44F + head.xRot * 0.32F;
            leftArm.yRot = head.yRot + 0.31F;
            leftArm.zRot = 0.0F;
        } else {
            rightArm.xRot = -1.18F + head.xRot * 0.25F;
            rightArm.yRot = head.yRot - 0.34F;
            rightArm.zRot = 0.0F;
            leftArm.xRot = -1.10F + head.xRot * 0.25F;
            leftArm.yRot = head.yRot + 0.44F;
            leftArm.zRot = 0.0F;
        }
    }

    private void applyMountedPose(MedievalSoldierEntity entity) {
        // The legs are set for any passenger, tilted forward and splayed outward as if straddling
        // a mount.
        rightLeg.xRot = -1.18F;
        leftLeg.xRot = -1.18F;
        rightLeg.yRot = 0.32F;
        leftLeg.yRot = -0.32F;
        rightLeg.zRot = 0.06F;
        leftLeg.zRot = -0.06F;
        // The arms keep earlier poses unless a ranged attack is animating.
        if (!entity.isRangedAttackAnimating()) {
            return;
        }
        float headPitch = head.xRot;
        float headYaw = head.yRot;
        if (entity.getMainHandItem().getItem() instanceof BowItem) {
            boolean released = entity.getRangedVisualState() == NpcRangedVisualState.RELEASE;
            // Release lifts both arms 0.05 rad higher than the draw, and the arms follow 55% of
            // head pitch.
            float drawPitch = released ? -1.54F : -1.49F;
            rightArm.xRot = drawPitch + headPitch * 0.55F;
            rightArm.yRot = headYaw - 0.12F;
            rightArm.zRot = 0.0F;
            leftArm.xRot = drawPitch + 0.04F + headPitch * 0.55F;
            leftArm.yRot = headYaw + 0.52F;
            leftArm.zRot = 0.0F;
        } else if (entity.getMainHandItem().getItem() instanceof CrossbowItem) {
            boolean aimed = entity.getRangedVisualState() == NpcRangedVisualState.AIM
                    || entity.getRangedVisualState() == NpcRangedVisualState.RELEASE;
            rightArm.xRot = (aimed ? -1.46F : -1.18F) + headPitch * 0.34F;
            rightArm.yRot = headYaw + (aimed ? -0.16F : -0.30F);
            rightArm.zRot = 0.0F;
            leftArm.xRot = (aimed ? -1.40F : -1.10F) + headPitch * 0.34F;
            leftArm.yRot = headYaw + (aimed ? 0.30F : 0.42F);
            leftArm.zRot = 0.0F;
        }
    }

    public static LayerDefinition getTexturedModelData() {
        MeshDefinition data = new MeshDefinition();
        PartDefinition root = data.getRoot();
        // The head box is 10 units tall rather than 8, and the nose is attached as its child so it
        // turns with the head.
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4, -10, -4, 8, 10, 8),
                PartPose.ZERO);
        head.addOrReplaceChild("nose",
                CubeListBuilder.create().texOffs(24, 0).addBox(-1, -1, -6, 2, 4, 2),
                PartPose.offset(0, -2, 0));
        // The hat part has no cubes, but it still exists under the name the parent humanoid model
        // expects.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 20).addBox(-4, 0, -2, 8, 12, 4, CubeDeformation.NONE),
                PartPose.ZERO);
        root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(44, 22).addBox(-3, -2, -2, 4, 12, 4, CubeDeformation.NONE),
                PartPose.offset(-5, 2, 0));
        // The left arm and left leg reuse the right-side texture regions, mirrored.
        root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(44, 22).mirror().addBox(-1, -2, -2, 4, 12, 4, CubeDeformation.NONE),
                PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 22).addBox(-2, 0, -2, 4, 12, 4, CubeDeformation.NONE),
                PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 22).mirror().addBox(-2, 0, -2, 4, 12, 4, CubeDeformation.NONE),
                PartPose.offset(1.9F, 12, 0));
        // UV offsets above assume a 64 × 64 texture.
        return LayerDefinition.create(data, 64, 64);
    }
}
