/*
 * Runs per-tick shield handling for soldiers: shield mode and combat timers decide whether the
 * offhand shield should be up, use is started or stopped to match, and a movement-speed penalty
 * tracks actual use. Other methods decide automatic raising, whether a soldier in RAISED mode can
 * block a hit based on facing, and wear the shield by blocked damage. All state lives in the
 * soldier's combat, eating and modifier state objects; this class holds none.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcShieldMode;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Owns shield usage, movement penalties and incoming-damage interaction. */
final class MedievalSoldierShieldControl {
    void tickShieldBehaviour(MedievalSoldierEntity soldier) {
        // Without a usable shield, any shield use is dropped and the speed penalty cleared.
        if (!soldier.hasUsableShield()) {
            if (soldier.isUsingShield()) soldier.releaseUsingItem();
            soldier.updateShieldMovementModifier(false);
            return;
        }

        LivingEntity target = soldier.getTarget();
        // RAISED always wants the shield up; AUTO delegates to shouldAutoRaiseShield.
        boolean shouldRaise = switch (soldier.getShieldMode()) {
            case RAISED -> true;
            case AUTO -> soldier.shouldAutoRaiseShield(target);
        };

        // Keep the shield down while re-raising or while eating.
        if (soldier.shieldCombatState().shieldReRaiseTicks > 0
                || soldier.shieldEatingState().sourceSlot >= 0) {
            shouldRaise = false;
        }
        // Keep the shield down during the post-block cooldown.
        if (soldier.shieldCombatState().shieldBlockCooldownTicks > 0) {
            shouldRaise = false;
        }
        // Keep the shield down while the melee attack cooldown is still high.
        if (soldier.shieldCombatState().meleeAttackCooldownTicks > Math.max(3, soldier.getMeleeAttackCooldown() - 7)) {
            shouldRaise = false;
        }

        if (shouldRaise) {
            if (!soldier.isUsingShield()) {
                // Any other item in use is released before offhand use starts.
                if (soldier.isUsingItem()) soldier.releaseUsingItem();
                soldier.startUsingItem(InteractionHand.OFF_HAND);
            }
            // Turns the head toward a living target with 35-degree turn limits.
            if (target != null && target.isAlive()) soldier.getLookControl().setLookAt(target, 35.0F, 35.0F);
        } else if (soldier.isUsingShield()) {
            soldier.releaseUsingItem();
        }

        // The penalty follows actual shield use, not shouldRaise, so a raise that did not start
        // adds no slowdown.
        soldier.updateShieldMovementModifier(soldier.isUsingShield());
    }

    void updateShieldMovementModifier(MedievalSoldierEntity soldier, boolean activePenalty) {
        // Returns when the recorded state already matches, so the attribute is not touched every
        // tick.
        if (activePenalty == soldier.shieldModifierState().shieldSpeedPenaltyApplied) return;
        AttributeInstance speed = soldier.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;

        AttributeModifier existing = speed.getModifier(MedievalSoldierEntity.shieldSHIELD_SPEED_MODIFIER_ID());
        // Removing first keeps at most one modifier with this id.
        if (existing != null) speed.removeModifier(MedievalSoldierEntity.shieldSHIELD_SPEED_MODIFIER_ID());
        if (activePenalty) {
            // ADD_MULTIPLIED_TOTAL with -0.30 multiplies final speed by 0.7, e.g. 0.25 becomes
            // 0.175; a transient modifier is not saved with the entity.
            speed.addTransientModifier(new AttributeModifier(MedievalSoldierEntity.shieldSHIELD_SPEED_MODIFIER_ID(),
                    -0.30D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        soldier.shieldModifierState().shieldSpeedPenaltyApplied = activePenalty;
    }

    boolean shouldAutoRaiseShield(MedievalSoldierEntity soldier, @Nullable LivingEntity target) {
        // No automatic raise without a target, during block cooldown or during a melee windup;
        // otherwise the shield policy decides.
        if (target == null || soldier.shieldCombatState().shieldBlockCooldownTicks > 0 || soldier.shieldCombatState().meleeWindupTicks > 0) return false;
        return MedievalSoldierShieldPolicy.shouldRaise(soldier, target);
    }

    boolean canCommandShieldBlock(MedievalSoldierEntity soldier, DamageSource source) {
        if (soldier.getShieldMode() != NpcShieldMode.RAISED || soldier.shieldCombatState().shieldBlockCooldownTicks > 0 || !soldier.hasUsableShield()
                || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos == null) return false;
        // toDefender points from source to soldier, so a source straight ahead gives a dot of -1
        // and one behind +1; only hits from the front half can be blocked.
        Vec3 toDefender = soldier.position().subtract(sourcePos).normalize();
        Vec3 facing = soldier.getViewVector(1.0F);
        return toDefender.dot(facing) < 0.0D;
    }

    void damageRaisedShield(MedievalSoldierEntity soldier, float blockedDamage) {
        ItemStack shield = soldier.getOffhandItem();
        if (shield.isEmpty()) return;
        // Durability loss is the blocked damage rounded up, at least 1: 4.2 costs 5 and 0 costs 1.
        int durabilityDamage = Math.max(1, Mth.ceil(blockedDamage));
        shield.hurtAndBreak(durabilityDamage, soldier, EquipmentSlot.OFFHAND);
        // A shield that broke is no longer being used, so use is released.
        if (shield.isEmpty()) soldier.releaseUsingItem();
    }
}
