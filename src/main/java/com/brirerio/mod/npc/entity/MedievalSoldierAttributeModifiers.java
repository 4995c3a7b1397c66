/*
 * Applies the soldier's hunger, level, leadership and morale effects as vanilla attribute
 * modifiers, each under its own fixed id so that one effect can be replaced without disturbing the
 * others. Every method follows the same pattern: look up the attribute, remove any modifier with
 * its id, then add a fresh one if the computed amount is nonzero (positive only, for knockback).
 * Level bonuses use addPermanentModifier; the others use addTransientModifier. Only the hunger
 * method keeps state: it caches its last penalty in the shared MedievalSoldierModifierState so it
 * can skip unchanged recalculations. Callers choose when each method runs.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcHungerData;
import com.brirerio.mod.npc.core.NpcLeadershipPolicy;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Vanilla attribute modifiers driven by Medieval Machinery soldier state.
 * Each modifier is removed and re-applied when recalculated.
 */
final class MedievalSoldierAttributeModifiers {
    private MedievalSoldierAttributeModifiers() {
    }

    /**
     * Attack damage can carry level, leadership and morale modifiers at once; they stack only
     * because their ids differ, and sharing an id would let one method remove another's bonus.
     */
    private static final ResourceLocation LEVEL_HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "bcb4fb17-6ce0-4e93-bffc-7cb763f01b8f");
    private static final ResourceLocation LEVEL_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "b2afbcf0-9d36-466b-8d24-9ebd849e1f76");
    private static final ResourceLocation HUNGER_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "5e6cc1c3-6a18-4d35-8d4f-1112175f6574");
    private static final ResourceLocation MORALE_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "bc899fce-50a0-4751-b24d-6849fe5182af");
    private static final ResourceLocation MORALE_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "ddf6fded-c52d-4c84-9b3d-18ac254d655a");
    private static final ResourceLocation LEADERSHIP_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "cf56cc95-6b51-42f8-b7cb-64f2bc61bb49");
    private static final ResourceLocation LEADERSHIP_KNOCKBACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "5ef8d970-cd45-40b5-9db2-ec0ef0bb77c6");

    static void updateHungerMovementModifier(MedievalSoldierEntity soldier, NpcHungerData hungerData, MedievalSoldierModifierState modifierState) {
        AttributeInstance speed = soldier.getAttribute(Attributes.MOVEMENT_SPEED);
        // A soldier without a movement speed attribute is left unchanged, and the cached penalty
        // is not updated.
        if (speed == null) return;

        int food = hungerData.getFoodLevel();
        // Food 0 to 2 gives -0.30, 3 to 6 gives -0.15, and 7 or more gives none. With
        // ADD_MULTIPLIED_TOTAL the final speed is multiplied by (1 + penalty), so -0.30 leaves 70
        // percent speed.
        double penalty = food <= 2 ? -0.30 : (food <= 6 ? -0.15 : 0.0);
        // The cached value makes repeated calls within the same food tier return before any
        // modifier work.
        if (Double.compare(penalty, modifierState.hungerSpeedPenalty) == 0) return;

        AttributeModifier old = speed.getModifier(HUNGER_SPEED_MODIFIER_ID);
        // Removing first means the attribute never holds two modifiers with this id when the tier
        // changes.
        if (old != null) speed.removeModifier(HUNGER_SPEED_MODIFIER_ID);
        if (penalty != 0.0) {
            speed.addTransientModifier(new AttributeModifier(
                    HUNGER_SPEED_MODIFIER_ID,
                    penalty,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // The penalty is stored even when it is 0, so the next call at full food returns early.
        modifierState.hungerSpeedPenalty = penalty;
    }

    static void applyLevelProgressionModifiers(MedievalSoldierEntity soldier) {
        AttributeInstance health = soldier.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            AttributeModifier old = health.getModifier(LEVEL_HEALTH_MODIFIER_ID);
            if (old != null) health.removeModifier(LEVEL_HEALTH_MODIFIER_ID);
            // The level is capped at 10, and the bonus is 2 health per level above 1: level 1
            // gives 0, level 5 gives 8, and level 10 or higher gives 18, which equals the outer
            // cap.
            double bonusHealth = Math.min(18.0, Math.max(0, Math.min(10, soldier.getNpcLevel()) - 1) * 2.0);
            if (bonusHealth > 0.0) {
                health.addPermanentModifier(new AttributeModifier(
                        LEVEL_HEALTH_MODIFIER_ID,
                        bonusHealth,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // If the level drops and max health shrinks, current health is clamped so it never
            // exceeds the new maximum.
            if (soldier.getHealth() > soldier.getMaxHealth()) {
                soldier.setHealth(soldier.getMaxHealth());
            }
        }

        AttributeInstance damage = soldier.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            AttributeModifier old = damage.getModifier(LEVEL_DAMAGE_MODIFIER_ID);
            if (old != null) damage.removeModifier(LEVEL_DAMAGE_MODIFIER_ID);
            // The bonus is 3 percent per level above 1, on the same 1 to 10 clamp: level 4 gives
            // 0.09, so damage is multiplied by 1.09, and level 10 gives the 0.27 cap.
            double bonus = Math.min(0.27, Math.max(0, Math.min(10, soldier.getNpcLevel()) - 1) * 0.03);
            if (bonus > 0.0) {
                damage.addPermanentModifier(new AttributeModifier(
                        LEVEL_DAMAGE_MODIFIER_ID,
                        bonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    static void applyLeadershipCombatModifier(MedievalSoldierEntity soldier, NpcLeadershipPolicy.Strength leadership) {
        AttributeInstance damage = soldier.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            AttributeModifier old = damage.getModifier(LEADERSHIP_DAMAGE_MODIFIER_ID);
            if (old != null) damage.removeModifier(LEADERSHIP_DAMAGE_MODIFIER_ID);
            double bonus = NpcLeadershipPolicy.attackDamageBonus(leadership);
            // The test is for nonzero rather than positive, so a negative policy value is applied
            // as a damage penalty.
            if (bonus != 0.0) {
                damage.addTransientModifier(new AttributeModifier(
                        LEADERSHIP_DAMAGE_MODIFIER_ID,
                        bonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        AttributeInstance knockback = soldier.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            AttributeModifier old = knockback.getModifier(LEADERSHIP_KNOCKBACK_MODIFIER_ID);
            if (old != null) knockback.removeModifier(LEADERSHIP_KNOCKBACK_MODIFIER_ID);
            double stability = NpcLeadershipPolicy.formationKnockbackResistanceBonus(leadership);
            // Only a positive value is added; it is a flat ADD_VALUE on knockback resistance, not
            // a multiplier.
            if (stability > 0.0) {
                knockback.addTransientModifier(new AttributeModifier(
                        LEADERSHIP_KNOCKBACK_MODIFIER_ID,
                        stability,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    static void applyMoraleModifiers(MedievalSoldierEntity soldier) {
        // A single policy lookup supplies both the speed and damage multipliers, so the two always
        // come from the same morale reading.
        NpcMoraleBehaviorPolicy.AttributeModifiers moraleModifiers =
                NpcMoraleBehaviorPolicy.attributeModifiers(soldier.getMorale());
        double speedBonus = moraleModifiers.speedMultiplier();
        double damageBonus = moraleModifiers.damageMultiplier();

        AttributeInstance speed = soldier.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            AttributeModifier old = speed.getModifier(MORALE_SPEED_MODIFIER_ID);
            if (old != null) speed.removeModifier(MORALE_SPEED_MODIFIER_ID);
            // Positive and negative morale multipliers are both applied; only exactly zero leaves
            // the attribute without this modifier.
            if (speedBonus != 0.0) {
                speed.addTransientModifier(new AttributeModifier(
                        MORALE_SPEED_MODIFIER_ID,
                        speedBonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        AttributeInstance damage = soldier.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            AttributeModifier old = damage.getModifier(MORALE_DAMAGE_MODIFIER_ID);
            if (old != null) damage.removeModifier(MORALE_DAMAGE_MODIFIER_ID);
            if (damageBonus != 0.0) {
                damage.addTransientModifier(new AttributeModifier(
                        MORALE_DAMAGE_MODIFIER_ID,
                        damageBonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }
}
