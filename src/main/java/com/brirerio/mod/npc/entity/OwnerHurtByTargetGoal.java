/*
 * Makes an owned soldier attack whatever last hurt its owner. canUse finds the owner player from
 * the stored owner id and reads the owner's last attacker and its timestamp, firing only for a
 * timestamp not yet handled. start sets the target, preferring the group coordinator's choice,
 * warns nearby friendly soldiers and records that timestamp. canContinueToUse is always false, so
 * the goal only sets a target and ends.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

final class OwnerHurtByTargetGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private LivingEntity assistTarget;
    /**
     * Integer.MIN_VALUE means nothing has been handled yet, so the first timestamp read counts as
     * new.
     */
    private int lastHandledOwnerHurtTime = Integer.MIN_VALUE;

    OwnerHurtByTargetGoal(MedievalSoldierEntity soldier) {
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

        LivingEntity attacker = owner.getLastHurtByMob();
        int ownerHurtTime = owner.getLastHurtByMobTimestamp();
        if (ownerHurtTime == lastHandledOwnerHurtTime) {
            return false;
        }
        // canAssistOwnerAgainst decides whether the attacker may be engaged, and an attacker the
        // soldier already targets is skipped.
        if (!soldier.canAssistOwnerAgainst(attacker)) {
            return false;
        }
        if (soldier.getTarget() == attacker) {
            return false;
        }
        assistTarget = attacker;
        return true;
    }

    @Override
    public void start() {
        if (assistTarget == null) return;
        LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, assistTarget, true);
        soldier.setTarget(coordinated != null ? coordinated : assistTarget);
        soldier.alertNearbyFriendlySoldiers(assistTarget);
        if (soldier.level() instanceof ServerLevel world) {
            UUID ownerId = soldier.getNpcIdentity().getOwnerId();
            Player owner = ownerId == null ? null : world.getPlayerByUUID(ownerId);
            if (owner != null) {
                // The timestamp is read again from the owner here, so the same hit does not
                // trigger the goal a second time.
                lastHandledOwnerHurtTime = owner.getLastHurtByMobTimestamp();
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
