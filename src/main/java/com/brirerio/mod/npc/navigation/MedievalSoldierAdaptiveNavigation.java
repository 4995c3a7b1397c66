/*
 * Drives one soldier toward a point, block or entity each tick by layering special cases over
 * ordinary path following. The special cases cover door and gate passages, ladder approach, climb
 * and exit, sidestepping machines, bypassing large entities, side detours, yielding in crowded
 * chokepoints, and escalating stuck recovery. tickInternal checks these phases in a fixed priority
 * order, and the first phase that takes control returns early, so later phases run only when
 * earlier ones decline. The phases share counters and waypoint fields. The detourX/Y/Z target and
 * detourTicks are reused by passage pass-through, entity bypass, side detours, wide recovery and
 * rescue blocks. Contested cells are claimed through static MedievalSoldierCrowdCoordinator
 * reservations keyed by the soldier's UUID.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineCrewStationPolicy;
import com.brirerio.mod.registry.ModBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-soldier state only; the crowd coordinator reservations are the sole state shared with other
 * soldiers, and they are keyed by dimension, cell, lane and owner UUID.
 */
public final class MedievalSoldierAdaptiveNavigation {
    private final MedievalSoldierEntity soldier;
    private final MedievalSoldierNavigation route;
    private final MedievalSoldierPathNodeEvaluator nodeEvaluator;
    private final MedievalSoldierPathMemory pathMemory;
    private final MedievalSoldierPassageController passageController;
    private final MedievalSoldierCorridorEvaluator corridorEvaluator;
    private final MedievalSoldierLadderTopology ladderTopology;
    private final MedievalSoldierLadderDebug ladderDebug;
    private final MedievalSoldierLadderTraversalController ladderTraversal;
    private final MedievalSoldierLadderRouteSelector ladderRouteSelector;
    /**
     * Ticks until the next ordinary repath. Several branches decrement it with a post-decrement,
     * so it can go negative, and many branches set it to 0 to force a repath on the next chance.
     */
    private int repathCooldown;
    /**
     * Grows by 5 per staggered sample while the soldier barely moves far from the goal, and
     * shrinks by 5 otherwise. Thresholds of 4, 20, 25, 35, 50 and 60 gate passage search, crowd
     * handling, detours, wide recovery and rescue blocks.
     */
    private int stuckTicks;
    /**
     * Counts ticks spent pushing into a wall while on the ground, and decays by one per tick
     * otherwise; see tickInternal.
     */
    private int collisionTicks;
    /**
     * Remaining ticks of a detour toward detourX/Y/Z. While it is positive, the detour phase owns
     * movement and the ordinary repath is skipped.
     */
    private int detourTicks;
    /**
     * Throttles the crowd check; set to 5, 6, 12 or 7 plus id mod 7 depending on how the last
     * check ended.
     */
    private int crowdDetourCooldown;
    /**
     * Throttles the look-ahead entity probe to once every 4 to 6 ticks.
     */
    private int obstacleProbeCooldown;
    /**
     * Machine judged to block the straight line to the target; kept for cannonBypassTicks and then
     * dropped so the next probe decides again.
     */
    @Nullable
    private AbstractMedievalMachineEntity cannonBypass;
    private int cannonBypassTicks;
    /**
     * tickCount before which non-crew approaches skip machine sidestepping after a stall; set 30
     * ticks ahead.
     */
    private int cannonBypassRetryAge;
    /**
     * tickCount of the next allowed machine probe; probes run at most every 8 ticks, with the
     * first one offset by id mod 8.
     */
    private int cannonBypassNextProbeAge;
    /**
     * Last position at which the machine sidestep counted as progressing; it moves once the
     * soldier has gone 0.8 blocks (0.64 squared).
     */
    @Nullable
    private Vec3 cannonBypassProgress;
    private int cannonBypassProgressAge;
    private int passageSearchCooldown;
    /**
     * Door or gate block chosen as an intermediate goal when the direct way is blocked.
     */
    @Nullable
    private BlockPos passageWaypoint;
    private int climbSearchCooldown;
    /**
     * Rung picked for the ladder approach; cleared once the soldier commits to the column or the
     * approach is dropped.
     */
    @Nullable
    private BlockPos climbWaypoint;
    /**
     * Ground cell beside the ladder that the soldier is stepping onto after leaving the column;
     * set by beginClimbExit for 32 ticks.
     */
    @Nullable
    private BlockPos climbExitWaypoint;
    /**
     * Bottom of the column the soldier just left, kept so that column can be marked avoided when
     * the exit ends.
     */
    @Nullable
    private BlockPos climbExitColumn;
    private int climbExitTicks;
    /**
     * Exit mouth remembered for 10 game ticks after arrival, so allowsLadderExitOverlap still lets
     * a following soldier share the cell.
     */
    @Nullable
    private BlockPos recentExitMouth;
    private long recentExitUntil;
    /**
     * Short block on re-entering a ladder queue right after an exit or abandon; it is raised with
     * Math.max so a longer pending wait is never shortened.
     */
    private int climbReentryCooldown;
    /**
     * After a rescue block is placed, skips the placed-blocks rescue check for 14 ticks so the
     * soldier can climb onto the step first.
     */
    private int rescueContinuationTicks;
    /**
     * Position at the last stuck sample; updateStuckState compares against it every fifth
     * staggered tick.
     */
    private double lastX;
    private double lastY;
    private double lastZ;
    /**
     * Current detour target. Its meaning depends on which phase set it: pass-through point, bypass
     * entry, side step, recovery cell or top of a rescue block.
     */
    private double detourX;
    private double detourY;
    private double detourZ;
    /**
     * True while the detour target is the entry beside a large entity and the leg to
     * bypassExitX/Y/Z is still pending.
     */
    private boolean entityBypassSecondStage;
    /**
     * Marks a two-stage entity bypass. Together with bypassGoalX/Z it lets tickInternal cancel the
     * bypass when the goal moves more than 2 blocks horizontally.
     */
    private boolean entityBypassActive;
    private double bypassGoalX;
    private double bypassGoalZ;
    private double bypassExitX;
    private double bypassExitY;
    private double bypassExitZ;

    /**
     * All path helpers share one node evaluator. The ladder topology is handed to both the
     * traversal controller and the route selector, so both reason about the same columns.
     */
    public MedievalSoldierAdaptiveNavigation(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.route = new MedievalSoldierNavigation(soldier);
        this.nodeEvaluator = new MedievalSoldierPathNodeEvaluator();
        this.pathMemory = new MedievalSoldierPathMemory();
        this.passageController = new MedievalSoldierPassageController(soldier, nodeEvaluator);
        this.corridorEvaluator = new MedievalSoldierCorridorEvaluator(soldier, nodeEvaluator);
        this.ladderTopology = new MedievalSoldierLadderTopology(soldier, nodeEvaluator);
        this.ladderDebug = new MedievalSoldierLadderDebug(soldier);
        this.ladderTraversal = new MedievalSoldierLadderTraversalController(soldier, ladderTopology, ladderDebug);
        this.ladderRouteSelector = new MedievalSoldierLadderRouteSelector(soldier, ladderTopology);
    }

    /**
     * Looks for a ladder only when the selector allows it and a ground path cannot reach the
     * target floor. If a rung is found, it starts the traversal approach toward the exit the
     * selector chose. The cooldowns added here vary with the entity id, so nearby soldiers spread
     * their searches over different ticks.
     */
    private void trySelectLadderRoute(double targetX, double targetY, double targetZ) {
        if (!ladderRouteSelector.shouldSearch(
                targetY, climbSearchCooldown, climbReentryCooldown, stuckTicks
        )) {
            return;
        }
        // Spreads searches: the cooldown lands between 18 and 24 ticks depending on the id.
        climbSearchCooldown = 18 + Math.floorMod(soldier.getId(), 7);
        // Adding 0.999 before containing rounds a fractional target Y up to the next block. For
        // example, 64.0 stays 64 while 64.2 becomes 65.
        Path groundPath = soldier.getNavigation().createPath(
                BlockPos.containing(targetX, targetY + 0.999, targetZ),
                0
        );
        // The target counts as on the same floor when the ground path reaches it and ends within
        // 0.75 of target Y. The check is ignored once stuckTicks reaches 20, because then a
        // reachable path is clearly not working.
        boolean samePhysicalFloor = groundPath != null
                && groundPath.canReach()
                && groundPath.getEndNode() != null
                && Math.abs(groundPath.getEndNode().y - targetY) <= 0.75
                && stuckTicks < 20;
        if (samePhysicalFloor) {
            return;
        }

        // The selector also records the chosen exit rung, exit feet and entry approach, which are
        // read back below and in tickInternal.
        climbWaypoint = ladderRouteSelector.findUsefulNearbyClimbable(targetX, targetY, targetZ);
        if (climbWaypoint == null) {
            // A failed search waits longer, 40 to 52 ticks, than a successful one.
            climbSearchCooldown = 40 + Math.floorMod(soldier.getId(), 13);
            if (ladderDebug.enabled()) {
                ladderDebug.state("NO_LADDER_ROUTE", null, null, "target="
                        + BlockPos.containing(targetX, targetY, targetZ));
            }
            return;
        }
        // Compares against the soldier's current feet Y; a target at the same height picks DOWN.
        MedievalSoldierLadderTraversalController.Direction direction = targetY > soldier.getY()
                ? MedievalSoldierLadderTraversalController.Direction.UP
                : MedievalSoldierLadderTraversalController.Direction.DOWN;
        // Progress is reset before the approach starts, so a stall measured on an earlier ladder
        // cannot cut this one short.
        ladderRouteSelector.resetApproachProgress();
        ladderTraversal.beginApproach(
                climbWaypoint,
                ladderRouteSelector.selectedExitRung(),
                ladderRouteSelector.selectedExitFeet(),
                direction,
                targetX,
                targetY,
                targetZ);
        if (ladderDebug.enabled()) {
            ladderDebug.event("ROUTE_LADDER_FOUND", ladderTopology.climbColumnBottom(climbWaypoint),
                    climbWaypoint, "target=" + BlockPos.containing(targetX, targetY, targetZ));
        }
    }

