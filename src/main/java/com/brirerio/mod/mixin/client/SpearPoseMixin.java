/*
 * Overwrites arm rotations at the tail of HumanoidModel.setupAnim, so its values replace those
 * already set, whenever the main hand holds a spear. Players get a two-handed pose driven by
 * model.attackTime or by using the item in the main hand, and are skipped when the combat-mod
 * compat check is true. MedievalSoldierEntity keeps its own pose. Any other entity gets a
 * forward-held arm whose z offset follows attackAnim.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.compat.CombatModCompat;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.item.spear.SpearThirdPersonMotion;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class SpearPoseMixin<T extends LivingEntity> {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void brireRio$spearThrust(
            T entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            CallbackInfo ci) {
        // Players: two-handed spear arm pose while swinging or braced.
        if (entity instanceof Player player) {
            if (CombatModCompat.betterCombatLoaded()) {
                return;
            }
            if (!(player.getMainHandItem().getItem() instanceof SpearItem)) {
                return;
            }
            // Only main-hand use counts as braced, matching the main-hand spear check above.
            boolean braced = player.isUsingItem()
                    && player.getUsedItemHand() == InteractionHand.MAIN_HAND;
            // Outside a swing or brace, leave the vanilla pose untouched.
            HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
            float swing = Mth.clamp(model.attackTime, 0.0F, 1.0F);
            // A swing at or below 0.001 counts as no swing.
            if (!braced && swing <= 0.001F) {
                return;
            }

            boolean right = player.getMainArm() == HumanoidArm.RIGHT;
            ModelPart attackArm = right ? model.rightArm : model.leftArm;
            ModelPart supportArm = right ? model.leftArm : model.rightArm;

            // Head pitch is clamped to ±0.52 rad and scaled by 0.15, so aim adds at most ±0.078
            // rad.
            float aim = Mth.clamp(model.head.xRot, -0.52F, 0.52F) * 0.15F;
            // While braced the swing curve is ignored and the arm holds a steady aimed pitch.
            attackArm.xRot = braced
                    ? -0.08F + aim
                    : -0.08F + aim + SpearThirdPersonMotion.attackArmPitchRadians(swing);
            attackArm.yRot = right ? -0.04F : 0.04F;
            attackArm.zRot = 0.0F;

            // The support arm follows half of the aim so it stays with the lead arm.
            supportArm.xRot = -0.30F + aim * 0.50F;
            supportArm.yRot = right ? 0.16F : -0.16F;
            supportArm.zRot = 0.0F;
            return;
        }

        // Soldiers keep their own pose.
        if (entity instanceof MedievalSoldierEntity) {
            return;
        }

        if (!(entity.getMainHandItem().getItem() instanceof SpearItem)) {
            return;
        }

        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        float p = entity.swinging ? Mth.clamp(entity.attackAnim, 0.0F, 1.0F) : 0.0F;
        // Thrust rises from 0 to 1 over the first half and falls back over the second; p=0.25 and
        // p=0.75 both give about 0.707.
        float thrust = p <= 0.5F
                ? Mth.sin((p / 0.5F) * Mth.PI * 0.5F)
                : Mth.cos(((p - 0.5F) / 0.5F) * Mth.PI * 0.5F);
        // Draw is a short pulse over p<0.18 that peaks at p=0.09 and is 0 afterwards.
        float draw = p < 0.18F ? Mth.sin((p / 0.18F) * Mth.PI) : 0.0F;

        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;

        // Thrusting arm held forward; z offset pushes it out during the thrust.
        arm.xRot = -1.48F + draw * 0.14F;
        arm.yRot = right ? -0.04F : 0.04F;
        arm.zRot = right ? 0.015F : -0.015F;
        // At p=0.5 z is -3.2. At p=0.09 thrust is about 0.279 and draw is 1, so z is about -0.19.
        arm.z = -3.2F * thrust + 0.7F * draw;

        ModelPart off = right ? model.leftArm : model.rightArm;
        off.xRot = -0.72F;
        off.yRot = right ? 0.26F : -0.26F;
        off.zRot = 0.0F;
        // The off arm moves about a third as far as the thrusting arm.
        off.z = -1.0F * thrust;
    }
}
