/*
 * Scales an arrow's base damage for the length of a single entity hit. The head injection saves
 * the base damage and multiplies it, and the return injection writes the saved value back. The
 * field between them holds the saved value, or NaN when nothing was changed.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderArmorSetBonusService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the ranged part of an order's full-set bonus to projectiles fired
 * by its wearer by temporarily scaling the arrow's base damage during the hit.
 */
@Mixin(AbstractArrow.class)
public abstract class PersistentProjectileOrderArmorBonusMixin {
    /**
     * NaN means no damage swap is pending; any other value is the base damage to restore when the
     * hit ends.
     */
    @Unique private double brirerio$originalDamage = Double.NaN;

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void brirerio$lapisRangedBonusStart(EntityHitResult hit, CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        Entity owner = arrow.getOwner();
        // Arrows with no owner, or whose owner is not a living entity, get no bonus.
        if (!(owner instanceof LivingEntity living)) return;
        double multiplier = OrderArmorSetBonusService.rangedDamageMultiplier(living);
        // With a multiplier of 1.0 the damage is left alone and the field stays NaN, so the end
        // hook does nothing.
        if (multiplier == 1.0D) return;
        brirerio$originalDamage = arrow.getBaseDamage();
        // For example, base damage 2.0 with a multiplier of 1.5 becomes 3.0 for this hit only.
        arrow.setBaseDamage(brirerio$originalDamage * multiplier);
    }

    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void brirerio$lapisRangedBonusEnd(EntityHitResult hit, CallbackInfo ci) {
        // Skips the restore when the start hook made no change, so damage that was never scaled is
        // not overwritten.
        if (Double.isNaN(brirerio$originalDamage)) return;
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        arrow.setBaseDamage(brirerio$originalDamage);
        // Resetting to NaN keeps the next hit from restoring a stale value.
        brirerio$originalDamage = Double.NaN;
    }
}
