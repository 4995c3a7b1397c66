/*
 * Target goal active only in the RAID stance that picks the nearest visible living entity the
 * soldier does not treat as raid-friendly, then may swap it for the group coordinator's choice.
 * Range follows the soldier's FOLLOW_RANGE attribute, and a target is held only while it stays
 * within the patrol combat leash.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

/** Targets living entities that are not raid-friendly while the soldier is in the raid stance. */
final class RaidLivingTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    private final MedievalSoldierEntity soldier;

    RaidLivingTargetGoal(MedievalSoldierEntity soldier) {
        // The true argument makes the vanilla goal require line of sight; the predicate also drops
        // dead entities and the soldier itself.
        super(soldier, LivingEntity.class, true,
                target -> target != null && target.isAlive() && target != soldier
                        && !soldier.isRaidFriendly(target));
        this.soldier = soldier;
    }

    @Override
    protected AABB getTargetSearchArea(double targetDistance) {
        // The vertical reach is capped at 24: a follow range of 48 searches 48 blocks sideways but
        // only 24 up and down.
        return soldier.getBoundingBox().inflate(targetDistance, Math.min(targetDistance, 24.0), targetDistance);
    }

    @Override
    public boolean canUse() {
        // The range is refreshed on every canUse so changes to the follow-range attribute take
        // effect on the next search.
        targetConditions.range(soldier.getAttributeValue(Attributes.FOLLOW_RANGE));
        return soldier.mayAcquireCombatTarget()
                && NpcMoraleBehaviorPolicy.mayAcquireProactiveTarget(soldier.getMorale())
                && soldier.getCombatStance() == NpcCombatStance.RAID
                && super.canUse();
    }

    @Override
    public void start() {
        super.start();
        // The parent start has already set the nearest match as the target; the coordinator may
        // redirect it, for example to spread soldiers over targets.
        LivingEntity acquired = soldier.getTarget();
        if (acquired != null && acquired.isAlive()) {
            LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, acquired, true);
            if (coordinated != null && coordinated != acquired) soldier.setTarget(coordinated);
        }
    }

    @Override
    public boolean canContinueToUse() {
        return soldier.getCombatStance() == NpcCombatStance.RAID
                && soldier.isWithinPatrolCombatLeash(soldier.getTarget())
                && super.canContinueToUse();
    }
}
