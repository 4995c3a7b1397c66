/*
 * Drives a soldier's ranged combat as a goal that owns movement and looking. canUse and
 * canContinueToUse check the target, stance, shield, hold-fire and movement ownership. tick then
 * picks one movement branch (fixed castle post, patrol route, formation hold or free skirmish)
 * before deciding whether to start a shot. A shot is a small state machine: beginPreparation sets
 * preparingShot and a negative preparationTicks, and each later tick goes to tickPreparation until
 * it fires or cancels. Sight counters and castle lane fields are cleared in both start and stop,
 * while attackCooldown is reset only in start.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class RoleAwareRangedGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    private final float maxRange;
    /**
     * Ticks before the next shot or melee hit may begin; each tick branch decrements it once
     * before checking it.
     */
    private int attackCooldown;
    /**
     * Counts consecutive ticks without line of sight; visibleTicks is the matching in-sight
     * streak, and each tick zeroes one of the two.
     */
    private int unseenTicks;
    private int visibleTicks;
    private int preparationTicks;
    /**
     * Crossbow aim counter that runs after charging ends; a nonzero value marks the aim stage.
     */
    private int aimTicks;
    private boolean preparingShot;
    /**
     * Fixed when a shot begins from the main-hand item, so the crossbow or bow path is chosen once
     * per shot.
     */
    private boolean crossbowShot;
    @Nullable
    private Vec3 lastSeenTargetPos;
    /**
     * Game-time throttle so the patrol diagnostic logs at most once every 20 ticks.
     */
    private long nextPatrolDebugTick;
    @Nullable
    private Vec3 castleLane;
    @Nullable
    private UUID castleLaneTarget;
    /**
     * Event raiders keep 7 blocks and others 5; this feeds the close-threat test and the retreat
     * distance of minimumRange + 1.5 (8.5 or 6.5 blocks).
     */
    private double minimumRange() {
        return DragonKnightRaidService.isEventRaider(this.soldier) ? 7.0 : 5.0;
    }
    RoleAwareRangedGoal(MedievalSoldierEntity soldier, double speed, float maxRange) {
        this.soldier = soldier;
        this.speed = speed;
        this.maxRange = maxRange;
        // Claiming MOVE and LOOK keeps the goal selector from running other goals that need those
        // flags at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Machine assignments, active mounted roles and supply movement overrides each take the
        // soldier out of ranged combat entirely.
        if (this.soldier.machineAssignmentOwnsPersonalCombat() || this.soldier.isActivelyMountedRole() || this.soldier.hasSupplyMovementOverride()) {
            return false;
        }
        LivingEntity commandGraceTarget = this.soldier.getTarget();
        // Under an explicit command grace, a target more than 6 blocks away (36 = 6 squared) does
        // not start this goal.
        if (this.soldier.goalCommandState().hasExplicitGrace()
                && commandGraceTarget != null
                && this.soldier.distanceToSqr(commandGraceTarget) > 36.0) {
            return false;
        }
        LivingEntity target = this.soldier.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        // Diagnostics only; it logs the gate values and does not change the result.
        if (this.soldier.getOrderType() == NpcOrderType.PATROL && DevDiagnostics.ranged()) {
            this.debugPatrolStartGate(target);
        }
        if (MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(this.soldier, target)) {
            return false;
        }
        boolean commandedTarget = this.soldier.isCommandedCombatTarget(target);
        if (!this.soldier.isWithinPatrolCombatLeash(target)) {
            return false;
        }
        // A passive stance still fires at a commanded target; a raised or used shield, hold-fire
        // or a non-ranged weapon blocks the goal.
        return (this.soldier.getCombatStance() != NpcCombatStance.PASSIVE || commandedTarget)
                && this.soldier.getShieldMode() != NpcShieldMode.RAISED
                && !this.soldier.isUsingShield()
                && !this.soldier.isHoldFire()
                && this.soldier.isHoldingRangedWeapon();
    }

    @Override
    public boolean canContinueToUse() {
        if (this.soldier.machineAssignmentOwnsPersonalCombat() || this.soldier.isActivelyMountedRole() || this.soldier.hasSupplyMovementOverride()) {
            return false;
        }
        LivingEntity target = this.soldier.getTarget();
        if (MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(this.soldier, target)) {
            return false;
        }
        // Unlike canUse, there is no grace-distance check here, so a running engagement is not
        // dropped when the target moves beyond 6 blocks.
        return (this.soldier.getCombatStance() != NpcCombatStance.PASSIVE || this.soldier.isCommandedCombatTarget(target))
                && this.soldier.getShieldMode() != NpcShieldMode.RAISED
                && !this.soldier.isUsingShield()
                && !this.soldier.isHoldFire()
                && this.soldier.isHoldingRangedWeapon()
                && target != null
                && target.isAlive()
                && this.soldier.isWithinPatrolCombatLeash(target);
    }

    @Override
    public void start() {
        // Drops any path left from an earlier goal so the engagement starts from a standstill.
        this.soldier.adaptiveNavigation().reset();
        this.attackCooldown = 0;
        this.castleLane = null;
        this.castleLaneTarget = null;
        this.unseenTicks = 0;
        this.visibleTicks = 0;
        // If the close-combat weapon flag is still set but a ranged weapon is back in hand, the
        // flag and its calm counter are cleared.
        if (this.soldier.goalCombatState().rangedCloseCombatWeaponActive && this.soldier.isHoldingRangedWeapon()) {
            this.soldier.goalCombatState().rangedCloseCombatWeaponActive = false;
            this.soldier.goalCombatState().rangedCloseCombatCalmTicks = 0;
        }
        LivingEntity startTarget = this.soldier.getTarget();
        if (startTarget != null) {
            // Records the target and the soldier's starting position for the movement state of
            // this engagement.
            this.soldier.goalCombatMovementState().beginEngagement(startTarget.getUUID(), this.soldier.position());
        }
        this.preparationTicks = NpcMoraleBehaviorPolicy.rangedPreparationDelayTicks(
                this.soldier.getMorale(),
                this.soldier.hasNearbyMoraleLeader()
        );
        this.aimTicks = 0;
        this.preparingShot = false;
        this.crossbowShot = false;
        this.lastSeenTargetPos = startTarget == null ? null : startTarget.position();
        if (DevDiagnostics.npc()) {
            this.soldier.npcDebug().event(
                    "RANGED_START",
                    startTarget == null ? null : startTarget.blockPosition(),
                    "target=" + (startTarget == null ? "none" : startTarget.getId())
            );
        }
    }

    @Override
    public void tick() {
        LivingEntity target = this.soldier.getTarget();
        if (target == null) return;

        double distanceSq = this.soldier.distanceToSqr(target);
        double rangeSq = this.maxRange * this.maxRange;
        boolean canSee = this.soldier.getSensing().hasLineOfSight(target);
        // Line of sight updates both streaks and, while visible, refreshes the last seen position.
        if (canSee) {
            this.unseenTicks = 0;
            ++this.visibleTicks;
            this.lastSeenTargetPos = target.position();
        } else {
            ++this.unseenTicks;
            this.visibleTicks = 0;
        }
        boolean commandedTarget = this.soldier.isCommandedCombatTarget(target);
        // A non-commanded target that stays out of sight for the policy's lost-sight limit is
        // dropped, and any shot in progress is cancelled; commanded targets are kept whatever the
        // sight.
        if (!commandedTarget && this.unseenTicks >= MedievalSoldierRangedFirePolicy.automaticLostSightTicks()) {
            this.cancelPreparation();
            this.soldier.abandonAutomaticCombatTarget(10);
            return;
        }
        this.soldier.getLookControl().setLookAt(target, 30.0f, 30.0f);

        // Fixed castle guards use their own routine and never reach the patrol, formation or free
        // skirmish branches.
        if (CastleGuardRangedPolicy.isFixed(this.soldier)) {
            this.tickFixedCastleGuard(target, distanceSq, rangeSq, canSee);
            return;
        }

        // A shot in progress takes priority over movement. Navigation stops so the soldier stands
        // still while loading or drawing, and patrol soldiers drop the shot if the target leaves
        // range.
        if (this.preparingShot) {
            if (distanceSq > rangeSq && this.soldier.getOrderType() == NpcOrderType.PATROL) {
                this.cancelPreparation();
                return;
            }
            this.soldier.adaptiveNavigation().stop();
            // True only for a crossbow that has finished charging; this tells the policy whether
            // the shot has reached its aim stage.
            boolean aimingPhase = this.crossbowShot && this.aimTicks > 0;
            if (MedievalSoldierRangedFirePolicy.shouldCancelPreparation(
                    canSee,
                    this.unseenTicks,
                    aimingPhase,
                    commandedTarget
            )) {
                this.cancelPreparation();
                // A cancelled shot waits 8 ticks before another may begin.
                this.attackCooldown = 8;
                return;
            }
            this.tickPreparation(target);
            return;
        }
        double minimumRange = this.minimumRange();
        boolean closeThreat = this.soldier.isTrueCloseRangedThreat(target, minimumRange);
        // Soldiers on a patrol route never move here; they shoot from where they stand, hit a
        // close threat only within 2.5 blocks (6.25 = 2.5 squared), and wait out a blocked lane
        // without sidestepping.
        if (this.soldier.getOrderType() == NpcOrderType.PATROL && this.soldier.hasPatrolRoute()) {
            this.soldier.setSprinting(false);
            this.soldier.adaptiveNavigation().stop();
            if (this.attackCooldown > 0) --this.attackCooldown;
            if (canSee && distanceSq <= rangeSq && this.attackCooldown <= 0) {
                if (closeThreat) {
                    if (distanceSq <= 6.25) this.soldier.doHurtTarget(target);
                    this.attackCooldown = 12;
                } else if (this.soldier.hasFriendlyInLineOfFire(target)) {
                    this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
                } else if (MedievalSoldierRangedFirePolicy.mayBeginShot(this.soldier, this.visibleTicks)) {
                    this.beginPreparation();
                }
            }
            return;
        }
        // A close threat makes the unit try its close-combat weapon; when the switch succeeds,
        // movement and any shot stop for this tick.
        if (closeThreat && this.soldier.switchRangedUnitToCloseCombatWeapon()) {
            this.soldier.setSprinting(false);
            this.soldier.adaptiveNavigation().stop();
            this.cancelPreparation();
            return;
        }
        boolean holdFormationPosition = MedievalSoldierFormationCombatPolicy.shouldHoldRangedPosition(this.soldier);
        // In formation the soldier returns to its tactical anchor only when the policy says it has
        // drifted, and starts a shot only once it has settled.
        if (holdFormationPosition) {
            Vec3 anchor = MedievalSoldierFormationCombatPolicy.tacticalAnchor(this.soldier);
            this.soldier.setSprinting(false);
            if (anchor != null && MedievalSoldierFormationCombatPolicy.rangedNeedsReturn(this.soldier)) {
                this.soldier.adaptiveNavigation().tickToPoint(anchor, this.speed);
            } else {
                this.soldier.adaptiveNavigation().stop();
            }
            if (this.attackCooldown > 0) --this.attackCooldown;
            if (canSee && distanceSq <= rangeSq && this.attackCooldown <= 0) {
                if (closeThreat) {
                    this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
                    if (distanceSq <= 6.25) {
                        this.soldier.doHurtTarget(target);
                    }
                    this.attackCooldown = 12;
                } else if (this.soldier.hasFriendlyInLineOfFire(target)) {
                    this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
                } else if (MedievalSoldierFormationCombatPolicy.rangedIsSettled(this.soldier)
                        && MedievalSoldierRangedFirePolicy.mayBeginShot(this.soldier, this.visibleTicks)) {
                    this.beginPreparation();
                }
            }
            return;
        }
        // Out of range, the soldier follows the target if the path policy allows; otherwise it
        // stops and drops a non-commanded target with no delay argument.
        if (distanceSq > rangeSq) {
            this.soldier.setSprinting(false);
            if (!MedievalSoldierCombatPathPolicy.mayPursue(this.soldier, target)) {
                this.soldier.adaptiveNavigation().stop();
                if (!this.soldier.isCommandedCombatTarget(target)) {
                    this.soldier.abandonAutomaticCombatTarget(0);
                }
                return;
            }
            this.soldier.adaptiveNavigation().tickToEntity(target, this.speed);
        } else if (closeThreat) {
            // Retreat speed is at least 1.35, or 1.2 times speed when higher: speed 1.0 gives 1.35
            // and speed 1.5 gives 1.8.
            if (!this.soldier.retreatForRangedCombat(target, Math.max(1.35, this.speed * 1.2), minimumRange + 1.5)) {
                this.soldier.setSprinting(false);
                this.soldier.adaptiveNavigation().stop();
            }
        } else if (this.unseenTicks > 5) {
            this.soldier.setSprinting(false);
            if (this.unseenTicks <= 35
                    && this.lastSeenTargetPos != null
                    && this.soldier.position().distanceToSqr(this.lastSeenTargetPos) > 4.0) {
                this.soldier.adaptiveNavigation().tickToPoint(this.lastSeenTargetPos, this.speed);
            } else {
                this.soldier.sidestepForClearShot(target, this.speed);
            }
        } else {
            this.soldier.setSprinting(false);
            this.soldier.adaptiveNavigation().stop();
        }
        // The cooldown is checked only after this tick's movement has been chosen.
        if (this.attackCooldown > 0) --this.attackCooldown;
        if (canSee && distanceSq <= rangeSq && this.attackCooldown <= 0) {
            if (closeThreat) {
                // Retreat is attempted again at fire time. A successful escape allows a new try
                // after 4 ticks, a height advantage allows shooting anyway, and otherwise the
                // soldier hits only within 2.5 blocks and waits 12 ticks.
                boolean escaped = this.soldier.retreatForRangedCombat(
                        target,
                        Math.max(1.35, this.speed * 1.2),
                        minimumRange + 1.5
                );
                if (escaped) {
                    this.attackCooldown = 4;
                } else if (this.soldier.canShootCloseTargetFromHeight(target)) {
                    this.beginPreparation();
                } else {
                    this.soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
                    if (this.soldier.distanceToSqr(target) <= 6.25) {
                        this.soldier.doHurtTarget(target);
                    }
                    this.attackCooldown = 12;
                }
            } else if (this.soldier.hasFriendlyInLineOfFire(target)) {
                // A friendly in the line makes the free soldier sidestep and wait the policy's
                // retry delay instead of firing.
                this.soldier.sidestepForClearShot(target, this.speed);
                this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
            } else if (MedievalSoldierRangedFirePolicy.mayBeginShot(this.soldier, this.visibleTicks)) {
                this.beginPreparation();
            }
        }
    }

    /**
     * A guard that is off its post or on a ladder route drops any shot and lane and walks back to
     * the hold position before doing anything else.
     */
    private void tickFixedCastleGuard(LivingEntity target, double distanceSq, double rangeSq, boolean canSee) {
        Vec3 anchor = this.soldier.goalHoldPosition();
        this.soldier.setSprinting(false);
        if (!CastleGuardRangedPolicy.withinPost(this.soldier.position(), anchor)
                || this.soldier.adaptiveNavigation().isLadderRouteActive()) {
            if (this.preparingShot) {
                this.cancelPreparation();
            }
            this.castleLane = null;
            this.castleLaneTarget = null;
            this.soldier.adaptiveNavigation().tickToPoint(anchor, this.speed);
            return;
        }
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
        }
        // Out of range, a fixed guard only stands at its post; it never pursues.
        if (distanceSq > rangeSq) {
            if (this.preparingShot) {
                this.cancelPreparation();
            }
            this.castleLane = null;
            this.castleLaneTarget = null;
            this.soldier.adaptiveNavigation().stop();
            return;
        }
        // A clear shot needs line of sight, a clear line from the current position and no friendly
        // in the way.
        boolean clear = canSee
                && this.soldier.rangedHasClearLineFrom(this.soldier.position(), target)
                && !this.soldier.hasFriendlyInLineOfFire(target);
        // Melee replaces shooting only when the target is a close threat and the castle policy
        // permits it; the guard stops and either switches weapon or hits within 2.5 blocks once
        // the cooldown allows.
        if (this.soldier.isTrueCloseRangedThreat(target, this.minimumRange()) && CastleGuardRangedPolicy.allowsMelee(this.soldier, target)) {
            if (this.preparingShot) {
                this.cancelPreparation();
            }
            this.castleLane = null;
            this.castleLaneTarget = null;
            this.soldier.adaptiveNavigation().stop();
            if (CastleGuardRangedPolicy.allowsMelee(this.soldier, target)) {
                if (this.soldier.switchRangedUnitToCloseCombatWeapon()) {
                    return;
                }
                if (distanceSq <= 6.25 && this.attackCooldown <= 0) {
                    this.soldier.doHurtTarget(target);
                    this.attackCooldown = 12;
                }
            }
            return;
        }
        // A guard keeps preparing only while the line stays clear; losing it cancels the shot and
        // waits 8 ticks.
        if (this.preparingShot) {
            this.soldier.adaptiveNavigation().stop();
            if (!clear) {
                this.cancelPreparation();
                this.attackCooldown = 8;
                return;
            }
            this.tickPreparation(target);
            return;
        }
        // With a clear line the guard forgets its lane and stands still, starting a shot when the
        // cooldown and fire policy allow.
        if (clear) {
            this.castleLane = null;
            this.castleLaneTarget = null;
            this.soldier.adaptiveNavigation().stop();
            if (this.attackCooldown <= 0
                    && MedievalSoldierRangedFirePolicy.mayBeginShot(this.soldier, this.visibleTicks)) {
                this.beginPreparation();
            }
            return;
        }
        // The current lane is followed while it is for the same target, the path is still running
        // and the guard is more than 0.6 blocks from the lane point (0.36 = 0.6 squared).
        if (this.castleLane != null
                && target.getUUID().equals(this.castleLaneTarget)
                && !this.soldier.getNavigation().isDone()
                && this.soldier.position().distanceToSqr(this.castleLane) > 0.36) {
            return;
        }
        this.soldier.adaptiveNavigation().stop();
        // Otherwise a new lane is requested; a null lane also clears castleLaneTarget, so the next
        // blocked tick asks again.
        this
                .castleLane = CastleGuardRangedPolicy.beginLocalLane(
                this.soldier,
                target,
                anchor,
                this.maxRange,
                this.speed
        );
        this.castleLaneTarget = this.castleLane == null ? null : target.getUUID();
    }

    /**
     * Marks a shot as started and sets its visual for the sum of its stage lengths. For example, a
     * morale delay of 6 makes preparationTicks start at -6, so a crossbow reaches its load mark
     * after 6 + loadTicks ticks.
     */
    private void beginPreparation() {
        this.preparingShot = true;
        this.preparationTicks = -NpcMoraleBehaviorPolicy.rangedPreparationDelayTicks(
                this.soldier.getMorale(),
                this.soldier.hasNearbyMoraleLeader()
        );
        this.aimTicks = 0;
        this.crossbowShot = this.soldier.getMainHandItem().getItem() instanceof CrossbowItem;
        // The crossbow begins in the LOAD visual and starts using the item only when loading
        // completes; the bow starts using the item at once.
        if (this.crossbowShot) {
            this.soldier.beginRangedVisual(
                    NpcRangedVisualState.LOAD,
                    MedievalSoldierRangedFirePolicy.crossbowLoadTicks(false)
                            + MedievalSoldierRangedFirePolicy.crossbowChargeTicks(false)
                            + MedievalSoldierRangedFirePolicy.crossbowAimTicks(false)
                            + MedievalSoldierRangedFirePolicy.releaseHoldTicks(true, false)
            );
        } else {
            this.soldier.beginRangedVisual(
                    NpcRangedVisualState.PREPARE,
                    MedievalSoldierRangedFirePolicy.bowDrawTicks(false)
                            + MedievalSoldierRangedFirePolicy.releaseHoldTicks(false, false)
            );
            this.soldier.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }

    private void tickPreparation(LivingEntity target) {
        // The counter starts below zero by the morale delay and counts up toward the load or draw
        // thresholds.
        ++this.preparationTicks;
        if (this.crossbowShot) {
            int loadTicks = MedievalSoldierRangedFirePolicy.crossbowLoadTicks(false);
            int chargeDone = loadTicks + MedievalSoldierRangedFirePolicy.crossbowChargeTicks(false);
            // The equality check fires once per shot, switching to the PREPARE visual and starting
            // item use just as loading ends.
            if (this.preparationTicks == loadTicks) {
                this.soldier.markCrossbowBoltInsertedForVisual();
                this.soldier.setRangedVisualState(NpcRangedVisualState.PREPARE);
                this.soldier.startUsingItem(InteractionHand.MAIN_HAND);
            }
            if (this.preparationTicks < chargeDone) {
                return;
            }
            // When charging ends, item use is released before the aim stage starts.
            if (this.soldier.isUsingItem()) {
                this.soldier.releaseUsingItem();
            }
            if (this.aimTicks == 0) {
                this.soldier.setRangedVisualState(NpcRangedVisualState.AIM);
            }
            ++this.aimTicks;
            if (this.aimTicks < MedievalSoldierRangedFirePolicy.crossbowAimTicks(false)) {
                return;
            }
            // A last friendly check before release cancels the shot; only soldiers that are
            // neither fixed guards nor holding formation sidestep.
            if (this.soldier.hasFriendlyInLineOfFire(target)) {
                this.cancelPreparation();
                if (!CastleGuardRangedPolicy.isFixed(this.soldier)
                        && !MedievalSoldierFormationCombatPolicy.shouldHoldRangedPosition(this.soldier)) {
                    this.soldier.sidestepForClearShot(target, this.speed);
                }
                this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
                return;
            }
            this.soldier.holdRangedReleaseVisual(true);
            this.soldier.fireStandardArrowAt(target);
            this.soldier.markCrossbowUnloadedAfterShot();
            // The crossbow cooldown comes from the fire policy's post-shot value, adjusted for
            // leadership.
            this.finishShot(
                    this.soldier.applyLeadershipRangedCooldown(MedievalSoldierRangedFirePolicy.postShotCooldown(true, false)),
                    true
            );
            return;
        }
        if (this.preparationTicks < MedievalSoldierRangedFirePolicy.bowDrawTicks(false)) {
            return;
        }
        // Item use ends before the friendly check, so the draw stops whether or not the arrow is
        // fired.
        this.soldier.stopRangedWeaponUse();
        if (this.soldier.hasFriendlyInLineOfFire(target)) {
            this.cancelPreparation();
            if (!CastleGuardRangedPolicy.isFixed(this.soldier)
                    && !MedievalSoldierFormationCombatPolicy.shouldHoldRangedPosition(this.soldier)) {
                this.soldier.sidestepForClearShot(target, this.speed);
            }
            this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
            return;
        }
        this.soldier.holdRangedReleaseVisual(false);
        this.soldier.fireStandardArrowAt(target);
        this.soldier.markCrossbowUnloadedAfterShot();
        double distance = Math.sqrt(this.soldier.distanceToSqr(target));
        // Distance over maxRange is clamped to 0..1, scaled to 10..20 and rounded up. With
        // maxRange 16, a target at 8 blocks gives 15 ticks, and one at 20 blocks clamps to 20.
        int rangedCooldown = Mth.ceil(Mth.clamp((float)(distance / (double)this.maxRange), 0.0f, 1.0f) * 10.0f + 10.0f);
        this.finishShot(this.soldier.applyLevelRangedCooldown(rangedCooldown), false);
    }

    /**
     * Unlike cancelPreparation, the ranged visual is left in place so the release pose can finish
     * playing.
     */
    private void finishShot(int cooldown, boolean crossbow) {
        this.soldier.stopRangedWeaponUse();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
        this.attackCooldown = cooldown;
    }

    private void cancelPreparation() {
        this.soldier.stopRangedWeaponUse();
        this.soldier.clearRangedVisual();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
    }

    /**
     * The visual is cleared only if a shot was still being prepared, so a completed release is not
     * cut short when the goal stops.
     */
    private void stopWithoutCancellingCompletedRelease() {
        this.soldier.stopRangedWeaponUse();
        if (this.preparingShot) this.soldier.clearRangedVisual();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
    }

    private void debugPatrolStartGate(LivingEntity target) {
        long now = this.soldier.level().getGameTime();
        if (now < this.nextPatrolDebugTick) {
            return;
        }
        this.nextPatrolDebugTick = now + 20L;
        // Logs every term that canUse checks, so a patrol soldier that refuses to shoot shows
        // which gate failed.
        BrireRioCore.LOGGER.info(
                "[RANGED-PATROL] npc={} role={} target={} alive={} stance={} rangedWeapon={} holdFire={} shieldMode={} usingShield={} leash={} machineOwns={} mounted={} followOwnsMove={} distance={}",
                this.soldier.getId(),
                this.soldier.getNpcRole(),
                target.getId(),
                target.isAlive(),
                this.soldier.getCombatStance(),
                this.soldier.isHoldingRangedWeapon(),
                this.soldier.isHoldFire(),
                this.soldier.getShieldMode(),
                this.soldier.isUsingShield(),
                this.soldier.isWithinPatrolCombatLeash(target),
                this.soldier.machineAssignmentOwnsPersonalCombat(),
                this.soldier.isActivelyMountedRole(),
                MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(this.soldier, target),
                String.format(Locale.ROOT, "%.2f", Math.sqrt(this.soldier.distanceToSqr(target)))
        );
    }

    @Override
    public void stop() {
        LivingEntity debugTarget = this.soldier.getTarget();
        if (DevDiagnostics.npc()) {
            this.soldier.npcDebug().event(
                    "RANGED_STOP",
                    debugTarget == null ? null : debugTarget.blockPosition(),
                    "target=" + (debugTarget == null ? "none" : debugTarget.getId())
            );
        }
        this.soldier.setSprinting(false);
        this.soldier.adaptiveNavigation().stop();
        this.stopWithoutCancellingCompletedRelease();
        this.unseenTicks = 0;
        this.visibleTicks = 0;
        this.lastSeenTargetPos = null;
        this.castleLane = null;
        this.castleLaneTarget = null;
        // Clears the engagement's repositioning state so the next engagement starts without it.
        this.soldier.goalCombatMovementState().clearRepositioning();
    }
}
