/*
 * Finds ladder columns and the cells around them for soldier pathing: it scans a climbable column
 * up and down, then finds ground approaches, entry and descent lips, exit cells and waiting points
 * around it. Candidates are scored by squared horizontal distance plus a linear, weighted height
 * difference, and the lowest score wins. Walkability and body clearance come from the node
 * evaluator passed in at construction, and each instance reads its one soldier's level and
 * position fresh on every call. Exit choices skip cells that another soldier has reserved in the
 * crowd coordinator's CLIMB_EXIT lane, and cells blocked by mounted or unfriendly soldiers.
 * findTargetFloorRung chains access-rung selection with the exit search.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Ladder column topology helpers for soldier navigation. */
final class MedievalSoldierLadderTopology {
    /**
     * Caps each column scan at 32 steps, so on a taller stack the returned top or bottom is the
     * last cell reached, not the real end.
     */
    private static final int MAX_COLUMN_SCAN = 32;
    /**
     * Order is +x, -x, +z, -z; it decides ties under the strict less-than comparisons and which
     * direction a queue slot index maps to.
     */
    private static final int[][] CARDINAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final MedievalSoldierEntity soldier;
    private final MedievalSoldierPathNodeEvaluator nodeEvaluator;

    MedievalSoldierLadderTopology(MedievalSoldierEntity soldier,
                                  MedievalSoldierPathNodeEvaluator nodeEvaluator) {
        this.soldier = soldier;
        this.nodeEvaluator = nodeEvaluator;
    }

    /**
     * Only the blocks above are tested, never climbBlock itself, so a non-climbable start with
     * nothing climbable above comes back unchanged.
     */
    BlockPos climbColumnTop(BlockPos climbBlock) {
        BlockPos top = climbBlock;
        for (int i = 0; i < MAX_COLUMN_SCAN; i++) {
            BlockPos above = top.above();
            if (!soldier.level().getBlockState(above).is(BlockTags.CLIMBABLE)) {
                break;
            }
            top = above;
        }
        return top;
    }

    /**
     * Mirror of climbColumnTop going downward, with the same 32-step cap.
     */
    BlockPos climbColumnBottom(BlockPos climbBlock) {
        BlockPos bottom = climbBlock;
        for (int i = 0; i < MAX_COLUMN_SCAN; i++) {
            BlockPos below = bottom.below();
            if (!soldier.level().getBlockState(below).is(BlockTags.CLIMBABLE)) {
                break;
            }
            bottom = below;
        }
        return bottom;
    }

    /** Standing cells beside the rung with clear body space and solid support below. */
    List<BlockPos> findClimbGroundApproaches(BlockPos rung) {
        List<BlockPos> approaches = new ArrayList<>();
        for (int[] offset : CARDINAL) {
            // Tries the rung's own level first, then one below, then one above; this only sets
            // list order.
            for (int yOffset : new int[]{0, -1, 1}) {
                BlockPos candidate = new BlockPos(rung.getX() + offset[0],
                        rung.getY() + yOffset, rung.getZ() + offset[1]);
                // Any non-empty collision shape under the feet counts as support, so partial
                // blocks such as slabs qualify.
                if (nodeEvaluator.isBodyClear(soldier.level(), candidate)
                        && !soldier.level().getBlockState(candidate.below())
                        .getCollisionShape(soldier.level(), candidate.below()).isEmpty()) {
                    approaches.add(candidate.immutable());
                }
            }
        }
        return approaches;
    }

