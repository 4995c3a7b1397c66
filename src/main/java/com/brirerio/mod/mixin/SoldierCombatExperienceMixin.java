/*
 * After any living entity's hurt call succeeds, gives combat experience to the medieval soldier
 * that caused the damage, and says whether the hit killed the target.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Awards combat experience to a soldier for damage it actually dealt. */
@Mixin(LivingEntity.class)
public abstract class SoldierCombatExperienceMixin {
    @Inject(method = "hurt", at = @At("RETURN"))
    private void brirerio$awardSoldierCombatXp(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // A false return means the damage was not applied, so no experience is given.
        if (!cir.getReturnValueZ()) return;
        LivingEntity target = (LivingEntity) (Object) this;
        if (source.getEntity() instanceof MedievalSoldierEntity soldier && soldier != target) {
            // The second argument counts as a kill when the target is no longer alive or its
            // health is at or below 0; the soldier != target check keeps a soldier from gaining
            // experience by hurting itself.
            soldier.awardCombatExperience(target, !target.isAlive() || target.getHealth() <= 0.0F);
        }
    }
}
