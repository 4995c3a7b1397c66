/*
 * Coordinates how one soldier gets onto and off a ladder column, in three phases kept in this
 * object's fields: an approach lock toward a rung, a queue at the ladder mouth that competes for
 * the shared CLIMB reservation, and a commitment during which ladder traversal owns movement.
 * tickQueue moves a soldier from the queue to commit, either when the soldier touches the column
 * or once approachEntryLip reports the soldier is at the lip. While committed, tickProgress
 * watches for vertical stalls and maintainEntryReservation holds or releases the bottom-mouth
 * claim. Topology supplies column bottoms, lips and queue points, and debug output is built only
 * when debug is enabled.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierLadderTraversalController {
    enum Direction { UP, DOWN }

    private final MedievalSoldierEntity soldier;
    private final MedievalSoldierLadderTopology topology;
    private final MedievalSoldierLadderDebug debug;

    /**
     * Queue state: the rung being waited on, its direction, consecutive ticks the claim has been
     * held without committing, and the remaining ticks of a forced yield after a claim timeout.
     */
    private BlockPos queueColumn;
    private Direction queueDirection;
    private int queueClaimTicks;
    private int queueYieldTicks;
    /**
     * enteringColumn is set by commit and only cleared by isEnteringColumn, clearCommitment or
     * reset, so it marks the short stretch between committing and actually reaching the column.
     */
    private boolean committed;
    private boolean enteringColumn;
    private BlockPos committedColumn;
    private BlockPos committedEntryRung;
    private Direction committedDirection;
    /**
     * The approach lock is dropped by clearApproach, which commit also calls.
     */
    private BlockPos approachRung;
    private Direction approachDirection;
    /**
     * The planned exit is not touched by clearApproach, so an exit planned during the approach
     * carries over into the commitment until clearCommitment or reset.
     */
    private BlockPos plannedExitRung;
    private BlockPos plannedExitFeet;
    private BlockPos approachTarget;
    /**
     * NaN means no baseline height yet, so the next tickProgress call records the current Y
     * instead of counting a stalled tick.
     */
    private double lastY = Double.NaN;
    private int noProgressTicks;

    MedievalSoldierLadderTraversalController(MedievalSoldierEntity soldier,
                                             MedievalSoldierLadderTopology topology,
                                             MedievalSoldierLadderDebug debug) {
        this.soldier = soldier;
        this.topology = topology;
        this.debug = debug;
    }

    /**
     * Drops queue, approach, commitment and progress in one step and clears the debug state,
     * without emitting the COMMIT_CLEAR event that clearCommitment logs.
     */
    void reset() {
        queueColumn = null;
        queueDirection = null;
        queueClaimTicks = 0;
        queueYieldTicks = 0;
        committed = false;
        enteringColumn = false;
        committedColumn = null;
        committedEntryRung = null;
        committedDirection = null;
        plannedExitRung = null;
        plannedExitFeet = null;
        clearApproach();
        noProgressTicks = 0;
        lastY = Double.NaN;
        debug.clearState();
    }

    boolean hasApproach() {
        return approachRung != null && approachDirection != null;
    }

    @Nullable
    BlockPos approachRung() {
        return approachRung;
    }

    void beginApproach(BlockPos rung, @Nullable BlockPos exitRung, @Nullable BlockPos exitFeet,
                       Direction direction, double targetX, double targetY, double targetZ) {
        // Positions are stored as immutable copies so a mutable position the caller reuses cannot
        // shift the lock afterwards; the target is reduced to the block containing it.
        this.approachRung = rung.immutable();
        this.plannedExitRung = exitRung == null ? null : exitRung.immutable();
        this.plannedExitFeet = exitFeet == null ? null : exitFeet.immutable();
        this.approachDirection = direction;
        this.approachTarget = BlockPos.containing(targetX, targetY, targetZ);
        if (debug.enabled()) {
            debug.event("ENTRY_APPROACH_LOCK", topology.climbColumnBottom(rung), approachRung,
                "direction=" + direction + " exitRung=" + plannedExitRung
                    + " exitFeet=" + plannedExitFeet + " target=" + approachTarget);
        }
    }

    /**
     * The lock holds only while the rung is still climbable and the target lies more than 0.75
     * blocks away in the locked direction, e.g. locked UP with the soldier at y=64 needs targetY
     * above 64.75.
     */
    boolean approachStillValid(double targetX, double targetY, double targetZ) {
        if (!hasApproach() || approachRung == null) return false;
        if (!soldier.level().getBlockState(approachRung).is(BlockTags.CLIMBABLE)) return false;
        return approachDirection == Direction.UP
            ? targetY > soldier.getY() + 0.75
            : targetY < soldier.getY() - 0.75;
    }

    void clearApproach() {
        approachRung = null;
        approachDirection = null;
        approachTarget = null;
    }

    boolean isCommitted() { return committed; }

    /**
     * One-way latch: it turns false once the soldier touches the column and is within 0.58 blocks
     * horizontally (horizontalSq at most about 0.336), and nothing but commit sets it back to
     * true.
     */
    boolean isEnteringColumn(double horizontalSq, boolean touching) {
        if (enteringColumn && touching && horizontalSq <= 0.58 * 0.58) {
            enteringColumn = false;
        }
        return enteringColumn;
    }

    @Nullable BlockPos committedColumn() { return committedColumn; }
    @Nullable BlockPos committedEntryRung() { return committedEntryRung; }
    @Nullable BlockPos plannedExitRung() { return plannedExitRung; }
    @Nullable BlockPos plannedExitFeet() { return plannedExitFeet; }
    void setPlannedExit(BlockPos rung, BlockPos feet) {
        this.plannedExitRung = rung.immutable();
        this.plannedExitFeet = feet.immutable();
    }
    @Nullable Direction committedDirection() { return committedDirection; }
    boolean isAscending() { return isCommitted(Direction.UP); }
    boolean isDescending() { return isCommitted(Direction.DOWN); }

    /**
     * A dead band of 0.05 blocks avoids flipping direction on tiny height differences; inside it
     * the committed direction is kept, or UP if none, e.g. target 64.03 with the soldier at 64.0
     * keeps the current direction.
     */
    Direction directionTowardTarget(double targetY) {
        double deltaY = targetY - soldier.getY();
        if (deltaY < -0.05) return Direction.DOWN;
        if (deltaY > 0.05) return Direction.UP;
        return committedDirection != null ? committedDirection : Direction.UP;
    }

    private boolean isCommitted(Direction direction) {
        return committed && committedDirection == direction;
    }

    boolean needsDescentEntryAssist(BlockPos topRung) {
        // Example: with the top rung at y=70, a descending soldier still above 70.55 has not yet
        // dropped onto the ladder.
        return isDescending() && soldier.getY() > topRung.getY() + 0.55;
    }

    @Nullable BlockPos queueColumn() { return queueColumn; }
    void queue(BlockPos rung) { queue(rung, Direction.UP); }

    void queue(BlockPos rung, Direction direction) {
        BlockPos queueRung = rung.immutable();
        // Re-queuing the same rung and direction returns early, so calling this every tick does
        // not keep resetting the claim and yield counters.
        if (queueRung.equals(queueColumn) && direction == queueDirection) return;
        queueColumn = queueRung;
        queueDirection = direction;
        queueClaimTicks = 0;
        queueYieldTicks = 0;
        if (debug.enabled()) {
            debug.event("QUEUE_ENTER", topology.climbColumnBottom(rung), queueRung,
                "direction=" + direction + " waiting for ladder mouth");
        }
    }

    void clearQueue() {
        queueColumn = null;
        queueDirection = null;
        queueClaimTicks = 0;
        queueYieldTicks = 0;
    }

    /**
     * Returns false only when topology reports the soldier already at the lip, which tickQueue
     * takes as the signal to commit. Farther than 1.75 blocks, or while a path is still running,
     * it pathfinds to the lip centre at up to 0.92 speed; when close and the path is idle it stops
     * pathing and steers straight at the lip through move control at up to 0.82.
     */
    boolean approachEntryLip(MedievalSoldierNavigation route, BlockPos lip, BlockPos rung,
                             double speed, Direction direction) {
        double ldx = lip.getX() + 0.5 - soldier.getX();
        double ldz = lip.getZ() + 0.5 - soldier.getZ();
        double lipDistSq = ldx * ldx + ldz * ldz;
        if (topology.isAtEntryLip(lip)) return false;
        if (!route.isIdle() || lipDistSq > 1.75 * 1.75) {
            route.moveTo(lip.getX() + 0.5, lip.getY(), lip.getZ() + 0.5, Math.min(speed, 0.92));
            return true;
        }
        route.stop();
        soldier.getMoveControl().setWantedPosition(lip.getX() + 0.5, lip.getY(), lip.getZ() + 0.5,
            Math.min(speed, 0.82));
        if (debug.enabled()) {
            debug.state("ENTRY_HANDOFF", topology.climbColumnBottom(rung), lip,
                "rung=" + rung + " direction=" + direction);
        }
        return true;
    }

    void commit(BlockPos rung, Direction direction) {
        // The approach lock is cleared but the planned exit is kept, and the stored column is
        // normalised to the bottom of the climb column.
        clearApproach();
        committed = true;
        enteringColumn = true;
        committedColumn = topology.climbColumnBottom(rung).immutable();
        committedEntryRung = rung.immutable();
        committedDirection = direction;
        if (debug.enabled()) {
            debug.event("COMMIT", committedColumn, committedEntryRung,
                "ladder traversal owns movement direction=" + direction);
        }
        clearQueue();
    }

    void clearCommitment() {
        committed = false;
        enteringColumn = false;
        // The old column is captured so the clear event can still name it after the fields are
        // nulled.
        BlockPos old = committedColumn;
        committedColumn = null;
        committedEntryRung = null;
        committedDirection = null;
        plannedExitRung = null;
        plannedExitFeet = null;
        clearApproach();
        if (debug.enabled()) {
            debug.event("COMMIT_CLEAR", old, null, "leaving ladder traversal");
        }
        resetProgress();
    }

    void resetProgress() {
        noProgressTicks = 0;
        lastY = Double.NaN;
    }

    /**
     * Any vertical move larger than 0.075 blocks since the baseline resets the counter and moves
     * the baseline. After 30 ticks without one, a stall event is logged and the baseline is reset,
     * so the counter starts over and no state besides progress changes.
     */
    void tickProgress() {
        if (Double.isNaN(lastY) || Math.abs(soldier.getY() - lastY) > 0.075) {
            lastY = soldier.getY();
            noProgressTicks = 0;
        } else if (++noProgressTicks >= 30) {
            if (debug.enabled()) {
                debug.event("CLIMB_STALLED", committedColumn, soldier.blockPosition(),
                    "no vertical progress for 30 ticks");
            }
            noProgressTicks = 0;
            lastY = soldier.getY();
        }
        if (committed && debug.enabled()) {
            debug.snapshot(committedColumn, soldier.blockPosition(),
                "committed=true y=" + String.format(Locale.ROOT, "%.2f", soldier.getY()));
        }
    }

    void maintainEntryReservation(double targetY) {
        // Returning early when the soldier is not on a climbable block means the claim is neither
        // renewed nor released in that tick.
        if (!committed || committedColumn == null || !soldier.isOnClimbableSurface()) return;
        // Example: with the column bottom at y=64 an ascending soldier renews the 14-tick claim
        // each tick until reaching y=66.75; descending, or once clear, the claim is released.
        boolean clearOfBottomMouth = soldier.getY() >= committedColumn.getY() + 2.75;
        if (isAscending() && !clearOfBottomMouth) {
            MedievalSoldierCrowdCoordinator.tryReserve(soldier.level().dimension(), committedColumn,
                MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), soldier.level().getGameTime(), 14);
        } else {
            MedievalSoldierCrowdCoordinator.releaseOwned(soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB);
        }
    }

    /**
     * Columns more than 2.25 blocks above or below the soldier are rejected outright; otherwise
     * four blocks at the column's x/z, from one below the feet block to two above, are tested
     * against the body inflated by 0.18 horizontally and 0.08 vertically.
     */
    boolean isTouchingColumn(BlockPos column) {
        if (column == null || Math.abs(soldier.getY() - column.getY()) > 2.25) return false;
        AABB body = soldier.getBoundingBox().inflate(0.18, 0.08, 0.18);
        for (int dy = -1; dy <= 2; dy++) {
            BlockPos pos = new BlockPos(column.getX(), soldier.getBlockY() + dy, column.getZ());
            if (soldier.level().getBlockState(pos).is(BlockTags.CLIMBABLE)
                && body.intersects(new AABB(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a 3x4x3 box around the feet block, from one layer below to two above, with a body
     * inflated by 0.24/0.12, and keeps the climbable block whose centre is horizontally nearest.
     * Because the comparison is strict, ties keep the first block found, and null means nothing
     * was touched.
     */
    @Nullable
    BlockPos nearestTouchingClimbable() {
        BlockPos base = soldier.blockPosition();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        AABB body = soldier.getBoundingBox().inflate(0.24, 0.12, 0.24);
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (!soldier.level().getBlockState(pos).is(BlockTags.CLIMBABLE)
                        || !body.intersects(new AABB(pos))) {
                        continue;
                    }
                    double px = pos.getX() + 0.5 - soldier.getX();
                    double pz = pos.getZ() + 0.5 - soldier.getZ();
                    double sq = px * px + pz * pz;
                    if (sq < bestSq) {
                        bestSq = sq;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns true while the queue keeps control of movement this tick, and false when there is no
     * queue, the queue became invalid, a downward claim was acquired, or the soldier committed.
     */
    boolean tickQueue(MedievalSoldierNavigation route, double speed) {
        if (queueColumn == null) return false;
        BlockPos queued = queueColumn;
        // A missing direction is treated as UP.
        Direction direction = queueDirection == null ? Direction.UP : queueDirection;
        // An unloaded chunk, a block more than 2.25 blocks above or below, or a block that is no
        // longer climbable ends the queue; any CLIMB claim the soldier holds is released and the
        // approach lock is dropped.
        if (!soldier.level().hasChunkAt(queued) || Math.abs(soldier.getY() - queued.getY()) > 2.25
            || !soldier.level().getBlockState(queued).is(BlockTags.CLIMBABLE)) {
            if (debug.enabled()) {
                debug.event("QUEUE_INVALID", queued, null, "queued ladder block no longer climbable");
            }
            MedievalSoldierCrowdCoordinator.releaseOwned(soldier.getUUID(),
                MedievalSoldierCrowdCoordinator.Lane.CLIMB);
            clearQueue();
            clearApproach();
            return false;
        }
        // During a yield the soldier waits at the queue point and makes no attempt to reserve.
        if (queueYieldTicks > 0) {
            queueYieldTicks--;
            moveToQueuePoint(route, queued, direction, speed, 0.82);
            return true;
        }
        long now = soldier.level().getGameTime();
        // Losing to another holder or failing to reserve resets queueClaimTicks, so the 40-tick
        // timeout counts only consecutive ticks of holding the claim.
        boolean reserved = MedievalSoldierCrowdCoordinator.isReservedByOther(soldier.level().dimension(), queued,
            MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), now);
        if (reserved || !MedievalSoldierCrowdCoordinator.tryReserve(soldier.level().dimension(), queued,
            MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), now, 18)) {
            queueClaimTicks = 0;
            moveToQueuePoint(route, queued, direction, speed, 0.85);
            return true;
        }
        // For a descent, acquiring the top-mouth claim ends the queue and leaves that reservation
        // in place; no commit happens here.
        if (direction == Direction.DOWN) {
            if (debug.enabled()) {
                debug.event("QUEUE_ADVANCE", topology.climbColumnBottom(queued), queued,
                    "direction=DOWN top mouth acquired");
            }
            clearQueue();
            return false;
        }
        BlockPos bottom = queued;
        if (isTouchingColumn(queued)) {
            commit(bottom, Direction.UP);
            return false;
        }
        // After more than 40 held ticks without committing, the claim is released and the soldier
        // yields for 18 plus its entity id mod 12 ticks, i.e. 18 to 29, e.g. id 25 gives 19.
        // floorMod keeps the spread non-negative.
        if (++queueClaimTicks > 40) {
            MedievalSoldierCrowdCoordinator.releaseOwned(soldier.getUUID(),
                MedievalSoldierCrowdCoordinator.Lane.CLIMB);
            queueClaimTicks = 0;
            queueYieldTicks = 18 + Math.floorMod(soldier.getId(), 12);
            if (debug.enabled()) {
                debug.event("QUEUE_YIELD", queued,
                    topology.findClimbQueuePoint(queued) == null ? null
                        : BlockPos.containing(topology.findClimbQueuePoint(queued)),
                    "entry claim timed out");
            }
            moveToQueuePoint(route, queued, direction, speed, 0.80);
            return true;
        }
        // A ground approach is preferred; the fallback lip is chosen relative to the soldier's
        // x/z, and with neither available the soldier stands still but keeps the queue.
        BlockPos lip = topology.findClimbGroundApproach(bottom);
        if (lip == null) lip = topology.findClimbEntryLip(bottom, soldier.getX(), soldier.getZ());
        if (lip == null) {
            route.stop();
            return true;
        }
        if (!approachEntryLip(route, lip, bottom, speed, Direction.UP)) {
            route.stop();
            commit(bottom, Direction.UP);
            return false;
        }
        return true;
    }

    /**
     * Descents wait at the top queue point and ascents at the bottom one; within 0.85 blocks (full
     * 3D distance), or when there is no point, the path is stopped instead of moved, and speed is
     * capped by the caller's value.
     */
    private void moveToQueuePoint(MedievalSoldierNavigation route, BlockPos column,
                                  Direction direction, double speed, double cap) {
        Vec3 point = direction == Direction.DOWN
            ? topology.findClimbTopQueuePoint(column)
            : topology.findClimbQueuePoint(column);
        if (point == null || soldier.distanceToSqr(point) <= 0.85 * 0.85) {
            route.stop();
            return;
        }
        route.moveTo(point.x, point.y, point.z, Math.min(speed, cap));
    }
}
