/*
 * After a slime's push, a server-side slime that deals damage hurts a living medieval soldier it
 * pushed against, using the slime's own damage routine.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets damage-dealing slimes hurt soldiers they push against. */
@Mixin(Slime.class)
public abstract class SlimeSoldierContactDamageMixin {
    /**
     * Shadowed so the slime's own damage flag and damage routine decide whether the soldier is
     * hurt and by how much.
     */
    @Shadow protected abstract boolean isDealsDamage();
    @Shadow protected abstract void dealDamage(LivingEntity target);

    @Inject(method = "push", at = @At("TAIL"))
    private void brirerio$damageSoldierOnContact(Entity other, CallbackInfo ci) {
        Slime slime = (Slime) (Object) this;
        // Skipped on the client so that damage is applied only on the server.
        if (slime.level().isClientSide) return;
        if (other instanceof MedievalSoldierEntity soldier && soldier.isAlive() && isDealsDamage()) {
            dealDamage(soldier);
        }
    }
}