    /**
     * Used when a new navigation task starts. It stops the route, clears all transient state and
     * staggers the repath, passage and climb cooldowns by entity id. It also records the current
     * position, so the first stuck sample measures movement from here.
     */
    public void reset() {
        route.stop();
        repathCooldown = Math.floorMod(soldier.getId(), 4);
        clearTransientRouteState();
        crowdDetourCooldown = 0;
        obstacleProbeCooldown = 0;
        passageSearchCooldown = Math.floorMod(soldier.getId(), 3);
        climbSearchCooldown = Math.floorMod(soldier.getId(), 7);
        lastX = soldier.getX();
        lastY = soldier.getY();
        lastZ = soldier.getZ();
    }

    /**
     * Ends navigation: transient state and reservations are cleared and the soldier's recovery
     * blocks are cleaned up before the route stops.
     */
    public void stop() {
        clearTransientRouteState();
        soldier.cleanupRecoveryBlocksForNavigation();
        route.stop();
    }

    /**
     * Shared by reset and stop. It drops every waypoint, bypass and ladder flag, clears the path
     * memory, and calls releaseOwned with only the soldier's UUID. repathCooldown and
     * crowdDetourCooldown are left for the caller to set.
     */
    private void clearTransientRouteState() {
        cannonBypass = null; cannonBypassTicks = 0;
        // The next machine probe is scheduled 0 to 7 ticks ahead by id, so a group that resets
        // together does not probe on the same tick.
        cannonBypassRetryAge = 0; cannonBypassNextProbeAge = soldier.tickCount + Math.floorMod(soldier.getId(), 8);
        cannonBypassProgress = null; cannonBypassProgressAge = 0;
        detourTicks = 0;
        entityBypassSecondStage = false;
        entityBypassActive = false;
        passageWaypoint = null;
        climbWaypoint = null;
        climbExitWaypoint = null;
        climbExitColumn = null;
        climbExitTicks = 0;
        recentExitMouth = null;
        recentExitUntil = 0L;
        climbReentryCooldown = 0;
        rescueContinuationTicks = 0;
        stuckTicks = 0;
        collisionTicks = 0;
        obstacleProbeCooldown = 0;
        pathMemory.clear();
        MedievalSoldierCrowdCoordinator.releaseOwned(soldier.getUUID());
        ladderTraversal.reset();
    }

    /**
     * True from the moment a ladder is chosen until the exit mouth is reached, covering approach,
     * commitment, a selected rung and a pending exit.
     */
    public boolean isLadderRouteActive() {
        return ladderTraversal.hasApproach()
                || ladderTraversal.isCommitted()
                || climbWaypoint != null
                || climbExitWaypoint != null;
    }

    /**
     * Allows another soldier to overlap this one while both stand at the ladder exit
     * mouth this soldier is using or has just left.
     */
    public boolean allowsLadderExitOverlap(MedievalSoldierEntity other) {
        // Overlap is never granted to itself, across levels or while either soldier is riding
        // something.
        if (other == soldier
                || other.level() != soldier.level()
                || soldier.getVehicle() != null
                || other.getVehicle() != null) {
            return false;
        }

        // Prefers the mouth currently being walked to, and falls back to the remembered mouth only
        // while its 10-tick window is open.
        BlockPos mouth = climbExitWaypoint;
        if (mouth == null && recentExitMouth != null
                && soldier.level().getGameTime() < recentExitUntil) {
            mouth = recentExitMouth;
        }
        if (mouth == null) {
            return false;
        }

        // The radii are measured from the mouth cell centre. This soldier must be within 1.8
        // blocks (3.24 squared) and 1.25 vertically, and the other within 1 block and 0.75
        // vertically. For example, offsets of 1.5 and 0.9 give 3.06 for this soldier, which
        // passes.
        double mouthX = mouth.getX() + 0.5;
        double mouthZ = mouth.getZ() + 0.5;
        double ownX = soldier.getX() - mouthX;
        double ownZ = soldier.getZ() - mouthZ;
        double otherX = other.getX() - mouthX;
        double otherZ = other.getZ() - mouthZ;
        return ownX * ownX + ownZ * ownZ <= 3.24
                && otherX * otherX + otherZ * otherZ <= 1.0
                && Math.abs(soldier.getY() - mouth.getY()) <= 1.25
                && Math.abs(other.getY() - mouth.getY()) <= 0.75;
    }

    /**
     * Passing the entity lets the route follow it and lets the obstacle probes ignore it as a
     * blocker.
     */
    public void tickToEntity(Entity target, double speed) {
        if (target == null) return;
        tick(target.getX(), target.getY(), target.getZ(), target, speed);
    }

    public void tickToPoint(Vec3 point, double speed) {
        if (point == null) return;
        tick(point.x, point.y, point.z, null, speed);
    }

    /**
     * The crew flag enables the direct step onto a close station, tighter distance thresholds and
     * a machine sidestep that never counts as stalled.
     */
    public void tickToMachineCrewPoint(Vec3 point, double speed) {
        if (point == null) return;
        tickInternal(point.x, point.y, point.z, null, speed, true);
    }

    /**
     * Converts the block into a standing point through the node evaluator, which decides, based on
     * targetIsFloorBlock, whether the block is the floor to stand on.
     */
    public void tickToBlock(BlockPos target, boolean targetIsFloorBlock, double speed) {
        if (target == null) return;
        Vec3 point = resolveBlockTarget(target, targetIsFloorBlock);
        tick(point.x, point.y, point.z, null, speed);
    }

    public void tick(double targetX, double targetY, double targetZ, @Nullable Entity targetEntity, double speed) {
        tickInternal(targetX, targetY, targetZ, targetEntity, speed, false);
    }