    /** Picks the ground approach closest to the soldier, with height difference weighted less. */
    @Nullable BlockPos findClimbGroundApproach(BlockPos rung) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos candidate : findClimbGroundApproaches(rung)) {
            double dx = candidate.getX() + 0.5 - soldier.getX();
            double dy = candidate.getY() - soldier.getY();
            double dz = candidate.getZ() + 0.5 - soldier.getZ();
            // Horizontal distance is squared but height is linear at 0.75 per block. For a soldier
            // at a cell centre, a cell one block over and two up scores 1 + 1.5 = 2.5 and beats a
            // level cell two blocks over, which scores 4.
            double score = dx * dx + dz * dz + Math.abs(dy) * 0.75;
            // Strict comparison keeps the earlier candidate on a tie.
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Null when no cell around the rung has body clearance and support.
        return best;
    }

    /** Picks a free waiting spot around the column top, spread by the soldier's UUID. */
    @Nullable Vec3 findClimbTopQueuePoint(BlockPos top) {
        // The UUID hash mod 12 gives each soldier a stable starting slot among 12 (four directions
        // at radii 2, 3 and 4), so soldiers spread around the top. Example: index 7 gives radius 2
        // + 7/4 = 3 and direction CARDINAL[3], three blocks toward -z.
        int start = Math.floorMod(soldier.getUUID().hashCode(), 12);
        Vec3 fallback = null;
        for (int step = 0; step < 12; step++) {
            int index = (start + step) % 12;
            int radius = 2 + index / 4;
            int[] dir = CARDINAL[index % 4];
            // Each slot tries one block above the top first, then level with it.
            for (int yOffset : new int[]{1, 0}) {
                BlockPos c = new BlockPos(top.getX() + dir[0] * radius,
                        top.getY() + yOffset, top.getZ() + dir[1] * radius);
                if (nodeEvaluator.isWalkableFeet(soldier.level(), c)) {
                    Vec3 point = Vec3.atBottomCenterOf(c);
                    // The first walkable slot is kept, so a fully crowded ring still returns a
                    // spot.
                    if (fallback == null) {
                        fallback = point;
                    }
                    // The cell is widened slightly so soldiers standing over its edges still count
                    // as occupying it.
                    AABB cell = new AABB(c).inflate(0.18, 0.1, 0.18);
                    if (soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, cell,
                            o -> o != soldier && o.isAlive()).isEmpty()) {
                        return point;
                    }
                }
            }
        }
        return fallback;
    }

    /** Finds a small entry lip without expanding the search outward from the ladder. */
    @Nullable BlockPos findClimbEntryLip(BlockPos accessRung, double targetX, double targetZ) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // The cell on top of the ladder's support block is scored first; it needs only body
        // clearance and no other soldier in it.
        BlockPos supportTop = findAttachedSupportTopExit(accessRung);
        if (supportTop != null && !isClimbExitOccupied(supportTop)) {
            double score = entryScore(supportTop, targetX, targetZ);
            if (score < bestScore) {
                bestScore = score;
                best = supportTop;
            }
        }
        // Heights are tried in the order 1, 0, 2, -1 relative to the rung; with strict less-than,
        // equal scores keep the earlier height.
        for (int yOffset : new int[]{1, 0, 2, -1}) {
            for (int[] offset : CARDINAL) {
                BlockPos candidate = new BlockPos(accessRung.getX() + offset[0],
                        accessRung.getY() + yOffset, accessRung.getZ() + offset[1]);
                // Occupied means any other live soldier, friendly or not, which is stricter than
                // isClimbExitBlocked.
                if (nodeEvaluator.isClimbExitFeet(soldier.level(), candidate, accessRung)
                        && !isClimbExitOccupied(candidate)) {
                    double score = entryScore(candidate, targetX, targetZ);
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    private double entryScore(BlockPos candidate, double targetX, double targetZ) {
        double sx = candidate.getX() + 0.5 - soldier.getX();
        double sy = candidate.getY() - soldier.getY();
        double sz = candidate.getZ() + 0.5 - soldier.getZ();
        double tx = candidate.getX() + 0.5 - targetX;
        double tz = candidate.getZ() + 0.5 - targetZ;
        // Distance to the soldier dominates and the target pulls only at 0.08 per squared block.
        // Example: a level lip one block from the soldier and ten from the target scores 1 + 100 *
        // 0.08 = 9.
        return sx * sx + sz * sz + Math.abs(sy) * 0.75 + (tx * tx + tz * tz) * 0.08;
    }

    boolean isAtEntryLip(BlockPos lip) {
        double dx = lip.getX() + 0.5 - soldier.getX();
        double dz = lip.getZ() + 0.5 - soldier.getZ();
        // 0.3364 is 0.58 squared, so the soldier must be within 0.58 blocks horizontally of the
        // lip centre and 0.85 vertically.
        return dx * dx + dz * dz <= 0.3364 && Math.abs(lip.getY() - soldier.getY()) <= 0.85;
    }

    /** Descent uses the same lip selection as entry. */
    @Nullable BlockPos findClimbDescentLip(BlockPos accessRung,
                                           double targetX, double targetZ) {
        return findClimbEntryLip(accessRung, targetX, targetZ);
    }

    /**
     * Returns the rung of the column nearest the requested height that has an entry lip.
     * The column top is returned directly when the requested height is at or above it
     * and the top has a lip; otherwise the top is the fallback.
     */
    BlockPos findClimbAccessRungNearY(BlockPos anyRung, double requestedY) {
        BlockPos bottom = climbColumnBottom(anyRung);
        BlockPos top = climbColumnTop(anyRung);
        // Flooring maps a requested height of 64.9 to row 64.
        int preferredY = Mth.floor(requestedY);
        // At or above the top, the top wins outright when it has a lip, skipping the scan.
        if (preferredY >= top.getY()
                && findClimbEntryLip(top, soldier.getX(), soldier.getZ()) != null) {
            return top.immutable();
        }
        // If no rung in the column has a lip, the top is returned anyway.
        BlockPos best = top;
        double bestDistance = Double.MAX_VALUE;
        for (int y = bottom.getY(); y <= top.getY(); y++) {
            BlockPos rung = new BlockPos(anyRung.getX(), y, anyRung.getZ());
            double distance = Math.abs(y - preferredY);
            // Rungs more than one block farther than the best so far skip the lip search; the
            // first rung is never skipped because bestDistance starts at the maximum.
            if (distance > bestDistance + 1.0) {
                continue;
            }
            // Lips are judged toward the soldier's own position, and strict less-than means the
            // lowest of equally distant rungs wins, since the loop runs bottom-up.
            if (findClimbEntryLip(rung, soldier.getX(), soldier.getZ()) != null
                    && distance < bestDistance) {
                bestDistance = distance;
                best = rung;
            }
        }
        return best;
    }

    /**
     * Returns the access rung nearest the target height, or null if no exit
     * toward the target is available from it.
     */
    @Nullable BlockPos findTargetFloorRung(BlockPos anyRung, double targetX,
                                           double targetY, double targetZ) {
        BlockPos rung = findClimbAccessRungNearY(anyRung, targetY);
        // Null means no unreserved, unblocked exit toward the target exists from the chosen rung.
        return findClimbExitFrom(rung, targetX, targetY, targetZ) == null ? null : rung;
    }

    boolean isWalkableFeet(BlockPos feet) {
        return nodeEvaluator.isWalkableFeet(soldier.level(), feet);
    }

    /** Clear body space with a solid block below the feet. */
    boolean isConnectorGroundFeet(BlockPos feet) {
        if (!nodeEvaluator.isBodyClear(soldier.level(), feet)) {
            return false;
        }
        BlockPos support = feet.below();
        return !soldier.level().getBlockState(support)
                .getCollisionShape(soldier.level(), support).isEmpty();
    }

    /** Checks for headroom two blocks above the lower of the two cells. */
    boolean isConnectorStepClear(BlockPos from, BlockPos to) {
        // When both cells share a height, the target cell is taken as the lower one.
        BlockPos lower = from.getY() < to.getY() ? from : to;
        // Only the cell two above the lower cell is checked. Stepping from y=64 to y=65 tests
        // y=66, the head space of the upper cell. A cell in an unloaded chunk counts as not clear.
        BlockPos clearance = lower.above(2);
        return soldier.level().hasChunkAt(clearance)
                && soldier.level().getBlockState(clearance)
                .getCollisionShape(soldier.level(), clearance).isEmpty();
    }

    /**
     * Returns candidate standing cells around a ladder exit.
     */
    List<BlockPos> findClimbExits(BlockPos rung) {
        List<BlockPos> exits = new ArrayList<>();
        // The support-top cell and the cell beyond it are added first and are not passed through
        // isClimbExitFeet.
        BlockPos supportTop = findAttachedSupportTopExit(rung);
        if (supportTop != null) {
            exits.add(supportTop);
            BlockPos behindSupport = findBehindAttachedSupportExit(rung, supportTop);
            if (behindSupport != null) {
                exits.add(behindSupport);
            }
        }
        for (int yOffset : new int[]{1, 0, 2}) {
            for (int[] offset : CARDINAL) {
                if (yOffset < 0 && soldier.level().getBlockState(rung.below()).is(BlockTags.CLIMBABLE)) {
                    continue;
                }
                // Exits two blocks up are offered only when the block above the rung is also
                // climbable.
                if (yOffset == 2 && !soldier.level().getBlockState(rung.above()).is(BlockTags.CLIMBABLE)) {
                    continue;
                }
                int feetY = rung.getY() + yOffset;
                BlockPos lip = new BlockPos(rung.getX() + offset[0], feetY, rung.getZ() + offset[1]);
                // The lip next to the rung must pass the stricter climb-exit test; cells further
                // out only need to be walkable.
                if (!nodeEvaluator.isClimbExitFeet(soldier.level(), lip, rung)) {
                    continue;
                }
                // Runs straight outward from the ladder for up to four cells, stopping at the
                // first cell that is not walkable, so the distance-1 lip is always added.
                for (int distance = 1; distance <= 4; distance++) {
                    BlockPos candidate = new BlockPos(rung.getX() + offset[0] * distance, feetY,
                            rung.getZ() + offset[1] * distance);
                    if (distance > 1 && !nodeEvaluator.isWalkableFeet(soldier.level(), candidate)) {
                        break;
                    }
                    exits.add(candidate.immutable());
                }
            }
        }
        return exits;
    }

    /** Picks the unreserved, unblocked exit closest to the requested goal. */
    @Nullable BlockPos findClimbExitFrom(BlockPos rung, double targetX, double targetY, double targetZ) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos supportTop = findAttachedSupportTopExit(rung);
        if (supportTop != null && !isClimbExitBlocked(supportTop)) {
            // Reservations are checked against the current game time.
            long now = soldier.level().getGameTime();
            if (!MedievalSoldierCrowdCoordinator.isReservedByOther(soldier.level().dimension(), supportTop,
                    MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT, soldier.getUUID(), now)) {
                double dx = supportTop.getX() + 0.5 - targetX;
                double dy = supportTop.getY() - targetY;
                double dz = supportTop.getZ() + 0.5 - targetZ;
                // Height counts at 1.25 per block here, heavier than for ground approaches, which
                // keeps exits near the target's floor.
                bestScore = dx * dx + dz * dz + Math.abs(dy) * 1.25;
                best = supportTop;
            }
        }
        // The cell beyond the support is still considered when the support top itself is blocked
        // or reserved.
        if (supportTop != null) {
            BlockPos behindSupport = findBehindAttachedSupportExit(rung, supportTop);
            if (behindSupport != null && !isClimbExitBlocked(behindSupport)) {
                long now = soldier.level().getGameTime();
                if (!MedievalSoldierCrowdCoordinator.isReservedByOther(soldier.level().dimension(), behindSupport,
                        MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT, soldier.getUUID(), now)) {
                    double dx = behindSupport.getX() + 0.5 - targetX;
                    double dy = behindSupport.getY() - targetY;
                    double dz = behindSupport.getZ() + 0.5 - targetZ;
                    double score = dx * dx + dz * dz + Math.abs(dy) * 1.25;
                    if (score < bestScore) {
                        bestScore = score;
                        best = behindSupport;
                    }
                }
            }
        }
        for (int yOffset : new int[]{1, 0, 2}) {
            for (int[] offset : CARDINAL) {
                if (yOffset == 2 && !soldier.level().getBlockState(rung.above()).is(BlockTags.CLIMBABLE)) {
                    continue;
                }
                int feetY = rung.getY() + yOffset;
                BlockPos lip = new BlockPos(rung.getX() + offset[0], feetY, rung.getZ() + offset[1]);
                if (!nodeEvaluator.isClimbExitFeet(soldier.level(), lip, rung)) {
                    continue;
                }
                for (int distance = 1; distance <= 4; distance++) {
                    BlockPos c = new BlockPos(rung.getX() + offset[0] * distance,
                            feetY, rung.getZ() + offset[1] * distance);
                    if (distance > 1 && !nodeEvaluator.isWalkableFeet(soldier.level(), c)) {
                        break;
                    }
                    long now = soldier.level().getGameTime();
                    if (!MedievalSoldierCrowdCoordinator.isReservedByOther(soldier.level().dimension(), c,
                            MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT, soldier.getUUID(), now)
                            && !isClimbExitBlocked(c)) {
                        double dx = c.getX() + 0.5 - targetX;
                        double dy = c.getY() - targetY;
                        double dz = c.getZ() + 0.5 - targetZ;
                        // Cells further out get a bonus of 0.22 at distance 2 and 0.44 at
                        // distances 3 and 4, favouring stepping clear of the ladder. Example: a
                        // level cell three out, one block from the target horizontally, scores 1 -
                        // 0.44 = 0.56.
                        double score = dx * dx + dz * dz + Math.abs(dy) * 1.25 - Math.min(distance - 1, 2) * 0.22;
                        if (score < bestScore) {
                            bestScore = score;
                            best = c;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Feet cell on top of the block the rung is attached to, if it has clear body space. */
    @Nullable BlockPos findAttachedSupportTopExit(BlockPos rung) {
        BlockState rungState = soldier.level().getBlockState(rung);
        // Only climbables with a horizontal facing have a support block to stand on; anything else
        // returns null.
        if (!rungState.is(BlockTags.CLIMBABLE)
                || !rungState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return null;
        }
        Direction facing = rungState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // The support block sits on the side opposite the rung's facing.
        BlockPos support = rung.relative(facing.getOpposite());
        // A support with an empty collision shape gives nothing to stand on.
        if (soldier.level().getBlockState(support)
                .getCollisionShape(soldier.level(), support).isEmpty()) {
            return null;
        }
        BlockPos feet = support.above();
        if (!nodeEvaluator.isBodyClear(soldier.level(), feet)) {
            return null;
        }
        return feet.immutable();
    }

    @Nullable BlockPos findBehindAttachedSupportExit(BlockPos rung, BlockPos supportTop) {
        BlockState rungState = soldier.level().getBlockState(rung);
        if (!rungState.is(BlockTags.CLIMBABLE)
                || !rungState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return null;
        }
        Direction facing = rungState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // One more block away from the ladder at the support top's height; it must be walkable.
        BlockPos behind = supportTop.relative(facing.getOpposite());
        if (!nodeEvaluator.isWalkableFeet(soldier.level(), behind)) {
            return null;
        }
        return behind.immutable();
    }

    /**
     * Returns the cell next to the rung in the direction of the selected exit,
     * at the exit's height.
     */
    BlockPos climbExitMouth(BlockPos rung, BlockPos selectedExit) {
        // Integer.compare yields -1, 0 or 1, so the mouth stays one step from the rung however far
        // out the exit is. Example: rung x=10 and exit x=13 give mouth x=11.
        int dx = Integer.compare(selectedExit.getX(), rung.getX());
        int dz = Integer.compare(selectedExit.getZ(), rung.getZ());
        return new BlockPos(rung.getX() + dx, selectedExit.getY(), rung.getZ() + dz);
    }

    private boolean isClimbExitOccupied(BlockPos feet) {
        // Any other live soldier counts, including friendly ones.
        AABB cell = new AABB(feet).inflate(0.10, 0.15, 0.10);
        return !soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, cell,
                o -> o != soldier && o.isAlive()).isEmpty();
    }

    /** An exit is blocked only by mounted or unfriendly soldiers standing in it. */
    boolean isClimbExitBlocked(BlockPos feet) {
        AABB cell = new AABB(feet).inflate(0.10, 0.15, 0.10);
        // Friendly soldiers on foot do not count as blocking; mounted ones always do.
        return !soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, cell,
                o -> o != soldier && o.isAlive()
                        && (o.getVehicle() != null || !soldier.isFriendlySoldier(o))).isEmpty();
    }

    /** Picks the unreserved, unblocked exit at the column bottom closest to the target. */
    @Nullable BlockPos findClimbBottomExitFrom(BlockPos bottom, double targetX,
                                               double targetY, double targetZ) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Starts from the general exit list, then adds walkable neighbours of the bottom rung.
        List<BlockPos> candidates = new ArrayList<>(findClimbExits(bottom));
        // When the block under the bottom rung is air, the row below is tried first; the order
        // only matters for ties.
        boolean gap = soldier.level().getBlockState(bottom.below()).isAir();
        int[] ys = gap ? new int[]{-1, 0, 1} : new int[]{0, -1, 1};
        for (int yOffset : ys) {
            for (int[] offset : CARDINAL) {
                BlockPos c = new BlockPos(bottom.getX() + offset[0],
                        bottom.getY() + yOffset, bottom.getZ() + offset[1]);
                if (nodeEvaluator.isWalkableFeet(soldier.level(), c)) {
                    candidates.add(c.immutable());
                }
            }
        }
        // One time read serves all reservation checks in this pass.
        long now = soldier.level().getGameTime();
        for (BlockPos c : candidates) {
            if (!MedievalSoldierCrowdCoordinator.isReservedByOther(soldier.level().dimension(), c,
                    MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT, soldier.getUUID(), now)
                    && !isClimbExitBlocked(c)) {
                double dx = c.getX() + 0.5 - targetX;
                double dy = c.getY() - targetY;
                double dz = c.getZ() + 0.5 - targetZ;
                // Height weighs 1.15 per block, between the entry and top-exit weights.
                double score = dx * dx + dz * dz + Math.abs(dy) * 1.15;
                if (score < bestScore) {
                    bestScore = score;
                    best = c;
                }
            }
        }
        return best;
    }

    /** Picks a free waiting spot around the column bottom at the soldier's floor height. */
    @Nullable Vec3 findClimbQueuePoint(BlockPos climbBlock) {
        BlockPos bottom = climbColumnBottom(climbBlock);
        // Waiting spots use the soldier's current floor row, not the bottom rung's height.
        int floorY = Mth.floor(soldier.getY());
        // Same 12-slot UUID spreading as findClimbTopQueuePoint, but only at the soldier's floor
        // row.
        int start = Math.floorMod(soldier.getUUID().hashCode(), 12);
        Vec3 fallback = null;
        for (int step = 0; step < 12; step++) {
            int index = (start + step) % 12;
            int radius = 2 + index / 4;
            int[] offset = CARDINAL[index % 4];
            BlockPos c = new BlockPos(bottom.getX() + offset[0] * radius,
                    floorY, bottom.getZ() + offset[1] * radius);
            if (nodeEvaluator.isWalkableFeet(soldier.level(), c)) {
                Vec3 point = Vec3.atBottomCenterOf(c);
                if (fallback == null) {
                    fallback = point;
                }
                // A slightly wider occupancy box than at the top (0.2 versus 0.18).
                AABB cell = new AABB(c).inflate(0.2, 0.1, 0.2);
                if (soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, cell,
                        o -> o != soldier && o.isAlive()).isEmpty()) {
                    return point;
                }
            }
        }
        return fallback;
    }

    /**
     * True if another soldier occupies the lane ahead of this one in the
     * direction of vertical travel.
     */
    boolean isClimbableLaneOccupied(BlockPos lane, double verticalDelta) {
        // The box reaches 1.35 blocks above and below the lane cell, so soldiers on nearby rungs
        // are found.
        AABB laneBox = new AABB(lane).inflate(0.16, 1.35, 0.16);
        return !soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, laneBox, o -> {
            if (o == soldier || !o.isAlive()) {
                return false;
            }
            // Going up, only soldiers more than 0.3 above count; going down, only those more than
            // 0.3 below. A zero delta never reports the lane as occupied.
            if (verticalDelta > 0.0) {
                return o.getY() > soldier.getY() + 0.3;
            }
            if (verticalDelta < 0.0) {
                return o.getY() < soldier.getY() - 0.3;
            }
            return false;
        }).isEmpty();
    }
}
