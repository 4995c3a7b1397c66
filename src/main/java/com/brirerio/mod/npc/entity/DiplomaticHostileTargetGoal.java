/*
 * Proactively picks a living target that the soldier is at diplomatic war with, but only while its
 * stance is aggressive or raid and its morale allows it. The constructor's predicate filters what
 * the inherited nearest-target search finds, and canUse refreshes the search range before that
 * search runs. start may swap the found target for one chosen by the group coordinator.
 * canContinueToUse drops the target once it stops being a war target or leaves the patrol leash.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

/** 战争状态下的主动目标选择。 */
final class DiplomaticHostileTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    private final MedievalSoldierEntity soldier;

    DiplomaticHostileTargetGoal(MedievalSoldierEntity soldier) {
        // The third argument makes candidates require line of sight. The range check scales follow
        // range by a per-target factor: follow range 32 with factor 0.5 accepts targets within 16
        // blocks (256 squared).
        super(soldier, LivingEntity.class, true, target -> target != null
                && target.isAlive()
                && target != soldier
                && soldier.isDiplomaticWarTarget(target)
                && !soldier.isFriendlyCombatEntity(target)
                && soldier.distanceToSqr(target) <= Math.pow(
                        soldier.getAttributeValue(Attributes.FOLLOW_RANGE)
                                * OrderArmorSetBonusService.aiTargetDistanceFactor(target),
                        2.0));
        this.soldier = soldier;
    }

    protected AABB getTargetSearchArea(double distance) {
        // Vertical reach is capped at 24, so a follow range of 40 searches 40 blocks sideways but
        // only 24 up or down.
        return soldier.getBoundingBox().inflate(distance, Math.min(distance, 24.0), distance);
    }

    @Override
    public boolean canUse() {
        this.targetConditions.range(soldier.getAttributeValue(Attributes.FOLLOW_RANGE));
        if (!soldier.mayAcquireCombatTarget()
                || !NpcMoraleBehaviorPolicy.mayAcquireProactiveTarget(soldier.getMorale())) {
            return false;
        }
        NpcCombatStance stance = soldier.getCombatStance();
        // The stance is checked before super.canUse, so the entity search only runs for aggressive
        // or raid stances.
        return (stance == NpcCombatStance.AGGRESSIVE || stance == NpcCombatStance.RAID) && super.canUse();
    }

    @Override
    public void start() {
        super.start();
        LivingEntity acquired = soldier.getTarget();
        if (acquired == null || !acquired.isAlive()) return;
        LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, acquired, true);
        // The coordinator's choice replaces the target only when it is non-null and different.
        if (coordinated != null && coordinated != acquired) soldier.setTarget(coordinated);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = soldier.getTarget();
        return target != null
                && soldier.isDiplomaticWarTarget(target)
                && soldier.isWithinPatrolCombatLeash(target)
                && super.canContinueToUse();
    }
}
