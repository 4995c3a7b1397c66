/*
 * Keeps one soldier's combat timers, hold-fire flag and target ids. tickCooldowns counts every
 * timer down toward zero once per call. A melee swing runs beginMeleeWindup, then meleeWindupReady
 * once the windup has ticked out, then consumePendingMeleeTarget.
 */
package com.brirerio.mod.npc.entity;

import java.util.UUID;

/**
 * Combat resources for one NPC.
 */
final class MedievalSoldierCombatState {
    int shieldReRaiseTicks;
    int shieldBlockCooldownTicks;
    int meleeAttackCooldownTicks;
    int meleeWindupTicks;
    UUID pendingMeleeTargetId;
    boolean rangedCloseCombatWeaponActive;
    int rangedCloseCombatCalmTicks;
    boolean holdFire;
    UUID commandedTargetId;

    /**
     * Each timer stops at zero and never goes negative.
     */
    void tickCooldowns() {
        if (shieldReRaiseTicks > 0) shieldReRaiseTicks--;
        if (shieldBlockCooldownTicks > 0) shieldBlockCooldownTicks--;
        if (meleeAttackCooldownTicks > 0) meleeAttackCooldownTicks--;
        if (meleeWindupTicks > 0) meleeWindupTicks--;
    }

    boolean isHoldFire() { return holdFire; }
    boolean mayUseRangedWeapon() { return !holdFire; }

    void setHoldFire(boolean value) { holdFire = value; }

    boolean hasCommandedTarget() { return commandedTargetId != null; }

    void setCommandedTarget(UUID targetId) { this.commandedTargetId = targetId; }

    boolean isCommandedTarget(UUID targetId) {
        return targetId != null && commandedTargetId != null && commandedTargetId.equals(targetId);
    }

    void clearCommandedTarget() { commandedTargetId = null; }

    boolean hasPendingMeleeAttack() {
        // True only while the windup is still counting; at zero, meleeWindupReady takes over
        // instead.
        return pendingMeleeTargetId != null && meleeWindupTicks > 0;
    }

    void beginMeleeWindup(UUID targetId, int ticks) {
        pendingMeleeTargetId = targetId;
        // Clamped so at least one tick must pass: ticks 0 becomes 1, and one tickCooldowns call
        // makes it ready.
        meleeWindupTicks = Math.max(1, ticks);
    }

    boolean meleeWindupReady() {
        return pendingMeleeTargetId != null && meleeWindupTicks <= 0;
    }

    /**
     * Clears both fields, so each windup yields its target once.
     */
    UUID consumePendingMeleeTarget() {
        UUID target = pendingMeleeTargetId;
        pendingMeleeTargetId = null;
        meleeWindupTicks = 0;
        return target;
    }

    void cancelPendingMeleeAttack() {
        pendingMeleeTargetId = null;
        meleeWindupTicks = 0;
    }
}
