/*
 * Decides when soldiers in a held formation may leave it. isHeldFormation is the main test, and
 * the melee, group-defense and ranged-hold rules all build on it. Distances are measured from
 * tacticalAnchor, which is the hold position, then the assembly target, then the command
 * destination. A melee release also needs a lane free of engaged allies in front of the anchor.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rules for keeping formation behavior mechanically distinct from freestyle combat.
 *
 * Formation soldiers remain responsible to their tactical anchor. Loose soldiers can walk wherever the
 * target takes them.
 */
final class MedievalSoldierFormationCombatPolicy {
    /**
     * A held ranged soldier farther than 7 blocks from its anchor needs to return.
     */
    private static final double HELD_RANGED_RETURN_RADIUS = 7.0;
    /**
     * A held ranged soldier within 1.35 blocks of its anchor counts as settled.
     */
    private static final double HELD_RANGED_SETTLE_RADIUS = 1.35;

    private MedievalSoldierFormationCombatPolicy() {
    }

    /**
     * Free formations, loose movement and authorized raid combat never count as held; otherwise
     * only HOLD_POSITION and MOVE_TO_POSITION orders do.
     */
    static boolean isHeldFormation(MedievalSoldierEntity soldier) {
        if (soldier == null
                || soldier.getFormation() == NpcFormation.FREE
                || soldier.shouldUseLooseFormationMovement()) {
            return false;
        }
        if (DragonKnightRaidService.isAuthorizedRaidCombat(soldier, soldier.getTarget())) {
            return false;
        }
        NpcOrderType order = soldier.getOrderType();
        // Holding soldiers leave their post to intercept a castle attacker within 20 blocks of their anchor.
        if (order == NpcOrderType.HOLD_POSITION
                && soldier.getTarget() instanceof MedievalSoldierEntity attacker
                && DragonKnightRaidService.isAttackingCastle(soldier, attacker)) {
            Vec3 anchor = tacticalAnchor(soldier);
            // A missing anchor also releases the soldier to intercept, not only an attacker within
            // range.
            if (anchor == null || anchor.distanceToSqr(attacker.position()) <= 20.0 * 20.0) {
                return false;
            }
        }
        return order == NpcOrderType.HOLD_POSITION
                || order == NpcOrderType.MOVE_TO_POSITION;
    }

    static boolean mayMeleeAdvance(MedievalSoldierEntity soldier, @Nullable LivingEntity target) {
        // A fixed castle guard follows only the castle-guard melee rule, before any of the checks
        // below.
        if (soldier != null && CastleGuardRangedPolicy.isFixed(soldier)) {
            return CastleGuardRangedPolicy.allowsMelee(soldier, target);
        }
        if (soldier == null || target == null || soldier.shouldUseLooseFormationMovement()) {
            return true;
        }
        if (DragonKnightRaidService.isAuthorizedRaidCombat(soldier, target)) {
            return true;
        }
        // Under a move order, only commanded targets may be pursued.
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                && !soldier.isCommandedCombatTarget(target)) {
            return false;
        }
        if (!isHeldFormation(soldier)) {
            return true;
        }

        double reach = soldier.formationCombatAttackReach(target);
        // The release distance is 1.5 times the reach, with a floor of 2.25. For example, reach
        // 2.0 gives 3.0, and reach 1.0 gives the 2.25 floor.
        double releaseDistance = Math.max(2.25, reach * 1.5D);

