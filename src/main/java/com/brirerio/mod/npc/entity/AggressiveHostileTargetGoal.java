/*
 * Target-selection goal that lets a soldier in the AGGRESSIVE stance acquire the nearest visible
 * Mob that passes NpcTargetPolicy, the soldier's patrol combat leash and a distance limit. After
 * the vanilla goal picks a target, start asks MedievalSoldierGroupCombatCoordinator for a
 * coordinated target and switches to it if it differs. canContinueToUse drops the target once the
 * stance changes or the target leaves the leash.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;
import com.brirerio.mod.npc.core.NpcTargetPolicy;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

/**
 * Lets soldiers in the aggressive stance pick monster mobs as targets on their own initiative.
 */
final class AggressiveHostileTargetGoal extends NearestAttackableTargetGoal<Mob> {
    private final MedievalSoldierEntity soldier;

    AggressiveHostileTargetGoal(MedievalSoldierEntity soldier) {
        // The distance limit is follow range times a per-target factor, compared after squaring.
        // Example: follow range 32 and factor 0.5 allow targets within 16 blocks, a squared
        // distance of 256. The true argument requires line of sight.
        super(
            soldier,
            Mob.class,
            true,
            target -> NpcTargetPolicy.isProactiveAggressiveTarget(soldier, target)
                && soldier.isWithinPatrolCombatLeash(target)
                && soldier.distanceToSqr(target) <= Math.pow(
                soldier.getAttributeValue(Attributes.FOLLOW_RANGE)
                    * OrderArmorSetBonusService.aiTargetDistanceFactor(target),
                2.0
            )
        );
        this.soldier = soldier;
    }

    @Override
    protected AABB getTargetSearchArea(double targetDistance) {
        // Vertical reach is capped at 24 blocks. With targetDistance 40 the box grows 40 blocks
        // horizontally but only 24 up and down.
        return soldier.getBoundingBox().inflate(targetDistance, Math.min(targetDistance, 24.0D), targetDistance);
    }

    @Override
    public boolean canUse() {
        // The range is refreshed from the current follow-range attribute before each search.
        targetConditions.range(soldier.getAttributeValue(Attributes.FOLLOW_RANGE));
        // The soldier's own checks come first, so super.canUse, which performs the entity search,
        // only runs when they all pass.
        return soldier.mayAcquireCombatTarget()
            && NpcMoraleBehaviorPolicy.mayAcquireProactiveTarget(soldier.getMorale())
            && soldier.getCombatStance() == NpcCombatStance.AGGRESSIVE
            && super.canUse();
    }

    @Override
    public void start() {
        super.start();
        LivingEntity acquired = soldier.getTarget();
        if (acquired == null || !acquired.isAlive()) {
            return;
        }
        // Only a live acquired target is passed on. A null result or the same target leaves the
        // vanilla choice in place.
        LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, acquired, true);
        if (coordinated != null && coordinated != acquired) {
            soldier.setTarget(coordinated);
        }
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = soldier.getTarget();
        return soldier.getCombatStance() == NpcCombatStance.AGGRESSIVE
            && soldier.isWithinPatrolCombatLeash(target)
            && super.canContinueToUse();
    }
}
