/*
 * After the humanoid model's own animation setup, overwrites both arm rotations with a fixed
 * forward-raised pose, but only for a player the client records as carrying a wicker basket.
 * Because the hook runs at the tail, these values replace whatever vanilla computed for that
 * frame.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.storage.ClientWickerBasketCarryState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class BasketCarryPoseMixin<T extends LivingEntity> {
  @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
  private void brireRio$poseBasketCarry(T entity, float limbAngle, float limbDistance,
      float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
    // Non-players and players not carrying return early, so the vanilla pose stays as computed.
    if (!(entity instanceof Player player) || !ClientWickerBasketCarryState.isCarrying(player)) {
      return;
    }

    HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
    // The arms mirror each other: same pitch, opposite yaw and roll, so both hands meet in front
    // of the body.
    model.rightArm.xRot = -0.92F;
    model.rightArm.yRot = -0.18F;
    model.rightArm.zRot = 0.05F;
    model.leftArm.xRot = -0.92F;
    model.leftArm.yRot = 0.18F;
    model.leftArm.zRot = -0.05F;
  }
}
