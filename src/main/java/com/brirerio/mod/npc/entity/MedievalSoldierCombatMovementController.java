/*
 * Moves a soldier during combat without choosing its target: one method steps toward a clearer
 * firing lane, one shuffles a close melee fighter sideways or backwards, and one backs a ranged
 * fighter away from its target. Each method first asks the soldier's combat movement state whether
 * it may reposition and sets a repositioning cooldown through markRepositioned when it moves, so
 * callers can invoke them every tick without issuing a new move each tick. Movement always goes
 * through the soldier's adaptive navigation toward a single point computed here.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Movement-only combat adjustments: side-steps, melee repositioning, and ranged retreat.
 * State (cooldowns, preferred side) remains on the owning MedievalSoldierEntity.
 */
final class MedievalSoldierCombatMovementController {
    private MedievalSoldierCombatMovementController() {
    }

    /**
     * Asks the ranged lane policy for a standing point with a clear shot and walks toward it, then
     * waits a cooldown that the fire policy decides.
     */
    static void sidestepForClearShot(MedievalSoldierEntity soldier, LivingEntity target, double speed) {
        if (target == null || !soldier.goalCombatMovementState().mayReposition()) {
            return;
        }
        Vec3 candidate = MedievalSoldierRangedLanePolicy.chooseLane(soldier, target);
        if (candidate == null) {
            // No lane was found, so a short fixed 8-tick cooldown delays the next search instead
            // of retrying every tick.
            soldier.goalCombatMovementState().markRepositioned(8);
            return;
        }
        soldier.adaptiveNavigation().tickToPoint(candidate, speed);
        soldier.goalCombatMovementState().markRepositioned(MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(soldier));
    }

    /**
     * Returns true only when a move was actually issued, and only for targets closer than about
     * 3.16 blocks.
     */
    static boolean tryMeleeCombatReposition(MedievalSoldierEntity soldier, LivingEntity target, double speed) {
        if (target == null || !soldier.goalCombatMovementState().mayReposition()) {
            return false;
        }
        // The distance is squared, so 10.0 means a radius of about 3.16 blocks.
        if (soldier.distanceToSqr(target) >= 10.0D) {
            return false;
        }
        double dx = soldier.getX() - target.getX();
        double dz = soldier.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Stops a division by zero when the two entities share the same horizontal position.
        if (len < 0.001D) {
            return false;
        }
        double awayX = dx / len;
        double awayZ = dz / len;
        // The side vector is the away vector turned 90 degrees and scaled by the preferred side
        // value; with away (1, 0) and a side of 1 it becomes (0, 1).
        double sideX = -awayZ * soldier.goalCombatMovementState().preferredSide(soldier.getUUID().hashCode());
        double sideZ = awayX * soldier.goalCombatMovementState().preferredSide(soldier.getUUID().hashCode());
        // Choice 0 steps to the preferred side, 1 to the opposite side and 2 straight away, each
        // 0.85 blocks from the current position.
        int choice = soldier.getRandom().nextInt(3);
        double moveX = choice == 2 ? awayX : choice == 1 ? -sideX : sideX;
        double moveZ = choice == 2 ? awayZ : choice == 1 ? -sideZ : sideZ;
        Vec3 candidate = new Vec3(soldier.getX() + moveX * 0.85, soldier.getY(), soldier.getZ() + moveZ * 0.85);
        // A rejected candidate still sets the 10-tick cooldown, so an unsafe spot is not tested
        // again on the next tick.
        if (!soldier.isSafeCombatPosition(candidate) || !soldier.isWithinPatrolCombatLeash(target)) {
            soldier.goalCombatMovementState().markRepositioned(10);
            return false;
        }
        // Speed is raised to at least 1.0 so the short step is not taken too slowly.
        soldier.adaptiveNavigation().tickToPoint(candidate, Math.max(1.0D, speed));
        soldier.goalCombatMovementState().markRepositioned(10);
        return true;
    }

    /**
     * Returns true once a safe point inside the retreat leash is found and navigation toward it
     * has started.
     */
    static boolean retreatForRangedCombat(MedievalSoldierEntity soldier, LivingEntity target, double speed, double desiredDistance) {
        if (target == null || !soldier.goalCombatMovementState().mayReposition()) {
            return false;
        }
        double dx = soldier.getX() - target.getX();
        double dz = soldier.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001D) {
            return false;
        }
        double awayX = dx / len;
        double awayZ = dz / len;
        double rightX = -awayZ;
        double rightZ = awayX;
        int side = soldier.goalCombatMovementState().preferredSide(soldier.getUUID().hashCode());
        // Retreat length is the gap still missing, kept between 2 and 4.5 blocks: desired 12 at
        // distance 9 gives 3, at distance 11 gives 1 raised to 2, and a soldier already past the
        // desired distance still backs off 2.
        double retreat = Mth.clamp(desiredDistance - len, 2.0D, 4.5D);
        // Offsets are tried in order: slightly to the preferred side, further to the preferred
        // side, to the opposite side, then straight back.
        double[] lateral = new double[] {0.75D * side, 1.75D * side, -1.25D * side, 0.0D};
        for (double sideOffset : lateral) {
            Vec3 candidate = new Vec3(
                    soldier.getX() + awayX * retreat + rightX * sideOffset,
                    soldier.getY(),
                    soldier.getZ() + awayZ * retreat + rightZ * sideOffset);
            if (soldier.isSafeCombatPosition(candidate) && soldier.combatRetreatWithinLeash(candidate)) {
                // Sprinting is switched on only when a retreat point is accepted.
                soldier.setSprinting(true);
                soldier.adaptiveNavigation().tickToPoint(candidate, speed);
                soldier.goalCombatMovementState().markRepositioned(10);
                return true;
            }
        }
        // Failure sets no cooldown, so the next call searches again right away.
        return false;
    }
}
