/*
 * Walks a soldier to the entity it was commanded to mount and boards it once close enough. The
 * goal needs a soldier that is not a general's bodyguard, not already riding, and holds a pending
 * mount command with a target. Each tick it validates the target, tries boarding within reach, and
 * otherwise moves closer while counting ticks without progress. Invalid targets, failed boarding
 * and long stalls all go to the soldier's retry-or-cancel handling.
 */
package com.brirerio.mod.npc.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

final class MountCommandGoal extends Goal {
    /**
     * 2.6 squared: boarding is tried within 2.6 blocks.
     */
    private static final double BOARD_DISTANCE_SQ = 6.760000000000001D;
    private final MedievalSoldierEntity soldier;
    private final double speed;
    private double lastDistanceSq = Double.MAX_VALUE;
    private int stalledTicks;

    MountCommandGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !soldier.isGeneralBodyguard()
                && !soldier.isPassenger()
                && soldier.hasPendingMountCommand()
                && soldier.pendingMountTarget() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecked every tick, so the goal ends once the soldier is riding or the pending command
        // is gone.
        return canUse();
    }

    @Override
    public void start() {
        Entity target = soldier.pendingMountTarget();
        lastDistanceSq = target == null
                ? Double.MAX_VALUE
                : soldier.distanceToSqr(target);
        stalledTicks = 0;
        soldier.adaptiveNavigation().reset();
    }

    @Override
    public void tick() {
        Entity target = soldier.pendingMountTarget();
        if (target == null
                || !MedievalSoldierRideablePolicy.isSupportedCandidate(
                        soldier, target)) {
            soldier.retryOrCancelMountCommand();
            return;
        }
        soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (soldier.distanceToSqr(target) <= BOARD_DISTANCE_SQ) {
            if (!soldier.tryBoardPendingMount(target)) {
                soldier.retryOrCancelMountCommand();
            }
            return;
        }
        double distance = soldier.distanceToSqr(target);
        // Progress counts only when the squared distance falls more than 0.20 below the best seen;
        // best 50.0 and now 49.9 counts as a stalled tick.
        if (distance + 0.20D < lastDistanceSq) {
            lastDistanceSq = distance;
            stalledTicks = 0;
        } else {
            stalledTicks++;
        }
        MedievalSoldierMovementPriorityPolicy.tickJumpAssist(soldier);
        // After 40 stalled ticks the command is retried or cancelled, and tracking resets so a
        // retry measures progress afresh.
        if (stalledTicks >= 40) {
            soldier.retryOrCancelMountCommand();
            stalledTicks = 0;
            lastDistanceSq = Double.MAX_VALUE;
            return;
        }
        soldier.adaptiveNavigation().tickToEntity(target, speed);
    }

    @Override
    public void stop() {
        soldier.adaptiveNavigation().stop();
    }
}
