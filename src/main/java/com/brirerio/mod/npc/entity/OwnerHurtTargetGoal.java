/*
 * Makes an owned soldier join in against whatever its owner last hit. It finds the owner from the
 * stored owner id, reads the owner's last hurt mob and the timestamp of that attack, and acts once
 * for each new timestamp. start aims the soldier at the coordinator's preferred target or at the
 * owner's victim, without alerting nearby allies. The goal never continues after activation, so it
 * only sets a target.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

final class OwnerHurtTargetGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private LivingEntity assistTarget;
    /**
     * Holds the owner attack timestamp already acted on; Integer.MIN_VALUE means none has been
     * handled yet.
     */
    private int lastHandledOwnerAttackTime = Integer.MIN_VALUE;

    OwnerHurtTargetGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!soldier.mayAcquireCombatTarget()
            || soldier.getCombatStance() == NpcCombatStance.PASSIVE
            || !(soldier.level() instanceof ServerLevel world)) {
            return false;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        Player owner = ownerId == null ? null : world.getPlayerByUUID(ownerId);
        if (owner == null || !owner.isAlive()) {
            return false;
        }

        LivingEntity ownerTarget = owner.getLastHurtMob();
        int ownerAttackTime = owner.getLastHurtMobTimestamp();
        if (ownerAttackTime == lastHandledOwnerAttackTime) {
            return false;
        }
        if (!soldier.canAssistOwnerAgainst(ownerTarget)) {
            return false;
        }
        // A victim the soldier already targets is skipped, so coordination is not redone on every
        // check.
        if (soldier.getTarget() == ownerTarget) {
            return false;
        }
        assistTarget = ownerTarget;
        return true;
    }

    @Override
    public void start() {
        if (assistTarget == null) return;
        LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, assistTarget, true);
        soldier.setTarget(coordinated != null ? coordinated : assistTarget);
        if (soldier.level() instanceof ServerLevel world) {
            UUID ownerId = soldier.getNpcIdentity().getOwnerId();
            Player owner = ownerId == null ? null : world.getPlayerByUUID(ownerId);
            if (owner != null) {
                // Recording the owner's current timestamp marks this attack as handled, so canUse
                // stays false until the owner hits something new.
                lastHandledOwnerAttackTime = owner.getLastHurtMobTimestamp();
            }
        }
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void stop() {
        assistTarget = null;
    }
}
