/*
 * Overrides the arm angles of a humanoid model while a soldier thrusts, swings or rides with a
 * braced spear, and leaves the model untouched otherwise. The main arm drives the spear and the
 * other arm supports it.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.item.spear.SpearThirdPersonMotion;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

final class MedievalSoldierSpearPose {
    private MedievalSoldierSpearPose() {
    }

    static void apply(HumanoidModel<?> model, MedievalSoldierEntity entity, float animationProgress) {
        float explicitThrust = entity.getSpearThrustAnimationProgress(animationProgress);
        boolean bracedRider = entity.isMountedSpearBraced();
        boolean striking = explicitThrust >= 0.0F || entity.swinging;
        if (!striking && !bracedRider) {
            return;
        }

        // An explicit thrust progress of 0 or more takes priority over the vanilla swing, and the
        // result is clamped to 0..1.
        float swing = explicitThrust >= 0.0F ? explicitThrust : (entity.swinging ? entity.attackAnim : 0.0F);
        swing = Mth.clamp(swing, 0.0F, 1.0F);
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart attackArm = right ? model.rightArm : model.leftArm;
        ModelPart supportArm = right ? model.leftArm : model.rightArm;
        float side = right ? 1.0F : -1.0F;
        // Head pitch is clamped to ±0.52 rad and 15% of it is added, so aim stays within ±0.078. A
        // braced rider holds the spear without the swing pitch, and side mirrors the yaw for a
        // left main arm.
        float aim = Mth.clamp(model.head.xRot, -0.52F, 0.52F) * 0.15F;
        attackArm.xRot = -0.08F + aim + (bracedRider ? 0.0F : SpearThirdPersonMotion.attackArmPitchRadians(swing));
        attackArm.yRot = -0.04F * side;
        attackArm.zRot = 0.0F;
        supportArm.xRot = -0.30F + aim * 0.5F;
        supportArm.yRot = 0.16F * side;
        supportArm.zRot = 0.0F;
    }
}
