package com.brirerio.mod.mixin.client;

import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Disables the vanilla sitting pose for the humanoid model while the entity is
 * riding one of our machines.
 */
@Mixin(HumanoidModel.class)
public abstract class MachineStandingPoseMixin<T extends LivingEntity> {
    /**
     * Applied at HEAD so the value is in place before the rest of setupAnim uses it. Only machine
     * vehicles clear it; for any other vehicle the value is left unchanged.
     */
    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void brireRio$forceStandingMachinePose(
        T entity, float limbAngle, float limbDistance, float animationProgress,
        float headYaw, float headPitch, CallbackInfo ci) {
        if (entity.getVehicle() instanceof AbstractMedievalMachineEntity) {
            ((HumanoidModel<?>) (Object) this).riding = false;
        }
    }
}
