/*
 * Drives a soldier with a ranged weapon to shoot at points near a strategic area while it has no
 * target, as a small tick-driven state machine. tick counts down attackCooldown, then picks an aim
 * point, checks the lane for friendlies and calls beginPreparation. While preparingShot is set,
 * tickPreparation runs either the bow draw or the crossbow load, charge and aim phases before
 * firing. finishShot and cancelPreparation both reset the shared counters and aimPoint; finishShot
 * applies a post-shot cooldown, while cancelPreparation clears the visual.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.core.NpcShieldMode;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

final class StrategicAreaFireGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    /**
     * Ticks to wait before the next aim attempt; it also carries the retry delay after a blocked
     * lane or a cancelled shot.
     */
    private int attackCooldown;
    /**
     * Counts up from a negative morale delay during a shot, so phase thresholds are reached only
     * once that delay has elapsed.
     */
    private int preparationTicks;
    /**
     * Crossbow-only count of ticks spent in the aim phase after charging.
     */
    private int aimTicks;
    private boolean preparingShot;
    private boolean crossbowShot;
    /**
     * Point chosen for the current shot; null means no shot is in progress or it was dropped.
     */
    private Vec3 aimPoint;

    StrategicAreaFireGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        // Claiming MOVE and LOOK keeps other goals that need movement or head control from running
        // alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() {
        return this.soldier.isStrategicAreaFireActive() && !this.soldier.isHoldFire() && this.soldier.getTarget() == null
                && !this.soldier.isActivelyMountedRole() && this.soldier.getShieldMode() != NpcShieldMode.RAISED
                && !this.soldier.isUsingShield() && this.soldier.isHoldingRangedWeapon();
    }

    @Override public boolean canContinueToUse() {
        // Re-evaluates the full entry check each tick, so acquiring a target, raising a shield or
        // losing the ranged weapon ends the goal and triggers stop.
        return this.canUse();
    }

    @Override public void start() {
        // floorMod yields 0 to 3 even for negative ids, spreading out first shots; an entity with
        // id 10 waits 2 ticks.
        this.attackCooldown = Math.floorMod(this.soldier.getId(), 4);
        this.preparationTicks = 0;
        this.aimTicks = 0;
        this.preparingShot = false;
        this.crossbowShot = false;
        this.aimPoint = null;
        this.soldier.stopAdaptiveNavigation();
    }

    @Override public void stop() {
        this.soldier.stopRangedWeaponUse();
        // Only a shot in progress owns a visual, so an idle stop leaves the visual untouched.
        if (this.preparingShot) this.soldier.clearRangedVisual();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
        this.aimPoint = null;
    }

    @Override public void tick() {
        // Guards the tick before canContinueToUse notices the new target.
        if (this.soldier.getTarget() != null) return;
        this.soldier.setSprinting(false);
        this.soldier.stopAdaptiveNavigation();
        if (this.preparingShot) {
            this.tickPreparation();
            return;
        }
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
            return;
        }
        this.aimPoint = this.soldier.chooseStrategicAreaAimPoint();
        this.soldier.getLookControl().setLookAt(this.aimPoint.x, this.aimPoint.y, this.aimPoint.z, 30.0f, 30.0f);
        // A blocked lane waits the policy retry delay and discards the point, so the next attempt
        // picks a fresh one.
        if (this.soldier.hasFriendlyInLineOfFire(this.aimPoint)) {
            this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
            this.aimPoint = null;
            return;
        }
        this.beginPreparation();
    }

    private void beginPreparation() {
        this.preparingShot = true;
        // The delay is negated so that, for example, a delay of 5 starts the counter at -5 and the
        // draw or load threshold is reached 5 ticks later than with no delay.
        this.preparationTicks = -NpcMoraleBehaviorPolicy.rangedPreparationDelayTicks(this.soldier.getMorale(), this.soldier.hasNearbyMoraleLeader());
        this.aimTicks = 0;
        // Fixed here for the whole shot, so tickPreparation keeps following the same branch even
        // if the held item changes mid-shot.
        this.crossbowShot = this.soldier.getMainHandItem().getItem() instanceof CrossbowItem;
        if (this.crossbowShot) {
            // The visual's duration covers the load, charge and aim phases plus a release hold.
            this.soldier.beginRangedVisual(NpcRangedVisualState.LOAD,
                    MedievalSoldierRangedFirePolicy.crossbowLoadTicks(false)
                            + MedievalSoldierRangedFirePolicy.crossbowChargeTicks(false)
                            + MedievalSoldierRangedFirePolicy.crossbowAimTicks(false)
                            + MedievalSoldierRangedFirePolicy.releaseHoldTicks(true, false));
        } else {
            this.soldier.beginRangedVisual(NpcRangedVisualState.PREPARE,
                    MedievalSoldierRangedFirePolicy.bowDrawTicks(false)
                            + MedievalSoldierRangedFirePolicy.releaseHoldTicks(false, false));
        }
        // A bow is drawn from the start; a crossbow starts using the item only once loading is
        // done.
        if (!this.crossbowShot) this.soldier.startUsingItem(InteractionHand.MAIN_HAND);
    }

    private void tickPreparation() {
        // If the point is gone, the shot is cancelled and the next attempt comes after a short
        // fixed wait of 4 ticks.
        if (this.aimPoint == null) {
            this.cancelPreparation();
            this.attackCooldown = 4;
            return;
        }
        this.soldier.getLookControl().setLookAt(this.aimPoint.x, this.aimPoint.y, this.aimPoint.z, 30.0f, 30.0f);
        ++this.preparationTicks;
        if (this.crossbowShot) {
            int loadTicks = MedievalSoldierRangedFirePolicy.crossbowLoadTicks(false);
            int chargeDone = loadTicks + MedievalSoldierRangedFirePolicy.crossbowChargeTicks(false);
            // Exact equality triggers once because the counter rises by one per tick; with a
            // negative start it is reached only after the morale delay.
            if (this.preparationTicks == loadTicks) {
                this.soldier.markCrossbowBoltInsertedForVisual();
                this.soldier.setRangedVisualState(NpcRangedVisualState.PREPARE);
                this.soldier.startUsingItem(InteractionHand.MAIN_HAND);
            }
            // preparationTicks keeps rising after this point, but the aim phase is timed by
            // aimTicks alone.
            if (this.preparationTicks < chargeDone) return;
            if (this.soldier.isUsingItem()) this.soldier.releaseUsingItem();
            if (this.aimTicks == 0) {
                this.soldier.setRangedVisualState(NpcRangedVisualState.AIM);
            }
            ++this.aimTicks;
            if (this.aimTicks < MedievalSoldierRangedFirePolicy.crossbowAimTicks(false)) return;
            // The lane is checked again right before firing because allies may have moved into it
            // during preparation.
            if (this.soldier.hasFriendlyInLineOfFire(this.aimPoint)) {
                this.cancelPreparation();
                this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
                return;
            }
            this.soldier.holdRangedReleaseVisual(true);
            this.soldier.fireStandardArrowAtPoint(this.aimPoint);
            this.soldier.markCrossbowUnloadedAfterShot();
            // Crossbow cooldown comes from the fixed post-shot policy value rather than from
            // distance.
            this.finishShot(this.soldier.applyLevelRangedCooldown(MedievalSoldierRangedFirePolicy.postShotCooldown(true, false)));
            return;
        }
        if (this.preparationTicks < MedievalSoldierRangedFirePolicy.bowDrawTicks(false)) return;
        // A bow fires as soon as the draw threshold is reached, with no separate aim phase.
        this.soldier.stopRangedWeaponUse();
        if (this.soldier.hasFriendlyInLineOfFire(this.aimPoint)) {
            this.cancelPreparation();
            this.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(this.soldier);
            return;
        }
        this.soldier.holdRangedReleaseVisual(false);
        this.soldier.fireStandardArrowAtPoint(this.aimPoint);
        Vec3 center = this.soldier.getStrategicAreaFireCenter();
        // Without a centre, the distance defaults to 32.
        double distance = center == null ? 32.0 : Math.sqrt(this.soldier.distanceToSqr(center));
        // Cooldown scales from 10 to 20 ticks with distance, capped at 40 blocks: 20 blocks gives
        // 0.5*10+10 = 15, and the default of 32 gives 18.
        int rangedCooldown = Mth.ceil(Mth.clamp((float)(distance / 40.0), 0.0f, 1.0f) * 10.0f + 10.0f);
        this.finishShot(this.soldier.applyLevelRangedCooldown(rangedCooldown));
    }

    private void finishShot(int cooldown) {
        this.soldier.stopRangedWeaponUse();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
        this.aimPoint = null;
        // At least one tick passes even if the level adjustment returns zero or less.
        this.attackCooldown = Math.max(1, cooldown);
    }

    private void cancelPreparation() {
        this.soldier.stopRangedWeaponUse();
        // Unlike stop, this clears the visual unconditionally, because it is only reached from
        // tickPreparation mid-shot.
        this.soldier.clearRangedVisual();
        this.preparingShot = false;
        this.preparationTicks = 0;
        this.aimTicks = 0;
        this.aimPoint = null;
    }
}
