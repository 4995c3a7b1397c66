/*
 * Drives a soldier's melee pursuit and strikes. It takes over movement and looking while the
 * soldier has a live melee target that no machine assignment, mounted role, follow order,
 * formation rule, stance or patrol leash keeps it from. canUse and canContinueToUse share most
 * checks, but starting also needs sight of an uncommanded target and, under explicit grace,
 * closeness. Each tick either chases to a preferred stop distance, repositions or halts, then
 * strikes when the target is seen and in reach. stop clears the engagement and may set a calm-down
 * floor for the ranged close-combat weapon state.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

final class RoleAwareMeleeGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    /**
     * Consecutive ticks without line of sight to the target. It is reset to zero in start and
     * whenever the target is seen, and more than 8 drops an uncommanded chase.
     */
    private int parityUnseenTicks;

    RoleAwareMeleeGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        // The MOVE and LOOK flags keep goals that claim the same controls from running alongside
        // this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if ((this.soldier.machineAssignmentOwnsPersonalCombat() || this.soldier.isActivelyMountedRole())) {
            return false;
        }
        LivingEntity target = this.soldier.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(this.soldier, target)) {
            return false;
        }
        // 12.25 is 3.5 squared, so under explicit grace the goal starts only with the target
        // within 3.5 blocks.
        if (this.soldier.goalCommandState().hasExplicitGrace()
                && this.soldier.distanceToSqr(target) > 12.25D) {
            return false;
        }
        boolean commanded = this.soldier.isCommandedCombatTarget(target);
        // A commanded target may be engaged without sight, but an automatic one needs it to start.
        if (!commanded && !this.soldier.getSensing().hasLineOfSight(target)) {
            return false;
        }
        return this.soldier.usesMeleeCombat()
                && !this.soldier.isHoldingRangedWeapon()
                && this.formationAllowsAdvance()
                && (this.soldier.getCombatStance() != NpcCombatStance.PASSIVE || commanded)
                && this.soldier.isWithinPatrolCombatLeash(target);
    }

    @Override
    public void start() {
        this.parityUnseenTicks = 0;
        // The navigation is reset and the engagement records the target's UUID and the soldier's
        // current position.
        this.soldier.adaptiveNavigation().reset();
        LivingEntity target = this.soldier.getTarget();
        if (target != null) {
            this.soldier.goalCombatMovementState().beginEngagement(target.getUUID(), this.soldier.position());
        }
    }

    @Override
    public boolean canContinueToUse() {
        if (this.soldier.machineAssignmentOwnsPersonalCombat() || this.soldier.isActivelyMountedRole()) {
            return false;
        }
        LivingEntity target = this.soldier.getTarget();
        // There are no sight or grace-distance checks here, so a running chase survives losing
        // sight. updatePursuitState decides when an unseen target is given up.
        return target != null
                && target.isAlive()
                && !MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(this.soldier, target)
                && this.soldier.usesMeleeCombat()
                && !this.soldier.isHoldingRangedWeapon()
                && this.formationAllowsAdvance()
                && (this.soldier.getCombatStance() != NpcCombatStance.PASSIVE || this.soldier.isCommandedCombatTarget(target))
                && this.soldier.isWithinPatrolCombatLeash(target);
    }

    private boolean formationAllowsAdvance() {
        return MedievalSoldierFormationCombatPolicy.mayMeleeAdvance(this.soldier, this.soldier.getTarget());
    }

    /**
     * Returns false after abandoning the target, and tick then skips all movement and attacks for
     * that tick.
     */
    private boolean updatePursuitState(LivingEntity target) {
        if (this.soldier.getSensing().hasLineOfSight(target)) {
            this.parityUnseenTicks = 0;
        } else {
            this.parityUnseenTicks++;
        }
        // The distance is unsquared because it is compared linearly against a multiple of follow
        // range.
        double distance = Math.sqrt(this.soldier.distanceToSqr(target));
        if (this.shouldStopAutomaticPursuit(target, this.parityUnseenTicks, distance)) {
            this.soldier.abandonAutomaticCombatTarget(10);
            return false;
        }
        return true;
    }

    private boolean shouldStopAutomaticPursuit(LivingEntity target, int unseenTicks, double distance) {
        if (target == null || !target.isAlive()) {
            return true;
        }
        if (this.soldier.isCommandedCombatTarget(target)) {
            return false;
        }
        double follow = this.soldier.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Commanded targets never reach this check. With a follow range of 32, an automatic target
        // is dropped beyond 43.2 blocks, or on the 9th tick in a row without sight.
        return unseenTicks > 8 || distance > follow * 1.35D;
    }

    @Override
    public void tick() {
        LivingEntity target = this.soldier.getTarget();
        if (target == null) {
            return;
        }
        if (!this.updatePursuitState(target)) {
            return;
        }
        this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distanceSq = this.soldier.distanceToSqr(target);
        double attackReachSq = MedievalSoldierMeleeTimingPolicy.attackReachSq(this.soldier, target);
        double preferredStop = MedievalSoldierMeleeTimingPolicy.preferredStopDistance(this.soldier, target);
        boolean canSee = this.soldier.getSensing().hasLineOfSight(target);

        // A fixed guard is held in place but can still strike below if the target comes within
        // reach.
        if (CastleGuardRangedPolicy.isFixed(this.soldier)) {
            this.soldier.adaptiveNavigation().stop();
        } else if (distanceSq > preferredStop * preferredStop && !MedievalSoldierFormationCombatPolicy.isHeldFormation(this.soldier)) {
            if (!MedievalSoldierCombatPathPolicy.mayPursue(this.soldier, target)) {
                this.soldier.adaptiveNavigation().stop();
                if (!this.soldier.isCommandedCombatTarget(target)) {
                    // When pursuit is refused, an automatic target is abandoned, while a commanded
                    // one is kept with the soldier standing still. The early return also skips the
                    // strike.
                    this.soldier.abandonAutomaticCombatTarget(0);
                }
                return;
            }
            double pursuitSpeed = this.speed * NpcMoraleBehaviorPolicy.pursuitSpeedMultiplier(
                    this.soldier.getMorale(),
                    this.soldier.hasNearbyMoraleLeader());
            this.soldier.adaptiveNavigation().tickToEntity(target, pursuitSpeed);
        } else if (MedievalSoldierFormationCombatPolicy.isHeldFormation(this.soldier)
                || !this.soldier.tryMeleeCombatReposition(target, this.speed)) {
            this.soldier.adaptiveNavigation().stop();
        }
        if (canSee && distanceSq <= attackReachSq) {
            this.soldier.doHurtTarget(target);
        }
        // A spear holder stands still between 1.5 blocks and the preferred stop distance,
        // overriding any movement set earlier this tick. With a stop distance of 3, this covers
        // squared distances from 2.25 to 9.
        if (this.soldier.getMainHandItem().getItem() instanceof SpearItem) {
            double holdDistance = MedievalSoldierMeleeTimingPolicy.preferredStopDistance(this.soldier, target);
            if (distanceSq <= holdDistance * holdDistance && distanceSq >= 1.5D * 1.5D) {
                this.soldier.adaptiveNavigation().stop();
                this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
        }
    }

    @Override
    public void stop() {
        this.soldier.adaptiveNavigation().stop();
        this.soldier.goalCombatMovementState().clear();
        // Only when the target is gone or dead are the calm ticks raised to at least 10. A larger
        // existing value is kept.
        if (this.soldier.goalCombatState().rangedCloseCombatWeaponActive) {
            LivingEntity target = this.soldier.getTarget();
            if (target == null || !target.isAlive()) {
                this.soldier.goalCombatState().rangedCloseCombatCalmTicks = Math.max(
                        this.soldier.goalCombatState().rangedCloseCombatCalmTicks,
                        10);
            }
        }
    }
}
