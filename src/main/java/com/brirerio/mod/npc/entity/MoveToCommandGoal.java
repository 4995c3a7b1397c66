/*
 * Drives a soldier on foot toward its move-to-position order and completes the order once it
 * stands, supported, at a chosen arrival cell. start picks a feet cell near the clicked floor and
 * latches it. tick picks a new one when the cell becomes blocked or occupied, or when the soldier
 * has made no progress for a while, and then either completes the move or steers adaptive
 * navigation toward it. For raid event soldiers, tick also slows or halts the march to stay with
 * the slowest marching cannon, redirects raid archers to a support point, and breaks long marches
 * into nearby surface waypoints. The raid timers and cached targets live in fields that start and
 * stop reset.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.organization.DragonKnightRaidArcherSupport;
import com.brirerio.mod.npc.organization.DragonKnightRaidConvoyPolicy;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MoveToCommandGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    /**
     * Feet cell the soldier is heading for, kept across ticks so the target does not jump around;
     * it is recomputed only when it becomes unusable or after a stall.
     */
    private @Nullable BlockPos latchedArrival;
    /**
     * Position at the last measured progress, with the number of ticks spent since then within 0.4
     * blocks of it (0.16 squared).
     */
    private Vec3 lastProgressPos;
    private int stalledTicks;
    /**
     * Intermediate surface cell for long raid marches; it is cleared on a stall, when the archer
     * support point moves far, or once the final destination is within 32 blocks.
     */
    private @Nullable BlockPos raidMarchWaypoint;
    private @Nullable BlockPos raidArcherSupportTarget;
    /**
     * Game tick at or after which the support point is looked up again; 0 forces a lookup on the
     * first tick.
     */
    private long nextRaidArcherRefreshTick;
    private @Nullable FieldCannonEntity raidConvoyCannon;
    /**
     * Game tick at or after which the slowest cannon is chosen again; 0 forces a choice on the
     * first tick.
     */
    private long nextRaidConvoyRefreshTick;
    /**
     * Set by raidConvoyMarchSpeed when pacing says to hold for the cannon; tick then stops
     * navigation instead of moving.
     */
    private boolean waitingForRaidCannon;

    MoveToCommandGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        // Only the MOVE flag is claimed, so this goal competes only with other goals that also
        // claim movement.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Bodyguards, soldiers under a supply movement override and soldiers with an open
        // inventory screen never start this goal.
        if (soldier.isGeneralBodyguard()) return false;
        if (soldier.hasSupplyMovementOverride()) return false;
        if (soldier.isInventoryGuiOpen()) return false;
        if (soldier.getOrderType() != NpcOrderType.MOVE_TO_POSITION) return false;
        return soldier.goalCommandDestination() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // While running, the shared priority policy decides whether a foot order may keep control,
        // instead of repeating each of canUse's checks.
        if (!MedievalSoldierMovementPriorityPolicy.mayRunFootOrder(soldier, NpcOrderType.MOVE_TO_POSITION)) return false;
        return soldier.goalCommandDestination() != null;
    }

    @Override
    public void start() {
        // Resets navigation so that a path left over from an earlier goal is not reused.
        soldier.adaptiveNavigation().reset();
        lastProgressPos = soldier.position();
        stalledTicks = 0;
        raidMarchWaypoint = null;
        raidArcherSupportTarget = null;
        nextRaidArcherRefreshTick = 0L;
        raidConvoyCannon = null;
        nextRaidConvoyRefreshTick = 0L;
        waitingForRaidCannon = false;
        // FREE formation uses the wider spreading search; any other formation tries only the
        // clicked cell and its eight neighbours.
        latchedArrival = soldier.goalCommandDestination() == null
                ? null
                : soldier.getFormation() == NpcFormation.FREE
                ? findArrivalPosition(soldier.goalCommandDestination())
                : findFormationArrivalPosition(soldier.goalCommandDestination());
    }

    @Override
    public void tick() {
        BlockPos target = soldier.goalCommandDestination();
        if (target == null) return;

        // Pick again when the latched cell has become blocked or has been taken by a soldier with
        // the same owner and castle.
        if (latchedArrival == null || !isArrivalStillUsable(latchedArrival)) {
            latchedArrival = soldier.getFormation() == NpcFormation.FREE
                    ? findArrivalPosition(target)
                    : findFormationArrivalPosition(target);
        }

        BlockPos arrival = latchedArrival;
        // Moving more than 0.4 blocks counts as progress and resets the stall count; 40 ticks in a
        // row without it forces a new arrival cell and drops the raid waypoint so that a different
        // route is tried.
        if (lastProgressPos == null || soldier.position().distanceToSqr(lastProgressPos) > 0.16) {
            lastProgressPos = soldier.position();
            stalledTicks = 0;
        } else if (++stalledTicks >= 40) {
            latchedArrival = soldier.getFormation() == NpcFormation.FREE
                    ? findArrivalPosition(target)
                    : findFormationArrivalPosition(target);
            arrival = latchedArrival;
            stalledTicks = 0;
            raidMarchWaypoint = null;
        }
        // Horizontal offsets are measured to the cell centre (+0.5), but the vertical offset is
        // measured to the cell's base, because arrival is a feet position.
        double dx = soldier.getX() - (arrival.getX() + 0.5);
        double dz = soldier.getZ() - (arrival.getZ() + 0.5);
        double dy = soldier.getY() - arrival.getY();
        double arrivalRadiusSq = MedievalSoldierCommandMovementPolicy.moveArrivalRadiusSq(soldier);
        // Exact arrival needs the policy's radius and vertical tolerance plus support: either on
        // the ground, or resting at the cell's height above a collidable floor.
        if (dx * dx + dz * dz <= arrivalRadiusSq
                && Math.abs(dy) <= MedievalSoldierCommandMovementPolicy.moveArrivalVerticalTolerance(soldier)
                && isPhysicallySupportedAtArrival(arrival)) {
            soldier.goalCompleteMoveAt(arrival);
            soldier.adaptiveNavigation().stop();
            return;
        }
        // Fallback completion for a finished path: within 1.35 blocks horizontally and 0.75
        // vertically, with clear feet and head space over a floor, the soldier settles where it
        // stands. For example, a soldier 1.2 blocks off the cell whose path is done completes here
        // even when the policy radius is smaller.
        double settledRadiusSq = 1.35 * 1.35;
        if (soldier.getNavigation().isDone()
                && dx * dx + dz * dz <= settledRadiusSq
                && Math.abs(dy) <= 0.75
                && isSupportedAtCurrentFeet()) {
            soldier.goalCompleteMoveAtCurrentPosition();
            soldier.adaptiveNavigation().stop();
            return;
        }
        // This must run before the waiting check, because it is the call that updates
        // waitingForRaidCannon for this tick.
        double marchSpeed = raidConvoyMarchSpeed();
        if (waitingForRaidCannon) {
            soldier.adaptiveNavigation().stop();
            return;
        }
        // Archers may swap the arrival for a support point, and long raid marches then swap that
        // for a nearer waypoint; navigation aims at the centre of whichever cell results.
        BlockPos marchDestination = raidArcherMarchDestination(arrival);
        BlockPos navigationCell = raidMarchCell(marchDestination);
        soldier.adaptiveNavigation().tickToPoint(
                new net.minecraft.world.phys.Vec3(
                        navigationCell.getX() + 0.5, navigationCell.getY(), navigationCell.getZ() + 0.5),
                marchSpeed);
        MedievalSoldierMovementPriorityPolicy.tickJumpAssist(soldier);
    }

    /**
     * Non-raiders, client levels and raids with no marching cannon or no castle centre get the
     * base speed, and the wait flag is cleared. Otherwise the convoy policy paces the soldier
     * against the slowest marching cannon relative to the castle centre, and it receives the
     * previous wait flag so it knows whether the soldier was already holding.
     */
    private double raidConvoyMarchSpeed() {
        if (!(soldier.level() instanceof net.minecraft.server.level.ServerLevel world)
                || !DragonKnightRaidService.isEventRaider(soldier)) {
            waitingForRaidCannon = false;
            return speed;
        }
        // The cannon is chosen again every 20 game ticks, or at once when the cached cannon no
        // longer counts as marching.
        if (world.getGameTime() >= nextRaidConvoyRefreshTick
                || raidConvoyCannon != null && !DragonKnightRaidConvoyPolicy.isMarchingCannon(world, soldier, raidConvoyCannon)) {
            nextRaidConvoyRefreshTick = world.getGameTime() + 20L;
            raidConvoyCannon = DragonKnightRaidConvoyPolicy.slowestMarchingCannon(world, soldier);
        }
        if (raidConvoyCannon == null) {
            waitingForRaidCannon = false;
            return speed;
        }
        UUID castleId = DragonKnightRaidService.raidCastleIdOf(soldier);
        GarrisonData castle = castleId == null ? null : GarrisonManager.get(world).get(castleId);
        if (castle == null || castle.getCenter() == null) {
            waitingForRaidCannon = false;
            return speed;
        }
        DragonKnightRaidConvoyPolicy.MarchPace pacing = DragonKnightRaidConvoyPolicy.pace(
                soldier, raidConvoyCannon, castle.getCenter(), speed, waitingForRaidCannon);
        waitingForRaidCannon = pacing.waitForCannon();
        return pacing.navigationSpeed();
    }

    /**
     * For raid archers, the support point is recomputed from the arrival at most once every 20
     * game ticks and then cached; other soldiers and client levels get the arrival unchanged.
     */
    private BlockPos raidArcherMarchDestination(BlockPos arrival) {
        if (!(soldier.level() instanceof net.minecraft.server.level.ServerLevel world)
                || !DragonKnightRaidArcherSupport.isRaidArcher(soldier)) {
            return arrival;
        }
        if (world.getGameTime() >= nextRaidArcherRefreshTick) {
            nextRaidArcherRefreshTick = world.getGameTime() + 20L;
            BlockPos updated = DragonKnightRaidArcherSupport.supportPoint(world, soldier, arrival);
            // If the support point moves more than 8 blocks (64 squared), the current march
            // waypoint is dropped so the next one is chosen toward the new point.
            if (raidArcherSupportTarget != null && raidArcherSupportTarget.distSqr(updated) > 64.0) {
                raidMarchWaypoint = null;
            }
            raidArcherSupportTarget = updated;
        }
        return raidArcherSupportTarget == null ? arrival : raidArcherSupportTarget;
    }

    /**
     * Within 32 blocks of the destination the soldier heads straight for it. Farther out it keeps
     * a waypoint until it comes within 5 blocks of that waypoint, then searches for a new one on
     * the straight line at 24, 18 and 12 blocks ahead.
     */
    private BlockPos raidMarchCell(BlockPos arrival) {
        if (!DragonKnightRaidService.isEventRaider(soldier)
                || !(soldier.level() instanceof net.minecraft.server.level.ServerLevel world)) return arrival;
        double finalDistanceSq = soldier.position().distanceToSqr(Vec3.atBottomCenterOf(arrival));
        if (finalDistanceSq <= 32.0 * 32.0) {
            raidMarchWaypoint = null;
            return arrival;
        }
        if (raidMarchWaypoint != null
                && soldier.position().distanceToSqr(Vec3.atBottomCenterOf(raidMarchWaypoint)) > 5.0 * 5.0) {
            return raidMarchWaypoint;
        }
        double dx = arrival.getX() + 0.5 - soldier.getX();
        double dz = arrival.getZ() + 0.5 - soldier.getZ();
        double horizontal = Math.hypot(dx, dz);
        // Under one block there is no usable direction to normalise, so the destination is used
        // directly.
        if (horizontal < 1.0) return arrival;
        for (int distance = 24; distance >= 12; distance -= 6) {
            BlockPos column = net.minecraft.core.BlockPos.containing(
                    soldier.getX() + dx / horizontal * distance,
                    soldier.getY(),
                    soldier.getZ() + dz / horizontal * distance);
            if (!world.hasChunkAt(column)) continue;
            // This heightmap gives the first cell above the highest motion-blocking block,
            // ignoring leaves, so the result is a standing cell on the surface.
            BlockPos feet = world.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // A candidate is skipped if its chunk is not loaded, its surface is more than 5 blocks
            // above or below the soldier, its feet or head cell is not air, its feet cell holds
            // fluid, or its floor is not a conductor block. If all three distances fail, the
            // destination itself is used.
            if (Math.abs(feet.getY() - soldier.getY()) > 5.0) continue;
            if (!world.getBlockState(feet).isAir()
                    || !world.getBlockState(feet.above()).isAir()
                    || !world.getFluidState(feet).isEmpty()
                    || !world.getBlockState(feet.below()).isRedstoneConductor(world, feet.below())) continue;
            raidMarchWaypoint = feet.immutable();
            return raidMarchWaypoint;
        }
        raidMarchWaypoint = null;
        return arrival;
    }

    /**
     * Standing on the ground is enough. In the air, the soldier must be within 0.08 blocks of the
     * cell's height, with almost no vertical speed, above a collidable floor, so that passing
     * through mid-jump or mid-fall does not complete the move.
     */
    private boolean isPhysicallySupportedAtArrival(BlockPos arrival) {
        if (soldier.onGround()) return true;
        if (arrival == null) return false;
        var world = soldier.level();
        var support = arrival.below();
        if (world.getBlockState(support).getCollisionShape(world, support).isEmpty()) return false;
        return Math.abs(soldier.getY() - arrival.getY()) <= 0.08
                && Math.abs(soldier.getDeltaMovement().y) <= 0.08;
    }

    /**
     * Looks at the block that contains the soldier's position: feet and head blocks without
     * collision, a collidable block below, and a vertical speed of at most 0.08.
     */
    private boolean isSupportedAtCurrentFeet() {
        var feet = net.minecraft.core.BlockPos.containing(soldier.position());
        var below = feet.below();
        var world = soldier.level();
        return world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()
                && !world.getBlockState(below).getCollisionShape(world, below).isEmpty()
                && Math.abs(soldier.getDeltaMovement().y) <= 0.08;
    }

    /**
     * A cell is usable when the feet and head cells have no collision, the floor does, and no
     * other soldier with the same owner and castle stands in it. Objects.equals makes two null
     * owners, or two null castles, count as equal. The box grows by 0.08 on each horizontal side,
     * so a soldier overlapping the cell's edge also counts.
     */
    private boolean isArrivalStillUsable(BlockPos feet) {
        if (feet == null) return false;
        var world = soldier.level();
        boolean terrainFree = world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()
                && !world.getBlockState(feet.below()).getCollisionShape(world, feet.below()).isEmpty();
        if (!terrainFree) return false;
        net.minecraft.world.phys.AABB cell = new net.minecraft.world.phys.AABB(feet).inflate(0.08, 0.0, 0.08);
        return world.getEntitiesOfClass(MedievalSoldierEntity.class, cell,
                other -> other != soldier
                        && java.util.Objects.equals(other.getNpcIdentity().getOwnerId(), soldier.getNpcIdentity().getOwnerId())
                        && java.util.Objects.equals(other.getNpcIdentity().getCastleId(), soldier.getNpcIdentity().getCastleId()))
                .isEmpty();
    }

    /**
     * Tries the cell above the clicked floor, then the four side neighbours, then the four
     * diagonals at the same height. If none is usable it still returns the exact cell, which tick
     * then checks again on later ticks.
     */
    private BlockPos findFormationArrivalPosition(BlockPos clickedFloor) {
        int feetY = clickedFloor.getY() + 1;
        BlockPos exact = new BlockPos(clickedFloor.getX(), feetY, clickedFloor.getZ());
        if (isArrivalStillUsable(exact)) return exact;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] offset : offsets) {
            BlockPos candidate = new BlockPos(clickedFloor.getX() + offset[0], feetY, clickedFloor.getZ() + offset[1]);
            if (isArrivalStillUsable(candidate)) return candidate;
        }
        return exact;
    }

    /**
     * The target counts as shared when another living soldier within 96 blocks holds a move order
     * to the same clicked floor. An unshared exact cell that is usable wins at once. Otherwise the
     * 13 offsets are scanned: the cell, four neighbours, four cells two away and four diagonals.
     * For a shared target the scan starts at an index taken from the soldier's UUID, so soldiers
     * sent to one spot start at different cells. If no cell is usable, the cell above the floor is
     * returned.
     */
    private BlockPos findArrivalPosition(BlockPos clickedFloor) {
        int feetY = clickedFloor.getY() + 1;
        int[][] offsets = {
                {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };
        BlockPos exact = clickedFloor.above();
        BlockPos fallback = exact;
        boolean sharedTarget = !soldier.level().getEntitiesOfClass(
                MedievalSoldierEntity.class,
                soldier.getBoundingBox().inflate(96.0),
                other -> other != soldier
                        && other.isAlive()
                        && other.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                        && clickedFloor.equals(other.goalCommandDestination()))
                .isEmpty();
        if (!sharedTarget && isArrivalStillUsable(exact)) return exact;
        // floorMod keeps the start index non-negative for negative hashes. For example, a hash of
        // -5 starts at index 8, {0, -2}. Both terrain and occupancy are checked in this loop.
        int start = sharedTarget ? Math.floorMod(soldier.getUUID().hashCode(), offsets.length) : 0;
        for (int i = 0; i < offsets.length; i++) {
        int[] offset = offsets[(start + i) % offsets.length];
            BlockPos feet = new BlockPos(clickedFloor.getX() + offset[0], feetY, clickedFloor.getZ() + offset[1]);
            BlockPos floor = feet.below();
            if (!soldier.level().getBlockState(feet).getCollisionShape(soldier.level(), feet).isEmpty()) continue;
            if (!soldier.level().getBlockState(feet.above()).getCollisionShape(soldier.level(), feet.above()).isEmpty()) continue;
            if (soldier.level().getBlockState(floor).getCollisionShape(soldier.level(), floor).isEmpty()) continue;
            if (isArrivalStillUsable(feet)) return feet;
        }
        return fallback;
    }

    @Override
    public void stop() {
        lastProgressPos = null;
        stalledTicks = 0;
        raidMarchWaypoint = null;
        raidArcherSupportTarget = null;
        nextRaidArcherRefreshTick = 0L;
        raidConvoyCannon = null;
        nextRaidConvoyRefreshTick = 0L;
        waitingForRaidCannon = false;
        soldier.adaptiveNavigation().stop();
        latchedArrival = null;
    }
}