    /**
     * Runs one navigation tick. The phases run in this order: bypass invalidation, committed
     * climb, crew-station step, passage handling, ladder exit, ladder approach and queue, rescue
     * continuation, machine sidestep, active detour, entity probe, ordinary repath, crowd
     * handling, and escalation. Every early return that still moves the soldier normally calls
     * updateStuckState first.
     */
    private void tickInternal(double targetX, double targetY, double targetZ, @Nullable Entity targetEntity,
            double speed, boolean machineCrewApproach) {
        // distanceSq is horizontal only and drives most thresholds, while spatialDistanceSq adds
        // height and is what updateStuckState compares with 6.25.
        double dx = targetX - soldier.getX();
        double dz = targetZ - soldier.getZ();
        double distanceSq = dx * dx + dz * dz;
        double dyToGoal = targetY - soldier.getY();
        double spatialDistanceSq = distanceSq + dyToGoal * dyToGoal;
        double goalShiftX = targetX - bypassGoalX;
        double goalShiftZ = targetZ - bypassGoalZ;
        // A target more than 2 blocks (4.0 squared) from the goal the bypass was planned for makes
        // that bypass stale, so it is dropped and an immediate repath is forced.
        if (entityBypassActive && goalShiftX * goalShiftX + goalShiftZ * goalShiftZ > 4.0) {
            detourTicks = 0;
            entityBypassSecondStage = false;
            entityBypassActive = false;
            route.stop();
            repathCooldown = 0;
        }

        // A committed climb outranks everything else. When tryUseClimbable declines, it has
        // already abandoned the segment, and the tick continues with the remaining phases.
        if (ladderTraversal.isCommitted() && tryUseClimbable(targetX, targetY, targetZ, speed)) {
            if (ladderDebug.enabled()) {
                ladderDebug.state("CLIMBING", ladderTraversal.committedColumn(), soldier.blockPosition(), "target=" + BlockPos.containing(targetX, targetY, targetZ));
            }
            updateStuckState(spatialDistanceSq);
            return;
        }
        // Step straight onto a close crew station when the ladder station policy flags it
        // and the segment to it is physically clear.
        if (machineCrewApproach
                && !isLadderRouteActive()
                && distanceSq <= 2.25
                && Math.abs(dyToGoal) <= 0.75) {
            // A crew station within 1.5 blocks (2.25 squared) and 0.75 vertically is considered
            // for a direct step.
            Vec3 station = new Vec3(targetX, targetY, targetZ);
            if (MedievalSoldierLadderStationPolicy.blocksExit(soldier, station)
                    && corridorEvaluator.isPhysicalSegmentClear(soldier.position(), station, null)) {
                route.stop();
                // The path route is stopped so it does not override the direct move order, and the
                // speed is capped at 0.85.
                soldier.getMoveControl().setWantedPosition(targetX, targetY, targetZ, Math.min(speed, 0.85));
                return;
            }
        }
        // Half the soldiers try to open a passage on even ticks and half on odd ticks, depending
        // on id parity.
        if (Math.floorMod(soldier.tickCount + soldier.getId(), 2) == 0) {
            passageController.tryOpenPassage(targetX, targetZ);
        }
        if (passageSearchCooldown > 0) passageSearchCooldown--;
        // A passage search runs only when no passage or ladder goal is set, the soldier is off
        // climbables, the target is more than 2 blocks away, the route is idle or stuckTicks is at
        // least 4, and the controller judges direct travel blocked.
        if (passageWaypoint == null && climbWaypoint == null && climbExitWaypoint == null
                && !soldier.isOnClimbableSurface() && passageSearchCooldown <= 0
                && distanceSq > 4.0
                && (route.isIdle() || stuckTicks >= 4)
                && passageController.shouldSearchForPassage(targetX, targetY, targetZ)
                && passageController.isDirectTravelBlocked(targetX, targetY, targetZ)) {
            BlockPos nearbyPassage = passageController.findUsefulNearbyPassage(targetX, targetY, targetZ);
            // A miss waits 18 ticks before searching again and a hit waits 8; a hit also forces a
            // fresh repath.
            passageSearchCooldown = nearbyPassage == null ? 18 : 8;
            if (nearbyPassage != null) {
                passageWaypoint = nearbyPassage;
                route.stop();
                repathCooldown = 0;
            }
        }
        if (passageWaypoint != null) {
            BlockState passageState = soldier.level().getBlockState(passageWaypoint);
            // Only a usable passage needs the PASSAGE lane, reserved for 18 ticks. If another
            // soldier holds it, this one stands still and retries after 4 to 8 ticks.
            if (passageController.isUsablePassage(passageState)
                    && !MedievalSoldierCrowdCoordinator.tryReserve(
                            soldier.level().dimension(),
                            passageWaypoint,
                            MedievalSoldierCrowdCoordinator.Lane.PASSAGE,
                            soldier.getUUID(),
                            soldier.level().getGameTime(),
                            18)) {
                route.stop();
                repathCooldown = 4 + Math.floorMod(soldier.getId(), 5);
                updateStuckState(spatialDistanceSq);
                return;
            }
            double pdx = passageWaypoint.getX() + 0.5 - soldier.getX();
            double pdz = passageWaypoint.getZ() + 0.5 - soldier.getZ();
            double passageDistanceSq = pdx * pdx + pdz * pdz;
            if (passageController.isUsablePassage(passageState)) {
                // Within 2 blocks of the passage centre, or once it is already open, the soldier
                // opens it and sets a 44-tick detour 2.15 blocks beyond it toward the target. For
                // example, a passage at (10, 64, 10) with the target due east gives a detour of
                // (12.65, 64, 10.5).
                if (passageDistanceSq <= 4.0 || passageController.isPassageOpen(passageState)) {
                    passageController.openPassageAt(passageWaypoint);
                    double throughX = targetX - (passageWaypoint.getX() + 0.5);
                    double throughZ = targetZ - (passageWaypoint.getZ() + 0.5);
                    double throughLen = Math.sqrt(throughX * throughX + throughZ * throughZ);
                    if (throughLen > 1.0E-3) {
                        throughX /= throughLen;
                        throughZ /= throughLen;
                        detourX = passageWaypoint.getX() + 0.5 + throughX * 2.15;
                        detourY = passageWaypoint.getY();
                        detourZ = passageWaypoint.getZ() + 0.5 + throughZ * 2.15;
                        detourTicks = 44;
                        entityBypassSecondStage = false;
                        entityBypassActive = false;
                        route.moveTo(detourX, detourY, detourZ, speed);
                    }
                    // The passage goal is cleared even when the target sits on the passage centre
                    // and no pass-through detour was set.
                    passageWaypoint = null;
                    repathCooldown = 6;
                    return;
                } else {
                    // The post-decrement fires when the cooldown was already 0 or below. This walk
                    // uses the soldier's own navigation rather than the wrapped route.
                    if (repathCooldown-- <= 0 || route.isIdle()) {
                        soldier.getNavigation().moveTo(passageWaypoint.getX() + 0.5, passageWaypoint.getY(), passageWaypoint.getZ() + 0.5, speed);
                        repathCooldown = 8;
                    }
                    updateStuckState(spatialDistanceSq);
                    return;
                }
            } else {
                // The passage is no longer usable, so it is dropped and the next repath happens at
                // once.
                passageWaypoint = null;
                repathCooldown = 0;
            }
        }
        // An exit mouth in an unloaded chunk, or one that is no longer standable ground, ends the
        // whole climb segment.
        if (climbExitWaypoint != null
                && (!soldier.level().hasChunkAt(climbExitWaypoint)
                || !ladderTopology.isConnectorGroundFeet(climbExitWaypoint))) {
            abandonClimbSegment();
            return;
        }
        if (climbExitWaypoint != null) {
            // The mouth reservation is renewed each tick for 24 ticks; the result is ignored
            // because the mouth was already won in beginClimbExit.
            MedievalSoldierCrowdCoordinator.tryReserve(
                    soldier.level().dimension(),
                    climbExitWaypoint,
                    MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT,
                    soldier.getUUID(),
                    soldier.level().getGameTime(),
                    24);
            // When the 32-tick exit window runs out before arrival, the column is avoided for 100
            // ticks and both ladder lanes are released.
            if (--climbExitTicks <= 0) {
                ladderRouteSelector.avoidColumn(climbExitColumn, 100);
                climbExitColumn = null;
                MedievalSoldierCrowdCoordinator.releaseOwned(
                        soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT);
                MedievalSoldierCrowdCoordinator.releaseOwned(
                        soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB);
                climbExitWaypoint = null;
            } else {
                // Drive the short transit from the ladder to the exit mouth directly
                // instead of through path navigation.
                double ex = climbExitWaypoint.getX() + 0.5 - soldier.getX();
                double ey = climbExitWaypoint.getY() - soldier.getY();
                double ez = climbExitWaypoint.getZ() + 0.5 - soldier.getZ();
                // The soldier is still travelling while more than 0.6 blocks (0.36 squared) from
                // the mouth centre or more than 0.75 vertically away.
                if (ex * ex + ez * ez > 0.36 || Math.abs(ey) > 0.75) {
                    route.stop();
                    double horizontal = Math.sqrt(ex * ex + ez * ez);
                    if (horizontal > 1.0E-3) {
                        ex /= horizontal;
                        ez /= horizontal;
                    }
                    Vec3 current = soldier.getDeltaMovement();
                    // When the mouth is still above the feet and the motion policy refuses the
                    // lift, for example with no rung in contact and no ground below, the segment
                    // is abandoned instead of floating upward.
                    if (ey > 0.2
                            && !MedievalSoldierLadderMotionPolicy.canLiftAtExit(
                                    soldier.getY(),
                                    climbExitWaypoint.getY(),
                                    ladderTraversal.nearestTouchingClimbable() != null,
                                    soldier.onGround())) {
                        abandonClimbSegment();
                        return;
                    }
                    // Rising always yields 0.1 here, because ey already exceeds 0.2. Well below
                    // the mouth the soldier keeps falling at least 0.06 per tick. Otherwise the
                    // vertical speed is damped to a quarter, within -0.04 to 0.045.
                    double targetYVelocity = ey > 0.2
                            ? Math.min(0.1, Math.max(0.0, ey))
                            : ey < -0.35
                                    ? Math.min(current.y * 0.35, -0.06)
                                    : Mth.clamp(current.y * 0.25, -0.04, 0.045);
                    // Keeps 10% of the old horizontal velocity and adds 0.2 along the unit
                    // direction to the mouth.
                    soldier.setDeltaMovement(
                            current.x * 0.10 + ex * 0.2,
                            targetYVelocity,
                            current.z * 0.10 + ez * 0.2);
                    soldier.hasImpulse = true;
                    // Resetting fallDistance keeps this steered drop from counting toward fall
                    // damage.
                    soldier.fallDistance = 0;
                    updateStuckState(spatialDistanceSq);
                    return;
                }
                // On arrival the reservations are released and the column is avoided for a shorter
                // 40 ticks. The mouth is also remembered for 10 game ticks so a following soldier
                // may overlap it.
                MedievalSoldierCrowdCoordinator.releaseOwned(
                        soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT);
                MedievalSoldierCrowdCoordinator.releaseOwned(
                        soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB);
                ladderRouteSelector.avoidColumn(climbExitColumn, 40);
                recentExitMouth = climbExitWaypoint;
                recentExitUntil = soldier.level().getGameTime() + 10L;
                climbExitColumn = null;
                climbExitWaypoint = null;
                climbWaypoint = null;
                detourTicks = 0;
                entityBypassActive = false;
                entityBypassSecondStage = false;
                ladderTraversal.clearQueue();
                ladderTraversal.clearCommitment();
                // Repath to the goal from the exit mouth; the short cooldowns keep the
                // soldier from immediately re-entering the ladder.
                climbReentryCooldown = Math.max(climbReentryCooldown, 8);
                climbSearchCooldown = Math.max(climbSearchCooldown, 6);
                // With no early return, the arrival tick falls through to the ladder and detour
                // phases below using this fresh route.
                if (targetEntity != null) route.moveTo(targetEntity, speed);
                else route.moveTo(targetX, targetY, targetZ, speed);
                repathCooldown = 8;
            }
        }
        // Both ladder cooldowns count down only when no earlier phase returned this tick.
        if (climbSearchCooldown > 0) climbSearchCooldown--;
        if (climbReentryCooldown > 0) climbReentryCooldown--;

        if (ladderTraversal.hasApproach()) {
            // Each tick the approach is re-checked against the target and the ladder.
            // climbWaypoint is kept in step with the rung the controller is heading to.
            if (ladderTraversal.approachStillValid(targetX, targetY, targetZ)) {
                climbWaypoint = ladderTraversal.approachRung();
                // Waiting in a queue resets the approach progress, so standing behind another
                // climber is not mistaken for a stall.
                if (ladderTraversal.queueColumn() != null) {
                    ladderRouteSelector.resetApproachProgress();
                } else if (ladderRouteSelector.approachStalled()) {
                    // A stalled approach marks the column avoided for 100 ticks and allows an
                    // immediate new ladder search.
                    ladderRouteSelector.avoidColumn(ladderTopology.climbColumnBottom(climbWaypoint), 100);
                    ladderTraversal.clearApproach();
                    climbWaypoint = null;
                    route.stop();
                    climbSearchCooldown = 0;
                }
            } else {
                // The rung is read before clearApproach so the debug event can still name it.
                BlockPos releasedRung = ladderTraversal.approachRung();
                if (ladderDebug.enabled()) ladderDebug.event("ENTRY_APPROACH_RELEASE", releasedRung == null ? null : ladderTopology.climbColumnBottom(releasedRung), releasedRung, "target changed, direction changed, or ladder invalid");
                ladderTraversal.clearApproach();
                ladderTraversal.clearQueue();
                climbWaypoint = null;
                climbSearchCooldown = 0;
            }
        }

        // tickQueue returning true means the queue handled this tick. False means the wait ended
        // without a climb, so the ladder search is reopened.
        if (ladderTraversal.queueColumn() != null && climbReentryCooldown <= 0) {
            if (ladderTraversal.tickQueue(route, speed)) {
                stuckTicks = 0;
                collisionTicks = 0;
                repathCooldown = 2;
                return;
            }
            climbSearchCooldown = 0;
        }
        if (ladderTraversal.isCommitted() && tryUseClimbable(targetX, targetY, targetZ, speed)) {
            updateStuckState(spatialDistanceSq);
            return;
        }
        // Searches for a ladder only when no rung is picked and no climb is committed.
        if (climbWaypoint == null && !ladderTraversal.isCommitted()) {
            trySelectLadderRoute(targetX, targetY, targetZ);
        }

        if (climbWaypoint != null) {
            BlockState climbState = soldier.level().getBlockState(climbWaypoint);
            // A rung that stopped being climbable, for example because it was broken, cancels the
            // approach without marking the column avoided.
            if (!climbState.is(BlockTags.CLIMBABLE)) {
                if (ladderDebug.enabled()) ladderDebug.event("WAYPOINT_INVALID", climbWaypoint, null, "selected rung no longer climbable");
                ladderTraversal.clearApproach();
                climbWaypoint = null;
            } else {
                double cdx = climbWaypoint.getX() + 0.5 - soldier.getX();
                double cdz = climbWaypoint.getZ() + 0.5 - soldier.getZ();
                double cdist = cdx * cdx + cdz * cdz;
                // This path is taken for a mid-column entry going up: the target is more than 1.45
                // above, the column is not yet touched, and the access rung is more than one block
                // above the column bottom.
                if (targetY > soldier.getY() + 1.45 && !ladderTraversal.isTouchingColumn(climbWaypoint)) {
                    BlockPos accessRung = climbWaypoint;
                    BlockPos entryLip = ladderRouteSelector.selectedEntryApproach();
                    if (entryLip == null) entryLip = ladderTopology.findClimbEntryLip(accessRung, targetX, targetZ);
                    BlockPos columnBottom = ladderTopology.climbColumnBottom(climbWaypoint);
                    if (entryLip != null && accessRung.getY() > columnBottom.getY() + 1) {
                        if (ladderDebug.enabled()) ladderDebug.state("APPROACH_MID_ENTRY", columnBottom, entryLip, "rung=" + accessRung);
                        // approachEntryLip returns true while the soldier is still walking to the
                        // lip; the stuck counters are cleared because this slow approach is
                        // intended.
                        if (ladderTraversal.approachEntryLip(route, entryLip, accessRung, speed, MedievalSoldierLadderTraversalController.Direction.UP)) {
                            stuckTicks = 0;
                            collisionTicks = 0;
                            return;
                        }
                        long now = soldier.level().getGameTime();
                        // If the CLIMB lane on the access rung is held by another soldier, this
                        // one stops and waits. The counters are cleared so the wait does not
                        // trigger detours.
                        if (!MedievalSoldierCrowdCoordinator.tryReserve(soldier.level().dimension(), accessRung, MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), now, 24)) {
                            route.stop();
                            stuckTicks = 0;
                            collisionTicks = 0;
                            return;
                        }
                        // After committing, the soldier is nudged toward the rung. It keeps 6% of
                        // the old horizontal velocity, adds 0.16 per unit of direction and rises
                        // at least 0.12. The 1.0E-4 floor keeps the length at 0.01 or more.
                        ladderTraversal.commit(accessRung, MedievalSoldierLadderTraversalController.Direction.UP);
                        climbWaypoint = null;
                        route.stop();
                        double tx = accessRung.getX() + 0.5 - soldier.getX();
                        double tz = accessRung.getZ() + 0.5 - soldier.getZ();
                        double len = Math.sqrt(Math.max(1.0E-4, tx * tx + tz * tz));
                        Vec3 current = soldier.getDeltaMovement();
                        soldier.setDeltaMovement(current.x * 0.06 + tx / len * 0.16, Math.max(current.y, 0.12), current.z * 0.06 + tz / len * 0.16);
                        soldier.hasImpulse = true;
                        soldier.fallDistance = 0.0F;
                        repathCooldown = 1;
                        if (tryUseClimbable(targetX, targetY, targetZ, speed)) updateStuckState(spatialDistanceSq);
                        return;
                    }
                }
                // Handles the top entry for a descent, used when the target is more than 1.45
                // below and the column is not yet touched.
                if (targetY < soldier.getY() - 1.45 && !ladderTraversal.isTouchingColumn(climbWaypoint)) {
                    BlockPos top = climbWaypoint;
                    BlockPos descentLip = ladderRouteSelector.selectedEntryApproach();
                    if (descentLip == null) descentLip = ladderTopology.findClimbDescentLip(top, targetX, targetZ);
                    if (descentLip != null) {
                        if (ladderDebug.enabled()) ladderDebug.state("APPROACH_TOP_ENTRY", ladderTopology.climbColumnBottom(top), descentLip, "rung=" + top);
                        long now = soldier.level().getGameTime();
                        // The top rung is reserved for 24 ticks; a soldier that loses it queues
                        // for a downward entry.
                        boolean ownsTopEntry = MedievalSoldierCrowdCoordinator.tryReserve(
                                soldier.level().dimension(), top,
                                MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), now, 24);
                        if (!ownsTopEntry && ladderDebug.enabled()) {
                            ladderDebug.state("QUEUE_TOP", ladderTopology.climbColumnBottom(top), descentLip, "top mouth reserved by another NPC");
                        }
                        // If the queue does not take the tick, the soldier still walks to the
                        // descent lip and may commit below, even without the reservation.
                        if (!ownsTopEntry) {
                            ladderTraversal.queue(top, MedievalSoldierLadderTraversalController.Direction.DOWN);
                            if (ladderTraversal.tickQueue(route, speed)) {
                                stuckTicks = 0;
                                collisionTicks = 0;
                                return;
                            }
                        }
                        if (ladderTraversal.approachEntryLip(route, descentLip, top, speed, MedievalSoldierLadderTraversalController.Direction.DOWN)) {
                            stuckTicks = 0;
                            collisionTicks = 0;
                            return;
                        }
                        // Committing downward starts a sink of at least 0.085 per tick while
                        // steering toward the rung centre.
                        ladderTraversal.commit(top, MedievalSoldierLadderTraversalController.Direction.DOWN);
                        climbWaypoint = null;
                        route.stop();
                        double tx = top.getX() + 0.5 - soldier.getX();
                        double tz = top.getZ() + 0.5 - soldier.getZ();
                        double len = Math.sqrt(Math.max(1.0E-4, tx * tx + tz * tz));
                        Vec3 current = soldier.getDeltaMovement();
                        soldier.setDeltaMovement(current.x * 0.06 + tx / len * 0.16, Math.min(current.y, -0.085), current.z * 0.06 + tz / len * 0.16);
                        soldier.hasImpulse = true;
                        soldier.fallDistance = 0.0F;
                        repathCooldown = 1;
                        if (tryUseClimbable(targetX, targetY, targetZ, speed)) updateStuckState(spatialDistanceSq);
                        return;
                    }
                }
                boolean touchingColumn = ladderTraversal.isTouchingColumn(climbWaypoint);
                BlockPos entry = climbWaypoint;
                // Handles a ground-level entry for a climb up. If no lip can be reached by ground
                // path, the ladder choice is dropped and a new search is allowed at once.
                if (!touchingColumn && targetY > soldier.getY() + 1.45) {
                    BlockPos approach = ladderRouteSelector.findReachableEntryApproach(entry, targetX, targetZ);
                    if (approach == null) {
                        if (ladderDebug.enabled()) ladderDebug.event("ENTRY_APPROACH_INVALID", entry, climbWaypoint, "selected ladder has no ground-path-reachable entry mouth");
                        ladderTraversal.clearApproach();
                        climbWaypoint = null;
                        climbSearchCooldown = 0;
                        route.stop();
                        return;
                    }
                    if (ladderDebug.enabled()) ladderDebug.state("APPROACH_BOTTOM", entry, approach, "targetY=" + String.format(Locale.ROOT, "%.2f", targetY));
                    if (ladderTraversal.approachEntryLip(route, approach, entry, speed, MedievalSoldierLadderTraversalController.Direction.UP)) {
                        updateStuckState(spatialDistanceSq);
                        return;
                    }
                    long now = soldier.level().getGameTime();
                    // This entry is reserved for 20 ticks. A soldier that loses it queues on the
                    // entry and walks to the topology's queue point at no more than 0.84 speed, or
                    // stops if there is none.
                    if (!MedievalSoldierCrowdCoordinator.tryReserve(soldier.level().dimension(), entry, MedievalSoldierCrowdCoordinator.Lane.CLIMB, soldier.getUUID(), now, 20)) {
                        ladderTraversal.clearApproach();
                        ladderTraversal.queue(entry);
                        climbWaypoint = null;
                        Vec3 queuePoint = ladderTopology.findClimbQueuePoint(entry);
                        if (queuePoint != null) route.moveTo(queuePoint.x, queuePoint.y, queuePoint.z, Math.min(speed, 0.84));
                        else route.stop();
                        stuckTicks = 0;
                        collisionTicks = 0;
                        return;
                    }
                    ladderTraversal.commit(entry, MedievalSoldierLadderTraversalController.Direction.UP);
                    climbWaypoint = null;
                    route.stop();
                    repathCooldown = 1;
                    // A jump is triggered only when the entry rung is at or above the feet block,
                    // so the soldier does not jump toward a lower rung.
                    if (entry.getY() >= Mth.floor(soldier.getY())) soldier.getJumpControl().jump();
                    if (tryUseClimbable(targetX, targetY, targetZ, speed)) updateStuckState(spatialDistanceSq);
                    return;
                }
                // Beyond 1.5 blocks the soldier walks toward the rung at the lower of its own Y
                // and the rung Y, so the path aims at the floor rather than at a rung in mid-air.
                if (!touchingColumn && cdist > 2.25) {
                    route.moveTo(climbWaypoint.getX() + 0.5, Math.min(soldier.getY(), climbWaypoint.getY()), climbWaypoint.getZ() + 0.5, speed);
                    updateStuckState(spatialDistanceSq);
                    return;
                }
                if (!touchingColumn) {
                    route.moveTo(climbWaypoint.getX() + 0.5, soldier.getY(), climbWaypoint.getZ() + 0.5, speed);
                    updateStuckState(spatialDistanceSq);
                    return;
                }
                // Once the soldier is touching the column, the climb direction comes from the
                // target height and the commitment replaces the approach.
                ladderTraversal.commit(entry, ladderTraversal.directionTowardTarget(targetY));
                climbWaypoint = null;
                if (tryUseClimbable(targetX, targetY, targetZ, speed)) {
                    updateStuckState(spatialDistanceSq);
                    return;
                }
            }
        }

        // Right after a rescue step, the recovery check is skipped. Otherwise, a soldier that has
        // already placed recovery blocks keeps building while the recovery state allows it.
        if (rescueContinuationTicks > 0) {
            rescueContinuationTicks--;
        } else if (!soldier.getRecoveryStateForNavigation().getPlacedBlocks().isEmpty()
                && soldier.getRecoveryStateForNavigation().canUseEmergencyBlock(soldier)
                && tryEmergencyRescueBlock(speed)) {
            return;
        }
        // collisionTicks rises only while pushing into something on the ground, and decays by one
        // on every other tick.
        if (soldier.horizontalCollision && soldier.onGround()) collisionTicks++;
        else collisionTicks = Math.max(0, collisionTicks - 1);
        // Probe for a machine blocking the way at most every few ticks and steer around it
        // through its passing waypoint while that sidestep keeps making progress.
        if (isLadderRouteActive() || soldier.isOnClimbableSurface()
                || Math.abs(dyToGoal) > 0.75
                || distanceSq <= 1.44
                || (!machineCrewApproach
                && (detourTicks > 0 || soldier.tickCount < cannonBypassRetryAge))) {
            // The machine sidestep is skipped on ladders, at more than 0.75 height difference, or
            // within 1.2 blocks of the goal. For non-crew approaches it is also skipped during
            // another detour or inside the retry window.
            cannonBypass = null;
            cannonBypassTicks = 0;
        } else {
            // The sidestep lasts 60 ticks from when a machine is found; when the time runs out,
            // the machine is dropped so the next probe decides again.
            if (cannonBypassTicks > 0) cannonBypassTicks--;
            else cannonBypass = null;
            Vec3 target = new Vec3(targetX, targetY, targetZ);
            // A probe runs only when grounded or colliding. Each probe resets the progress
            // checkpoint to the current position.
            if (cannonBypass == null && (soldier.onGround() || soldier.horizontalCollision)
                    && soldier.tickCount >= cannonBypassNextProbeAge) {
                cannonBypassNextProbeAge = soldier.tickCount + 8;
                cannonBypass = NpcMachineCrewStationPolicy.findBlockingMachine(soldier, target);
                cannonBypassTicks = cannonBypass == null ? 0 : 60;
                cannonBypassProgress = soldier.position();
                cannonBypassProgressAge = soldier.tickCount;
            }
            // The machine the soldier is heading for is never treated as an obstacle.
            if (cannonBypass != null && cannonBypass != targetEntity) {
                if (cannonBypassProgress == null || cannonBypassProgress.distanceToSqr(soldier.position()) >= 0.64) {
                    cannonBypassProgress = soldier.position();
                    cannonBypassProgressAge = soldier.tickCount;
                }
                // A non-crew sidestep counts as stalled after 6 collision ticks, or after 30 ticks
                // without moving 0.8 blocks. It then pauses machine bypasses for 30 ticks and
                // forces both an immediate entity probe and a repath.
                boolean stalled = !machineCrewApproach
                        && (collisionTicks >= 6 || soldier.tickCount - cannonBypassProgressAge >= 30);
                Vec3 waypoint = stalled ? null
                        : NpcMachineCrewStationPolicy.passingWaypoint(cannonBypass, soldier, target);
                if (stalled) {
                    cannonBypassRetryAge = soldier.tickCount + 30;
                    obstacleProbeCooldown = 0;
                    repathCooldown = 0;
                }
                if (waypoint != null) {
                    detourTicks = 0;
                    entityBypassActive = false;
                    entityBypassSecondStage = false;
                    route.stop();
                    // The passing waypoint is fed straight to the move control, bypassing path
                    // finding for this tick.
                    soldier.getMoveControl().setWantedPosition(waypoint.x, waypoint.y, waypoint.z, speed);
                    repathCooldown = 0;
                    if (machineCrewApproach) {
                        // Crew approaches clear collisionTicks here so pressing against the
                        // machine does not build up escalation.
                        collisionTicks = 0;
                    }
                    updateStuckState(spatialDistanceSq);
                    return;
                }
                cannonBypass = null;
                cannonBypassTicks = 0;
            }
        }

        if (detourTicks > 0) {
            detourTicks--;
            double ddx = detourX - soldier.getX();
            double ddz = detourZ - soldier.getZ();
            // Arriving within 1 block ends a single-stage detour. For a two-stage entity bypass,
            // arrival switches the target to the exit point with 100 ticks.
            if (ddx * ddx + ddz * ddz <= 1.0) {
                if (entityBypassSecondStage) {
                    detourX = bypassExitX;
                    detourY = bypassExitY;
                    detourZ = bypassExitZ;
                    entityBypassSecondStage = false;
                    detourTicks = 100;
                    route.stop();
                    route.moveTo(detourX, detourY, detourZ, speed);
                    repathCooldown = 8;
                } else {
                    detourTicks = 0;
                    entityBypassActive = false;
                    repathCooldown = 0;
                }
            } else if (route.isIdle()) {
                pathMemory.markFailed(BlockPos.containing(detourX, detourY, detourZ), soldier.level().getGameTime(), 80);
                detourTicks = 0;
                entityBypassSecondStage = false;
                entityBypassActive = false;
                repathCooldown = 0;
            } else if (repathCooldown-- <= 0) {
                route.moveTo(detourX, detourY, detourZ, speed);
                repathCooldown = 6;
            }
            if (detourTicks <= 0) {
                entityBypassSecondStage = false;
                entityBypassActive = false;
            }
            updateStuckState(spatialDistanceSq);
            return;
        }

        if (obstacleProbeCooldown > 0) obstacleProbeCooldown--;
        // The probe runs every 4 to 6 ticks, and only when farther than 0.8 blocks for crew
        // approaches or 1.2 blocks otherwise.
        if (obstacleProbeCooldown <= 0 && distanceSq > (machineCrewApproach ? 0.64 : 1.44)) {
            obstacleProbeCooldown = 4 + Math.floorMod(soldier.getId(), 3);
            AABB blockingEntity = corridorEvaluator.physicalEntityBlockingAhead(targetX, targetZ, targetEntity);
            // A blocker 1.6 or more wide on either axis first gets the two-stage bypass. Smaller
            // blockers, or a failed bypass, fall through to a side detour.
            if (blockingEntity != null
                    && ((isLargeEntityFootprint(blockingEntity)
                    && tryPhysicalEntityBypass(blockingEntity, targetX, targetZ, speed, targetEntity))
                    || tryDetour(targetX, targetY, targetZ, speed, targetEntity))) {
                collisionTicks = 0;
                stuckTicks = 0;
                updateStuckState(spatialDistanceSq);
                return;
            }
        }

        // The ordinary route refresh runs every 10 ticks, or at once when the route is idle.
        if (repathCooldown-- <= 0 || route.isIdle()) {
            if (targetEntity != null) route.moveTo(targetEntity, speed);
            else route.moveTo(targetX, targetY, targetZ, speed);
            repathCooldown = 10;
        }
        updateStuckState(spatialDistanceSq);
        if (crowdDetourCooldown > 0) crowdDetourCooldown--;
        // Crowd handling needs more than 2 blocks to go, either 20 stuck ticks or 8 collision
        // ticks, and another soldier ahead.
        if (distanceSq > 4.0 && crowdDetourCooldown <= 0
                && (stuckTicks >= 20 || collisionTicks >= 8)
                && corridorEvaluator.hasSoldierBlockingAhead(targetX, targetZ, targetEntity)) {
            // In a narrow passage the soldier tries to hold the projected chokepoint cell for 18
            // ticks. If it gets the cell, it keeps its route and only bleeds collisionTicks.
            if (corridorEvaluator.isNarrowPassage(targetX, targetZ)) {
                BlockPos queueCell = corridorEvaluator.projectedPassageCell(targetX, targetZ);
                long now = soldier.level().getGameTime();
                if (queueCell != null && MedievalSoldierCrowdCoordinator.tryReserve(
                        soldier.level().dimension(), queueCell,
                        MedievalSoldierCrowdCoordinator.Lane.CHOKEPOINT, soldier.getUUID(), now, 18)) {
                    crowdDetourCooldown = 5;
                    collisionTicks = Math.max(0, collisionTicks - 2);
                    return;
                }
                // If the chokepoint is held by someone else, the soldier steps back 0.35 blocks
                // away from the target at 0.55 speed, when that point is safe. For example, with
                // the target due east, the yield point lies 0.35 blocks west.
                route.stop();
                double vx = targetX - soldier.getX();
                double vz = targetZ - soldier.getZ();
                double len = Math.sqrt(Math.max(1.0E-4, vx * vx + vz * vz));
                double yieldX = soldier.getX() - (vx / len) * 0.35;
                double yieldZ = soldier.getZ() - (vz / len) * 0.35;
                Vec3 yieldPoint = new Vec3(yieldX, soldier.getY(), yieldZ);
                if (soldier.isSafeNavigationPosition(yieldPoint)) {
                    soldier.getMoveControl().setWantedPosition(yieldX, soldier.getY(), yieldZ, 0.55);
                }
                crowdDetourCooldown = 7 + Math.floorMod(soldier.getId(), 7);
                repathCooldown = 2 + Math.floorMod(soldier.getId(), 3);
                collisionTicks = Math.max(0, collisionTicks - 3);
                return;
            }
            // In open ground the crowd case becomes a side detour, followed by a 12-tick cooldown
            // on success or 6 on failure.
            if (tryDetour(targetX, targetY, targetZ, speed, targetEntity)) {
                crowdDetourCooldown = 12;
                collisionTicks = 0;
                stuckTicks = 0;
                return;
            }
            crowdDetourCooldown = 6;
        }

        // Escalation needs more than 2.5 blocks to go (0.8 for crew approaches), an idle route or
        // 35 stuck ticks, and either 6 collision ticks or 25 stuck ticks. It tries, in order, a
        // side detour, a rescue block from 60 stuck ticks, and wide recovery from 50.
        if (distanceSq > (machineCrewApproach ? 0.64 : 6.25) && (route.isIdle() || stuckTicks >= 35) && (collisionTicks >= 6 || stuckTicks >= 25)) {
            if (tryDetour(targetX, targetY, targetZ, speed, targetEntity)) {
                collisionTicks = 0;
                stuckTicks = 0;
            } else if (stuckTicks >= 60 && tryEmergencyRescueBlock(speed)) {
                collisionTicks = 0;
                stuckTicks = 20;
            } else if (stuckTicks >= 50 && tryWideRecovery(targetX, targetY, targetZ, speed)) {
                collisionTicks = 0;
                stuckTicks = 10;
            }
        }
    }

    /**
     * Abandoning a climb avoids the committed column, or the exit column, for 100 ticks and frees
     * both ladder lanes. It clears ladder waypoints and sets both ladder cooldowns to at least 12.
     * Horizontal speed is cut to a quarter and any upward speed is removed, so the soldier drops
     * off instead of floating.
     */
    private void abandonClimbSegment() {
        ladderRouteSelector.avoidColumn(
                ladderTraversal.committedColumn() != null ? ladderTraversal.committedColumn() : climbExitColumn,
                100);
        MedievalSoldierCrowdCoordinator.releaseOwned(
                soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB);
        MedievalSoldierCrowdCoordinator.releaseOwned(
                soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT);
        ladderTraversal.clearQueue();
        ladderTraversal.clearCommitment();
        climbWaypoint = null;
        passageWaypoint = null;
        climbExitWaypoint = null;
        climbExitColumn = null;
        climbExitTicks = 0;
        recentExitMouth = null;
        recentExitUntil = 0L;
        climbReentryCooldown = Math.max(climbReentryCooldown, 12);
        climbSearchCooldown = Math.max(climbSearchCooldown, 12);
        route.stop();
        Vec3 v = soldier.getDeltaMovement();
        soldier.setDeltaMovement(v.x * 0.25, Math.min(v.y, 0.0), v.z * 0.25);
        soldier.hasImpulse = true;
        repathCooldown = 0;
    }

    /**
     * Steers one tick of a committed climb and returns true when it moved the soldier. It returns
     * false when nothing is committed, or after abandoning because the column, position or planned
     * exit became invalid.
     */
    private boolean tryUseClimbable(double targetX, double targetY, double targetZ, double speed) {
        if (!ladderTraversal.isCommitted()) return false;
        BlockPos bottom = ladderTraversal.committedColumn();
        if (bottom == null || !soldier.level().hasChunkAt(bottom) || !soldier.level().getBlockState(bottom).is(BlockTags.CLIMBABLE)) {
            abandonClimbSegment();
            return false;
        }
        BlockPos top = ladderTopology.climbColumnTop(bottom);
        double sx = bottom.getX() + 0.5 - soldier.getX();
        double sz = bottom.getZ() + 0.5 - soldier.getZ();
        double horizontalSq = sx * sx + sz * sz;
        // The feet block is clamped into the column. For example, a column from 60 to 66 with feet
        // at 58.7 gives contact rung 60.
        int contactY = Mth.clamp(Mth.floor(soldier.getY()), bottom.getY(), top.getY());
        BlockPos contactRung = new BlockPos(bottom.getX(), contactY, bottom.getZ());
        boolean entering = ladderTraversal.isEnteringColumn(
                horizontalSq, ladderTraversal.isTouchingColumn(contactRung));
        // The motion policy judges from height and horizontal offset whether the soldier is still
        // inside the ladder envelope; it is more lenient while entering.
        if (!MedievalSoldierLadderMotionPolicy.insideColumn(
                soldier.getY(), bottom.getY(), top.getY(), horizontalSq, entering)) {
            if (ladderDebug.enabled()) {
                ladderDebug.event("COMMITTED_OUTSIDE_COLUMN", bottom, soldier.blockPosition(),
                        "outside physical ladder envelope");
            }
            abandonClimbSegment();
            return false;
        }
        int rungY = Mth.clamp(Mth.floor(soldier.getY()), bottom.getY(), top.getY());
        BlockPos climbBlock = new BlockPos(bottom.getX(), rungY, bottom.getZ());
        if (!soldier.level().getBlockState(climbBlock).is(BlockTags.CLIMBABLE)) { abandonClimbSegment(); return false; }
        if (soldier.isOnClimbableSurface()) {
            // The entry reservation is kept alive only while the soldier actually holds a
            // climbable surface.
            ladderTraversal.maintainEntryReservation(targetY);
        }

        BlockPos exitRung = ladderTraversal.plannedExitRung();
        BlockPos exitFeet = ladderTraversal.plannedExitFeet();
        boolean ascending = ladderTraversal.isAscending();
        // Without a planned exit, the soldier prefers a rung on the target's floor whose exit lies
        // above the entry rung when ascending, or at or below it when descending. Otherwise the
        // top or bottom of the column is used, and a complete pair is stored for later ticks.
        if (exitRung == null || exitFeet == null) {
            BlockPos floorRung = ladderTopology.findTargetFloorRung(climbBlock, targetX, targetY, targetZ);
            if (floorRung != null) {
                BlockPos candidate = ladderTopology.findClimbExitFrom(floorRung, targetX, targetY, targetZ);
                BlockPos entryRung = ladderTraversal.committedEntryRung();
                if (candidate != null && entryRung != null
                        && (ascending ? candidate.getY() > entryRung.getY()
                        : candidate.getY() <= entryRung.getY())) {
                    exitRung = floorRung;
                    exitFeet = candidate;
                }
            }
            if (exitFeet == null) {
                exitRung = ascending ? top : bottom;
                exitFeet = ascending
                        ? ladderTopology.findClimbExitFrom(top, targetX, targetY, targetZ)
                        : ladderTopology.findClimbBottomExitFrom(bottom, targetX, targetY, targetZ);
            }
            if (exitRung != null && exitFeet != null) ladderTraversal.setPlannedExit(exitRung, exitFeet);
        }
        // The exit rung must lie in this column between bottom and top; anything else means the
        // plan no longer matches the ladder.
        if (exitRung != null
                && (exitRung.getX() != bottom.getX()
                || exitRung.getZ() != bottom.getZ()
                || exitRung.getY() < bottom.getY()
                || exitRung.getY() > top.getY())) {
            abandonClimbSegment();
            return false;
        }
        if (exitFeet != null && exitRung != null) {
            BlockPos mouth = ladderTopology.climbExitMouth(exitRung, exitFeet);
            if (!MedievalSoldierLadderMotionPolicy.exitWithinColumn(
                    bottom.getY(), top.getY(), mouth.getY())
                    || !soldier.level().hasChunkAt(mouth)
                    || !ladderTopology.isConnectorGroundFeet(mouth)) {
                abandonClimbSegment();
                return false;
            }
            // At exit height, beginClimbExit either pushes the soldier off or holds it on the
            // ladder. Both outcomes return true.
            if (MedievalSoldierLadderMotionPolicy.atExit(
                    soldier.getY(), mouth.getY(), ascending) && beginClimbExit(exitRung, exitFeet)) {
                return true;
            }
        }

        BlockPos entry = ladderTraversal.committedEntryRung();
        boolean contact = ladderTraversal.isTouchingColumn(climbBlock);
        // Without contact, the soldier is kept only while within 1.55 blocks vertically of the
        // entry rung.
        boolean nearEntry = entry != null && Math.abs(soldier.getY() - entry.getY()) <= 1.55;
        if (!contact && !nearEntry) { abandonClimbSegment(); return false; }
        // Climbing up with no exit found, the soldier hovers just below the top rather than
        // climbing past it.
        if (ascending && exitFeet == null && soldier.getY() >= top.getY() - 0.10) { holdForClimbExit(top, top.getY(), true); return true; }
        // && binds tighter than ||. The descent ends at the bottom with no exit, or once the
        // soldier is below the bottom and more than 0.55 under the exit feet.
        if (!ascending && (exitFeet == null && soldier.getY() <= bottom.getY() + 0.10
                || soldier.getY() < bottom.getY() && exitFeet != null
                && soldier.getY() < exitFeet.getY() - 0.55)) {
            abandonClimbSegment();
            return false;
        }
        BlockPos descentEntry = ladderTraversal.committedEntryRung();
        // During a descent entry, the soldier is centred with at most 0.09 sideways speed and
        // sinks at least 0.16 per tick.
        if (descentEntry != null && ladderTraversal.needsDescentEntryAssist(descentEntry)) {
            route.stop();
            double centerX = descentEntry.getX() + 0.5 - soldier.getX();
            double centerZ = descentEntry.getZ() + 0.5 - soldier.getZ();
            Vec3 current = soldier.getDeltaMovement();
            soldier.setDeltaMovement(
                    Mth.clamp(current.x * 0.04 + centerX * 0.18, -0.09, 0.09),
                    Math.min(current.y, -0.16),
                    Mth.clamp(current.z * 0.04 + centerZ * 0.18, -0.09, 0.09));
            soldier.hasImpulse = true;
            soldier.fallDistance = 0.0F;
            ladderTraversal.tickProgress();
            repathCooldown = 2;
            return true;
        }
        ladderTraversal.tickProgress();
        double cx = climbBlock.getX() + 0.5 - soldier.getX();
        double cz = climbBlock.getZ() + 0.5 - soldier.getZ();
        double horizontal = Math.sqrt(cx * cx + cz * cz);
        double dirX = horizontal > 1.0E-3 ? cx / horizontal : 0.0;
        double dirZ = horizontal > 1.0E-3 ? cz / horizontal : 0.0;
        // The ascent limit and per-tick vertical speed come from the motion policy, based on the
        // column span and the exit feet height if there is one.
        double ascentLimit = MedievalSoldierLadderMotionPolicy.ascentLimit(
                top.getY(), exitFeet == null ? null : exitFeet.getY());
        double yVelocity = MedievalSoldierLadderMotionPolicy.traversalVelocity(
                soldier.getY(),
                bottom.getY(),
                top.getY(),
                exitFeet == null ? null : exitFeet.getY(),
                ascending);
        // When climbing up without contact, or while more than 0.58 blocks off centre, the soldier
        // moves inward at up to 0.18 per axis. With no contact and no ground underfoot it gets no
        // upward speed.
        if (ascending && (!contact || horizontal > 0.58)) {
            route.stop();
            Vec3 current = soldier.getDeltaMovement();
            soldier.setDeltaMovement(
                    Mth.clamp(current.x * 0.05 + dirX * 0.16, -0.18, 0.18),
                    !contact && !soldier.onGround()
                            ? Math.min(current.y, 0.0)
                            : MedievalSoldierLadderMotionPolicy.boundedAscent(
                                    soldier.getY(), 0.055, ascentLimit),
                    Mth.clamp(current.z * 0.05 + dirZ * 0.16, -0.18, 0.18));
            soldier.hasImpulse = true;
            soldier.fallDistance = 0;
            repathCooldown = 2;
            return true;
        }
        // On the ladder, the soldier stays centred at up to 0.11 per axis and takes its vertical
        // speed from the policy.
        Vec3 current = soldier.getDeltaMovement();
        route.stop();
        soldier.setDeltaMovement(
                Mth.clamp(current.x * 0.14 + dirX * 0.09, -0.11, 0.11),
                yVelocity,
                Mth.clamp(current.z * 0.14 + dirZ * 0.09, -0.11, 0.11));
        soldier.hasImpulse = true;
        soldier.fallDistance = 0;
        repathCooldown = 3;
        return true;
    }

    /**
     * Keeps the soldier on the rung column at the policy's hold height while the exit mouth is
     * busy. It pulls toward the rung centre at up to 0.065 per axis and moves vertically by 0.16
     * of the gap, within -0.085 to 0.055. For example, a gap of 0.5 gives 0.08, which is capped to
     * 0.055.
     */
    private void holdForClimbExit(BlockPos rung, int exitY, boolean ascending) {
        route.stop();
        double centerX = rung.getX() + 0.5 - soldier.getX();
        double centerZ = rung.getZ() + 0.5 - soldier.getZ();
        BlockPos bottom = ladderTopology.climbColumnBottom(rung);
        BlockPos top = ladderTopology.climbColumnTop(rung);
        double holdY = MedievalSoldierLadderMotionPolicy.busyHoldY(
                bottom.getY(), top.getY(), exitY, ascending);
        double dy = holdY - soldier.getY();
        Vec3 current = soldier.getDeltaMovement();
        soldier.setDeltaMovement(
                Mth.clamp(current.x * 0.05 + centerX * 0.14, -0.065, 0.065),
                Mth.clamp(dy * 0.16, -0.085, 0.055),
                Mth.clamp(current.z * 0.05 + centerZ * 0.14, -0.065, 0.065));
        soldier.hasImpulse = true;
        soldier.fallDistance = 0;
        if (ladderDebug.enabled()) ladderDebug.state("EXIT_QUEUE", ladderTraversal.committedColumn(), rung, "exit occupied; holding within ladder");
    }

    /**
     * Claims the exit mouth for 24 ticks when it is not blocked. It then trades the CLIMB lane for
     * CLIMB_EXIT, ends the commitment and starts the 32-tick exit walk that tickInternal drives.
     * On failure the soldier holds on the ladder. Both cases return true.
     */
    private boolean beginClimbExit(BlockPos rung, BlockPos climbExit) {
        BlockPos exitMouth = ladderTopology.climbExitMouth(rung, climbExit);
        long now = soldier.level().getGameTime();
        if (!ladderTopology.isClimbExitBlocked(exitMouth) && MedievalSoldierCrowdCoordinator.tryReserve(
                soldier.level().dimension(), exitMouth,
                MedievalSoldierCrowdCoordinator.Lane.CLIMB_EXIT, soldier.getUUID(), now, 24)) {
            MedievalSoldierCrowdCoordinator.releaseOwned(
                    soldier.getUUID(), MedievalSoldierCrowdCoordinator.Lane.CLIMB);
            climbExitColumn = ladderTraversal.committedColumn();
            ladderTraversal.clearCommitment();
            climbWaypoint = null;
            climbExitWaypoint = exitMouth.immutable();
            climbExitTicks = 32;
            double ex = exitMouth.getX() + 0.5 - soldier.getX();
            double ez = exitMouth.getZ() + 0.5 - soldier.getZ();
            double len = Math.sqrt(ex * ex + ez * ez);
            if (len > 1.0E-3) { ex /= len; ez /= len; }
            // Push off toward the exit mouth with lateral momentum to leave the ladder.
            Vec3 current = soldier.getDeltaMovement();
            route.stop();
            // A push of 0.285 toward the mouth gives the lateral momentum. The soldier rises 0.075
            // when the mouth is more than 0.1 above the feet; otherwise it moves a tenth of the
            // gap, within -0.085 to 0.025.
            soldier.setDeltaMovement(
                    current.x * 0.06 + ex * 0.285,
                    exitMouth.getY() > soldier.getY() + 0.10
                            ? 0.075
                            : Mth.clamp((exitMouth.getY() - soldier.getY()) * 0.10, -0.085, 0.025),
                    current.z * 0.06 + ez * 0.285);
            soldier.hasImpulse = true;
            soldier.fallDistance = 0;
            repathCooldown = 2;
            return true;
        }
        if (ladderDebug.enabled()) ladderDebug.state("EXIT_RESERVED", ladderTraversal.committedColumn(), exitMouth, "waiting for ladder mouth; selectedExit=" + climbExit);
        holdForClimbExit(rung, exitMouth.getY(), ladderTraversal.isAscending());
        // Waiting for a busy mouth delays the next repath by 4 to 7 ticks, depending on the id.
        repathCooldown = 4 + Math.floorMod(soldier.getId(), 4);
        return true;
    }

    /**
     * Searches the square rings at Chebyshev distance 2, 3 and 4 around the feet, at the same
     * level, one up and one down. The first ring with any free walkable cell wins. Cells more than
     * 9 squared units farther from the target are skipped. The score is target distance squared
     * plus 0.2 times travel squared. For example, 90 plus 0.2 times 16 gives 93.2. The best cell
     * becomes a 35-tick detour.
     */
    private boolean tryWideRecovery(double targetX, double targetY, double targetZ, double speed) {
        BlockPos center = soldier.blockPosition(); Vec3 best = null; double bestScore = Double.MAX_VALUE; double currentTargetSq = soldier.distanceToSqr(targetX, targetY, targetZ);
        for (int ring = 2; ring <= 4; ring++) {
            for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos feet = center.offset(dx, dy, dz); if (!isWalkableFeet(feet)) continue;
                    Vec3 candidate = new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                    if (!corridorEvaluator.isStandingSpaceFree(candidate, null)) continue;
                    double targetSq = candidate.distanceToSqr(targetX, targetY, targetZ); if (targetSq > currentTargetSq + 9.0) continue;
                    double score = targetSq + soldier.distanceToSqr(candidate) * 0.2; if (score < bestScore) { bestScore = score; best = candidate; }
                }
            }
            if (best != null) break;
        }
        if (best == null) return false;
        detourX = best.x; detourY = best.y; detourZ = best.z; detourTicks = 35; entityBypassSecondStage = false; entityBypassActive = false; route.stop(); route.moveTo(detourX, detourY, detourZ, speed); repathCooldown = 6; return true;
    }

    /**
     * Places a rescue block only on the server and only below the accident origin, choosing the
     * soldier's own cell or a neighbour toward the origin. After recording the block, it jumps
     * when the block is in its own cell and detours onto the block's top for 30 ticks.
     */
    private boolean tryEmergencyRescueBlock(double speed) {
        if (!(soldier.level() instanceof ServerLevel world)) return false;
        if (!soldier.getRecoveryStateForNavigation().canUseEmergencyBlock(soldier)) return false;
        BlockPos origin = soldier.getRecoveryStateForNavigation().getAccidentOrigin();
        if (origin == null) return false;
        BlockPos current = soldier.blockPosition();
        int stepY = current.getY();
        // The step's top must not rise above the origin height, so a soldier already level with it
        // builds nothing.
        if (stepY + 1 > origin.getY()) return false;
        double toOriginX = origin.getX() + 0.5 - soldier.getX();
        double toOriginZ = origin.getZ() + 0.5 - soldier.getZ();
        double originLen = Math.sqrt(toOriginX * toOriginX + toOriginZ * toOriginZ);
        // When standing directly under the origin, the direction falls back to +X so the
        // normalisation below never divides by zero.
        if (originLen < 1.0E-3) { toOriginX = 1.0; toOriginZ = 0.0; originLen = 1.0; }
        toOriginX /= originLen; toOriginZ /= originLen;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos localStep = current;
        // The soldier's own cell scores -1. A neighbour scores its squared distance to the origin
        // minus half the dot product, which cannot drop below about -0.71, so a placeable own cell
        // always wins.
        if (canPlaceEmergencyStep(world, localStep, origin)) { best = localStep; bestScore = -1.0; }
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oz == 0) continue;
                BlockPos place = new BlockPos(current.getX() + ox, stepY, current.getZ() + oz);
                if (!canPlaceEmergencyStep(world, place, origin)) continue;
                double dot = ox * toOriginX + oz * toOriginZ;
                // Neighbours that do not lie meaningfully toward the origin (dot at or below 0.05)
                // are skipped.
                if (dot <= 0.05) continue;
                double dx = place.getX() - origin.getX(); double dz = place.getZ() - origin.getZ();
                double score = dx * dx + dz * dz - dot * 0.5;
                if (score < bestScore) { bestScore = score; best = place; }
            }
        }
        if (best == null) return false;
        // Placement can fail; then nothing is recorded and the soldier stays in its normal phases.
        if (!world.setBlockAndUpdate(best, ModBlocks.NPC_RESCUE_BLOCK.defaultBlockState())) return false;
        soldier.getRecoveryStateForNavigation().recordPlacedBlock(best);
        rescueContinuationTicks = 14;
        if (best.equals(current)) {
            Vec3 velocity = soldier.getDeltaMovement();
            soldier.setDeltaMovement(velocity.x, Math.max(velocity.y, 0.42), velocity.z);
            soldier.hasImpulse = true;
            soldier.getJumpControl().jump();
        }
        detourX = best.getX() + 0.5;
        detourY = best.getY() + 1.0;
        detourZ = best.getZ() + 0.5;
        detourTicks = 30;
        entityBypassSecondStage = false;
        entityBypassActive = false;
        route.stop();
        route.moveTo(detourX, detourY, detourZ, speed);
        repathCooldown = 6;
        return true;
    }

    /**
     * A cell is valid only within one block horizontally of the soldier, with its top no higher
     * than the origin. It must be air or replaceable, sit on a block with a collision shape, and
     * have an empty feet and head space above it. The feet cell must not be a door, fence gate or
     * climbable.
     */
    private boolean canPlaceEmergencyStep(ServerLevel world, BlockPos place, BlockPos origin) {
        BlockPos current = soldier.blockPosition();
        if (Math.abs(place.getX() - current.getX()) > 1 || Math.abs(place.getZ() - current.getZ()) > 1) return false;
        if (place.getY() + 1 > origin.getY()) return false;
        BlockState state = world.getBlockState(place);
        if (!state.isAir() && !state.canBeReplaced()) return false;
        BlockPos support = place.below();
        if (world.getBlockState(support).getCollisionShape(world, support).isEmpty()) return false;
        BlockPos feetOnStep = place.above();
        BlockPos headOnStep = feetOnStep.above();
        if (!world.getBlockState(feetOnStep).getCollisionShape(world, feetOnStep).isEmpty()) return false;
        if (!world.getBlockState(headOnStep).getCollisionShape(world, headOnStep).isEmpty()) return false;
        BlockState feetState = world.getBlockState(feetOnStep);
        return !(feetState.getBlock() instanceof DoorBlock)
                && !(feetState.getBlock() instanceof FenceGateBlock)
                && !feetState.is(BlockTags.CLIMBABLE);
    }

    /**
     * Samples only on the soldier's staggered fifth tick. Moving less than about 0.16 blocks
     * (0.025 squared) while more than 2.5 blocks from the goal adds 5 stuck ticks. Any other
     * sample removes 5, down to 0.
     */
    private void updateStuckState(double distanceSq) {
        if (!soldier.isStaggeredAiTick(5)) return;
        double movedX = soldier.getX() - lastX, movedY = soldier.getY() - lastY, movedZ = soldier.getZ() - lastZ;
        boolean barelyMoved = movedX * movedX + movedY * movedY + movedZ * movedZ < 0.025;
        if (barelyMoved && distanceSq > 6.25) stuckTicks += 5; else stuckTicks = Math.max(0, stuckTicks - 5);
        lastX = soldier.getX(); lastY = soldier.getY(); lastZ = soldier.getZ();
    }

    /**
     * A body 1.6 or more blocks wide on either axis counts as large.
     */
    private static boolean isLargeEntityFootprint(AABB body) {
        return body.maxX - body.minX >= 1.6 || body.maxZ - body.minZ >= 1.6;
    }

    private boolean tryPhysicalEntityBypass(
            AABB obstacle,
            double targetX,
            double targetZ,
            double speed,
            @Nullable Entity targetEntity
    ) {
        // Project the obstacle's horizontal corners onto the travel direction and its
        // side axis to size an entry and an exit waypoint beside it.
        double dx = targetX - soldier.getX();
        double dz = targetZ - soldier.getZ();
        double length = Math.hypot(dx, dz);
        if (length < 1.0E-3) return false;
        double forwardX = dx / length;
        double forwardZ = dz / length;
        // The side axis is the forward direction turned a quarter circle in the horizontal plane.
        double sideX = -forwardZ;
        double sideZ = forwardX;
        double near = Double.POSITIVE_INFINITY;
        double far = Double.NEGATIVE_INFINITY;
        double left = Double.POSITIVE_INFINITY;
        double right = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{obstacle.minX, obstacle.maxX}) {
            for (double z : new double[]{obstacle.minZ, obstacle.maxZ}) {
                double relativeX = x - soldier.getX();
                double relativeZ = z - soldier.getZ();
                double along = relativeX * forwardX + relativeZ * forwardZ;
                double across = relativeX * sideX + relativeZ * sideZ;
                near = Math.min(near, along);
                far = Math.max(far, along);
                left = Math.min(left, across);
                right = Math.max(right, across);
            }
        }
        // An obstacle that ends more than 0.3 blocks behind the soldier needs no bypass.
        if (far < -0.3) return false;
        // The lateral offset is half the soldier's width plus 0.85 beyond the obstacle's outer
        // edge.
        double clearance = soldier.getBbWidth() * 0.5 + 0.85;
        // The entry point sits 0.9 before the near face but never more than 0.5 ahead. For
        // example, a near face 3 blocks ahead gives min(2.1, 0.5) = 0.5, and one 1 block ahead
        // gives 0.1.
        double entryForward = Math.min(near - 0.9, 0.5);
        double exitForward = far + 1.1;
        // UUID parity fixes each soldier's preferred side, so the same soldier always tries the
        // same side first and a group splits around an obstacle.
        int preferredSign = (soldier.getUUID().hashCode() & 1) == 0 ? 1 : -1;
        Vec3 start = soldier.position();
        for (int pass = 0; pass < 2; pass++) {
            int sign = pass == 0 ? preferredSign : -preferredSign;
            double sideways = sign > 0 ? right + clearance : left - clearance;
            Vec3 entry = findNearbyWalkable(
                    soldier.getX() + forwardX * entryForward + sideX * sideways,
                    soldier.getY(),
                    soldier.getZ() + forwardZ * entryForward + sideZ * sideways);
            if (entry == null || !corridorEvaluator.isPhysicalDetourClear(entry, targetEntity)) continue;
            Vec3 exit = findNearbyWalkable(
                    soldier.getX() + forwardX * exitForward + sideX * sideways,
                    soldier.getY(),
                    soldier.getZ() + forwardZ * exitForward + sideZ * sideways);
            // The exit must have free standing space and a clear segment from the entry. The entry
            // must also lie at least about 0.71 blocks away (0.5 squared), so the bypass actually
            // moves the soldier.
            if (exit == null || !corridorEvaluator.isStandingSpaceFree(exit, targetEntity)
                    || !corridorEvaluator.isPhysicalSegmentClear(entry, exit, targetEntity)
                    || start.distanceToSqr(entry) < 0.5) continue;
            detourX = entry.x;
            detourY = entry.y;
            detourZ = entry.z;
            bypassExitX = exit.x;
            bypassExitY = exit.y;
            bypassExitZ = exit.z;
            // Both flags are set so the detour phase goes on to the exit, and so a moved goal can
            // cancel the bypass; the bypass gets 75 ticks.
            entityBypassSecondStage = true;
            entityBypassActive = true;
            bypassGoalX = targetX;
            bypassGoalZ = targetZ;
            detourTicks = 75;
            repathCooldown = 0;
            route.stop();
            route.moveTo(detourX, detourY, detourZ, speed);
            return true;
        }
        return false;
    }

    /**
     * Tries candidate points beside the line to the target, from the nearest sideways offset (1.5,
     * 2.25, then 3.25) and the farthest forward (2.0, 1.0, then 0.25), preferred side first. It
     * takes the first walkable, clear cell that is not marked failed in the path memory, and sets
     * a 35-tick detour to it.
     */
    private boolean tryDetour(double targetX, double targetY, double targetZ, double speed,
            @Nullable Entity targetEntity) {
        double dirX = targetX - soldier.getX();
        double dirZ = targetZ - soldier.getZ();
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 1.0E-3) return false;
        dirX /= length;
        dirZ /= length;
        double sideX = -dirZ;
        double sideZ = dirX;
        int preferredSign = (soldier.getUUID().hashCode() & 1) == 0 ? 1 : -1;
        double[] sideDistances = new double[]{1.5, 2.25, 3.25};
        double[] forwardDistances = new double[]{2.0, 1.0, 0.25};
        for (double sideDistance : sideDistances) {
            for (double forwardDistance : forwardDistances) {
                for (int pass = 0; pass < 2; pass++) {
                    int sign = pass == 0 ? preferredSign : -preferredSign;
                    double x = soldier.getX() + dirX * forwardDistance + sideX * sideDistance * sign;
                    double z = soldier.getZ() + dirZ * forwardDistance + sideZ * sideDistance * sign;
                    Vec3 walkable = findNearbyWalkable(x, soldier.getY(), z);
                    if (walkable != null && corridorEvaluator.isPhysicalDetourClear(walkable, targetEntity)) {
                        BlockPos detourPos = BlockPos.containing(walkable);
                        long now = soldier.level().getGameTime();
                        // Cells recorded as failed when an earlier detour route went idle are
                        // skipped here until their mark expires.
                        if (pathMemory.isTemporarilyBlocked(detourPos, now)) continue;
                        detourX = walkable.x;
                        detourY = walkable.y;
                        detourZ = walkable.z;
                        entityBypassSecondStage = false;
                        entityBypassActive = false;
                        detourTicks = 35;
                        repathCooldown = 0;
                        route.stop();
                        route.moveTo(detourX, detourY, detourZ, speed);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Snaps a rough point to a nearby standable position, searching relative to the soldier's
     * current block; it returns null when none is found.
     */
    @Nullable
    private Vec3 findNearbyWalkable(double x, double y, double z) {
        return nodeEvaluator.findNearbyWalkable(soldier.level(), soldier.blockPosition(), x, y, z);
    }

    private boolean isWalkableFeet(BlockPos feet) {
        return nodeEvaluator.isWalkableFeet(soldier.level(), feet);
    }

    private Vec3 resolveBlockTarget(BlockPos target, boolean targetIsFloorBlock) {
        return nodeEvaluator.resolveBlockTarget(soldier.level(), target, targetIsFloorBlock);
    }

    /**
     * Public lookup of a walkable spot within the given radius of a block; the soldier's position
     * is passed to the node evaluator as a reference.
     */
    @Nullable
    public Vec3 findWalkableNear(BlockPos center, int radius) {
        return nodeEvaluator.findWalkableNear(soldier.level(), center, radius, soldier.position());
    }
}