        Vec3 anchor = tacticalAnchor(soldier);
        // The distance is measured from the anchor, so a held soldier engages only targets that
        // come near its post. Without an anchor, the soldier's own distance is used.
        double targetDistanceSq = anchor != null
                ? anchor.distanceToSqr(target.position())
                : soldier.distanceToSqr(target);
        if (targetDistanceSq > releaseDistance * releaseDistance) {
            return false;
        }
        return hasMeleeReleaseLane(soldier, target);
    }

    /**
     * Uses the same early checks as mayMeleeAdvance. In a held formation, a soldier holding a
     * ranged weapon always joins; melee soldiers join only within release distance and with a
     * clear lane.
     */
    static boolean mayJoinGroupDefense(MedievalSoldierEntity soldier, @Nullable LivingEntity attacker) {
        if (soldier == null || attacker == null) {
            return false;
        }
        if (DragonKnightRaidService.isAuthorizedRaidCombat(soldier, attacker)) {
            return true;
        }
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                && !soldier.isCommandedCombatTarget(attacker)) {
            return false;
        }
        if (!isHeldFormation(soldier)) {
            return true;
        }
        double reach = soldier.formationCombatAttackReach(attacker);
        double releaseDistance = Math.max(2.25, reach * 1.5D);
        Vec3 anchor = tacticalAnchor(soldier);
        double attackerDistanceSq = anchor != null
                ? anchor.distanceToSqr(attacker.position())
                : soldier.distanceToSqr(attacker);
        return soldier.isHoldingRangedWeapon()
                || (attackerDistanceSq <= releaseDistance * releaseDistance && hasMeleeReleaseLane(soldier, attacker));
    }

    /**
     * Blocks a melee release when an engaged melee ally of the same group and formation stands in
     * a narrow corridor from the anchor toward the target. Without a held formation or an anchor
     * there is always a lane.
     */
    static boolean hasMeleeReleaseLane(MedievalSoldierEntity soldier, @Nullable LivingEntity target) {
        if (soldier == null || target == null || !isHeldFormation(soldier)) {
            return true;
        }
        Vec3 anchor = tacticalAnchor(soldier);
        if (anchor == null) {
            return true;
        }
        Vec3 toTarget = target.position().subtract(anchor);
        // Only horizontal direction matters; height is ignored.
        double length = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        // A target within 0.5 blocks of the anchor gives no usable direction, so the lane counts
        // as open.
        if (length < 0.5) {
            return true;
        }
        double nx = toTarget.x / length;
        double nz = toTarget.z / length;
        for (MedievalSoldierEntity ally : soldier.level().getEntitiesOfClass(
                MedievalSoldierEntity.class,
                soldier.getBoundingBox().inflate(5.0, 2.0, 5.0),
                other -> other != soldier
                        && other.isAlive()
                        && soldier.isFriendlyCombatEntity(other)
                        && soldier.isSameCommandGroup(other)
                        && other.getFormation() == soldier.getFormation()
                        && other.usesMeleeCombat()
        )) {
            Vec3 rel = ally.position().subtract(anchor);
            // Projects each ally onto the anchor-to-target direction. For example, with direction
            // (1,0), an ally offset (2,0.5) is 2 ahead and 0.5 to the side, so an engaged ally
            // there closes the lane.
            double forward = rel.x * nx + rel.z * nz;
            double lateral = Math.abs(rel.x * (-nz) + rel.z * nx);
            if (forward > 0.65 && forward < 4.5 && lateral < 1.25
                    && ally.getTarget() != null && ally.getTarget().isAlive()) {
                return false;
            }
        }
        return true;
    }

    static boolean shouldHoldRangedPosition(MedievalSoldierEntity soldier) {
        return isHeldFormation(soldier);
    }

    @Nullable
    static Vec3 tacticalAnchor(MedievalSoldierEntity soldier) {
        if (soldier == null) {
            return null;
        }
        Vec3 hold = soldier.goalHoldPosition();
        if (hold != null) {
            return hold;
        }
        if (soldier.goalFormationState().getAssemblyTarget() != null) {
            return soldier.goalFormationState().getAssemblyTarget();
        }
        if (soldier.goalCommandDestination() != null) {
            return Vec3.atBottomCenterOf(soldier.goalCommandDestination());
        }
        return null;
    }

    static boolean rangedNeedsReturn(MedievalSoldierEntity soldier) {
        Vec3 anchor = tacticalAnchor(soldier);
        // No anchor means the soldier never needs to return.
        return anchor != null
                && soldier.position().distanceToSqr(anchor) > HELD_RANGED_RETURN_RADIUS * HELD_RANGED_RETURN_RADIUS;
    }

    static boolean rangedIsSettled(MedievalSoldierEntity soldier) {
        Vec3 anchor = tacticalAnchor(soldier);
        // No anchor counts as settled, unlike rangedNeedsReturn.
        return anchor == null
                || soldier.position().distanceToSqr(anchor) <= HELD_RANGED_SETTLE_RADIUS * HELD_RANGED_SETTLE_RADIUS;
    }
}
