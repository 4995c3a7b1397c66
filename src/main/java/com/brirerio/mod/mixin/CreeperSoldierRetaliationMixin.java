/*
 * Injects at the start of Mob.setTarget and cancels the call when a creeper tries to target a
 * medieval soldier, so that target change never takes effect.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class CreeperSoldierRetaliationMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void brirerio$neverTargetSoldiers(LivingEntity target, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a Mob at compile time; at
        // runtime this is the Mob.
        Mob self = (Mob) (Object) this;
        if (self instanceof Creeper && target instanceof MedievalSoldierEntity) {
            // Cancelling skips the whole method, leaving the creeper's previous target in place
            // rather than clearing it.
            ci.cancel();
        }
    }
}
