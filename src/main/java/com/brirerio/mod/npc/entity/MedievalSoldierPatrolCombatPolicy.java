/*
 * Limits which targets a patrolling soldier may take while following a route. tick keeps a patrol
 * combat anchor in the combat movement state up to date from whether a route patrol is active and
 * the target is alive. allowsTarget then measures candidate targets against that anchor.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierPatrolCombatPolicy {
    private static final double COMBAT_RADIUS = 8.0D;

    private MedievalSoldierPatrolCombatPolicy() {
    }

    /**
     * A null target, any order other than a route patrol, or no anchor allows everything.
     * Non-castle ranged soldiers and commanded targets are always allowed. Melee soldiers may
     * engage only within 8 blocks of the anchor, a squared distance of 64.
     */
    static boolean allowsTarget(MedievalSoldierEntity soldier, @Nullable LivingEntity target) {
        if (target == null
                || soldier.getOrderType() != NpcOrderType.PATROL
                || !soldier.hasPatrolRoute()) {
            return true;
        }
        Vec3 anchor = soldier.goalCombatMovementState().patrolCombatAnchor(soldier.position());
        if (anchor == null) {
            return true;
        }
        if (soldier.isRangedRole()) {
            if (!CastleGuardRangedPolicy.isCastleRanged(soldier)
                    || soldier.isCommandedCombatTarget(target)) {
                return true;
            }
            // castle ranged guards on patrol engage within 44 blocks of themselves
            return soldier.distanceToSqr(target) <= 1936.0D;
        }
        return anchor.distanceToSqr(target.position())
                <= COMBAT_RADIUS * COMBAT_RADIUS;
    }

    static void tick(MedievalSoldierEntity soldier) {
        LivingEntity target = soldier.getTarget();
        soldier.goalCombatMovementState().tickPatrolCombatAnchor(
                soldier.getOrderType() == NpcOrderType.PATROL
                        && soldier.hasPatrolRoute(),
                target != null && target.isAlive());
    }

}
