/*
 * Target-selection goal that makes a soldier acquire the nearest visible other soldier that
 * DragonKnightRaidService reports as attacking the castle, relative to this soldier, and that is
 * not friendly to it. It starts in any stance except PASSIVE, and only while the soldier may
 * acquire combat targets. It keeps the target only while it is still a castle attacker and the
 * stance is not PASSIVE.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

final class CastleRaidDefenseTargetGoal extends NearestAttackableTargetGoal<MedievalSoldierEntity> {
    private final MedievalSoldierEntity soldier;

    CastleRaidDefenseTargetGoal(MedievalSoldierEntity soldier) {
        // The instanceof pattern both casts the candidate and rejects anything that is not a
        // soldier.
        super(
            soldier,
            MedievalSoldierEntity.class,
            true,
            target -> target instanceof MedievalSoldierEntity other
                && DragonKnightRaidService.isAttackingCastle(soldier, other)
                && !soldier.isFriendlyCombatEntity(other)
        );
        this.soldier = soldier;
    }

    @Override
    protected AABB getTargetSearchArea(double targetDistance) {
        // Same capped box as the aggressive goal: full range horizontally, at most 24 blocks
        // vertically.
        return this.soldier.getBoundingBox().inflate(targetDistance, Math.min(targetDistance, 24D), targetDistance);
    }

    @Override
    public boolean canUse() {
        // The search range is refreshed from the current follow-range attribute before each
        // search.
        this.targetConditions.range(this.soldier.getAttributeValue(Attributes.FOLLOW_RANGE));
        return this.soldier.getCombatStance() != NpcCombatStance.PASSIVE
            && this.soldier.mayAcquireCombatTarget()
            && super.canUse();
    }

    @Override public boolean canContinueToUse() {
        LivingEntity target = this.soldier.getTarget();
        // mayAcquireCombatTarget is not rechecked here, so an acquired raider is kept while the
        // raid check and stance still hold.
        return target instanceof MedievalSoldierEntity other
            && DragonKnightRaidService.isAttackingCastle(this.soldier, other)
            && this.soldier.getCombatStance() != NpcCombatStance.PASSIVE
            && super.canContinueToUse();
    }
}
