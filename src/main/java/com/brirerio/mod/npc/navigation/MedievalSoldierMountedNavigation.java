/*
 * Drives a horse along a waypoint list from MedievalHorsePathfinder toward a goal that is meant to
 * be re-sent each tick through moveTo. moveTo decides when to replan: a far new target, a finished
 * route once the retry time has passed, a drifting goal after the minimum replan interval, or two
 * stalled progress windows. A null plan counts as a deferred search retried within a few ticks,
 * while an empty plan counts as a failure with exponential backoff. tick drops the route when
 * requests stop and freezes the yaw while idle, and isPursuingWithProgress reports the grace
 * windows recorded along the way.
 */
package com.brirerio.mod.npc.navigation;

import java.util.List;

import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class MedievalSoldierMountedNavigation {
    private static final double ARRIVAL_RADIUS = 1.35;
    private static final double WAYPOINT_RADIUS = 0.7;
    private static final int STUCK_WINDOW_TICKS = 25;
    private static final int MIN_REPLAN_TICKS = 14;
    private static final int MAX_FAILURE_RETRY_TICKS = 90;

    // Grace periods during which a blocked mounted soldier still counts as pursuing.
    private static final int RECENT_PROGRESS_TICKS = 60;
    private static final int DEFERRED_SEARCH_GRACE_TICKS = 65;
    private static final int DEFERRED_RETRY_MIN_TICKS = 2;
    private static final int DEFERRED_RETRY_SPREAD_TICKS = 3;

    private final Horse horse;
    private List<Vec3> route = List.of();
    private int waypoint;

    @Nullable private Vec3 requestedGoal;
    @Nullable private Vec3 plannedGoal;
    private double requestedSpeed;
    /**
     * The starting ages make the first request count as stale for isPursuingWithProgress and make
     * the first replan interval already elapsed.
     */
    private int ageOfLastRequest = -100;
    private int ageOfLastPlan = -1000;
    /**
     * Tick count before which no new plan may start; 0 means planning is allowed right away.
     */
    private int retryAfter;
    private int consecutiveFailures;
    private int noProgressWindows;

    // Progress is tracked separately from route existence: a soldier may be
    // searching around an obstacle for several ticks without an accepted route.
    private int lastMeaningfulMovementAge = -1;
    private int firstDeferredSearchAge = -1;
    private int lastProgressCheck;
    @Nullable private Vec3 progressPosition;
    private int jumpCooldown;
    private float lastMovingYaw;
    private int stationaryTicks;
    private boolean hasMovingYaw;

    public MedievalSoldierMountedNavigation(Horse horse) {
        this.horse = horse;
    }

    public void tick() {
        if (horse == null || !horse.isAlive()) return;
        if (jumpCooldown > 0) --jumpCooldown;

        // A target may disappear for a tick or two, but mounted route memory must
        // not survive into an unrelated mission.
        if (horse.tickCount - ageOfLastRequest > 3 && !route.isEmpty()) stop();

        if (!isIdle()) {
            stationaryTicks = 0;
            lastMovingYaw = horse.getYRot();
            hasMovingYaw = true;
            return;
        }

        // While standing still, hold the last moving yaw so idle look control
        // does not jitter the horse's rotation.
        Vec3 velocity = horse.getDeltaMovement();
        double horizontalSq = velocity.x * velocity.x + velocity.z * velocity.z;
        // 1.6e-3 squared is a horizontal speed of 0.04 blocks per tick; below that, after 5 still
        // ticks, the last moving yaw is reapplied every tick.
        if (horizontalSq >= 1.6e-3) {
            lastMovingYaw = horse.getYRot();
            hasMovingYaw = true;
            stationaryTicks = 0;
        } else if (hasMovingYaw && ++stationaryTicks >= 5) {
            horse.setYRot(lastMovingYaw);
            horse.yBodyRot = lastMovingYaw;
        }
    }

    public void moveTo(Vec3 goal, double speed) {
        if (horse == null || !horse.isAlive() || goal == null) return;
        ageOfLastRequest = horse.tickCount;
        requestedSpeed = speed;
        double distanceToGoal = horizontalDistance(horse.position(), goal);
        // Inside 1.35 blocks both horizontally and vertically the horse has arrived, so the route
        // is dropped but the goal is remembered so the next call is not treated as a new target.
        if (distanceToGoal < ARRIVAL_RADIUS && Math.abs(horse.getY() - goal.y) < ARRIVAL_RADIUS) {
            clearRoute();
            requestedGoal = goal;
            return;
        }
        // A jump of more than 12 blocks counts as a new target and resets backoff and grace
        // tracking; a shift of more than 3.5 blocks only forces a replan once the minimum interval
        // has passed.
        boolean explicitNewTarget = requestedGoal == null
            || requestedGoal.distanceToSqr(goal) > 12.0 * 12.0;
        boolean driftingTarget = requestedGoal != null
            && requestedGoal.distanceToSqr(goal) > 3.5 * 3.5;
        if (explicitNewTarget) {
            clearRoute();
            retryAfter = 0;
            consecutiveFailures = 0;
            lastMeaningfulMovementAge = -1;
            firstDeferredSearchAge = -1;
        }
        requestedGoal = goal;
        boolean routeFinished = waypoint >= route.size();
        boolean hasRoute = !routeFinished;
        boolean destinationMoved = plannedGoal != null
            && plannedGoal.distanceToSqr(goal) > 4.0 * 4.0;
        boolean dueForUpdate = horse.tickCount - ageOfLastPlan >= MIN_REPLAN_TICKS;

        // && binds tighter than ||: without a route, planning waits for a new target or
        // retryAfter; with a route, planning needs 14 ticks since the last plan plus a drifting
        // goal or one moved more than 4 blocks from the planned goal.
        boolean mustPlan = !hasRoute
            && (explicitNewTarget || horse.tickCount >= retryAfter)
            || hasRoute && dueForUpdate && (driftingTarget || destinationMoved);
        // Every 25 ticks the distance moved is compared: less than 0.6 blocks with a route and
        // more than 2.6 blocks from the goal counts a stuck window, anything else resets the count
        // and records meaningful movement; two stuck windows drop the route and force a plan.
        if (progressPosition == null) {
            progressPosition = horse.position();
            lastProgressCheck = horse.tickCount;
        } else if (horse.tickCount - lastProgressCheck >= STUCK_WINDOW_TICKS) {
            double travelled = horizontalDistance(horse.position(), progressPosition);
            if (hasRoute && travelled < 0.6 && distanceToGoal > 2.6) {
                ++noProgressWindows;
            } else {
                noProgressWindows = 0;
                if (hasRoute && travelled >= 0.6) {
                    lastMeaningfulMovementAge = horse.tickCount;
                }
            }
            progressPosition = horse.position();
            lastProgressCheck = horse.tickCount;
            if (noProgressWindows >= 2 && horse.tickCount >= retryAfter) {
                clearRoute();
                mustPlan = true;
                noProgressWindows = 0;
            }
        }
        if (mustPlan && horse.tickCount >= retryAfter) {
            // Vanilla navigation is stopped so it does not fight the move control this class
            // drives.
            horse.getNavigation().stop();
            ageOfLastPlan = horse.tickCount;
            plannedGoal = goal;
            List<Vec3> planned = MedievalHorsePathfinder.plan(horse, goal);
            // Resetting ageOfLastPlan keeps the interval from blocking the next attempt, and the
            // retry lands 2 to 4 ticks later, spread by UUID hash; any current route is still
            // followed meanwhile.
            if (planned == null) {
                // Record the first deferred search so callers can keep pursuing
                // during the grace window.
                if (firstDeferredSearchAge < 0) firstDeferredSearchAge = horse.tickCount;
                // Retry after a short, per-horse staggered delay.
                ageOfLastPlan = -1000;
                retryAfter = horse.tickCount
                    + DEFERRED_RETRY_MIN_TICKS
                    + Math.floorMod(horse.getUUID().hashCode(), DEFERRED_RETRY_SPREAD_TICKS);
                followRoute(speed);
                return;
            }
            firstDeferredSearchAge = -1;
            route = planned;
            waypoint = 0;
            if (route.isEmpty()) {
                // The backoff doubles from 6 ticks with failures capped at 5: 6, 12, 24, 48, then
                // 96 plus 0 to 6 ticks of jitter, capped at 90.
                consecutiveFailures = Math.min(5, consecutiveFailures + 1);
                retryAfter = horse.tickCount + Math.min(MAX_FAILURE_RETRY_TICKS,
                    (6 << Math.min(4, consecutiveFailures - 1))
                        + Math.floorMod(horse.getUUID().hashCode(), 7));
            } else {
                consecutiveFailures = 0;
                retryAfter = 0;
                noProgressWindows = 0;
                progressPosition = horse.position();
                lastProgressCheck = horse.tickCount;
                // The first accepted route starts the recent-progress window, so a fresh pursuit
                // counts as progressing before any movement check runs.
                if (lastMeaningfulMovementAge < 0) lastMeaningfulMovementAge = horse.tickCount;
            }
        }
        followRoute(speed);
    }

    /**
     * Skips every waypoint already reached (the final one within 1.35 blocks, the others within
     * 0.7) while staying within 0.65 blocks vertically, and clears the route once all are reached.
     */
    private void followRoute(double speed) {
        if (waypoint >= route.size()) return;
        Vec3 position = horse.position();
        while (waypoint < route.size()) {
            Vec3 next = route.get(waypoint);
            double horizontal = horizontalDistance(position, next);
            double limit = waypoint == route.size() - 1 ? ARRIVAL_RADIUS : WAYPOINT_RADIUS;
            if (horizontal < limit && Math.abs(position.y - next.y) <= 0.65) ++waypoint;
            else break;
        }
        if (waypoint >= route.size()) {
            clearRoute();
            return;
        }
        Vec3 next = route.get(waypoint);
        // Jumps only on the ground, with the 12-tick cooldown expired, for a waypoint more than
        // 0.42 blocks higher and less than 2.1 blocks away horizontally.
        if (jumpCooldown <= 0 && horse.onGround() && next.y > horse.getY() + 0.42
            && horizontalDistance(position, next) < 2.1) {
            // Jump when the next nearby waypoint is a step up.
            horse.getJumpControl().jump();
            jumpCooldown = 12;
        }
        horse.getMoveControl().setWantedPosition(next.x, next.y, next.z, speed);
        stationaryTicks = 0;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    private void clearRoute() {
        route = List.of();
        waypoint = 0;
    }

    public void stop() {
        clearRoute();
        requestedGoal = null;
        plannedGoal = null;
        requestedSpeed = 0.0;
        retryAfter = 0;
        consecutiveFailures = 0;
        noProgressWindows = 0;
        lastMeaningfulMovementAge = -1;
        firstDeferredSearchAge = -1;
        progressPosition = null;
        lastProgressCheck = 0;
        if (horse != null) {
            horse.getNavigation().stop();
            // Aiming the move control at the current position with speed 0 halts any motion left
            // over from the last waypoint.
            horse.getMoveControl().setWantedPosition(horse.getX(), horse.getY(), horse.getZ(), 0.0);
        }
    }

    /**
     * True while the mounted pursuit is still within a bounded path-search or
     * progress grace period.
     */
    public boolean isPursuingWithProgress() {
        if (horse == null || !horse.isAlive() || requestedGoal == null
            || horse.tickCount - ageOfLastRequest > 3) return false;
        // With a route, pursuit counts only if meaningful movement was seen within the last 60
        // ticks; while idle, only within 65 ticks of the first deferred search.
        if (!isIdle()) {
            return lastMeaningfulMovementAge >= 0
                && horse.tickCount - lastMeaningfulMovementAge <= RECENT_PROGRESS_TICKS;
        }
        return firstDeferredSearchAge >= 0
            && horse.tickCount - firstDeferredSearchAge <= DEFERRED_SEARCH_GRACE_TICKS;
    }

    public boolean isIdle() {
        // A missing or dead horse counts as idle.
        return horse == null || !horse.isAlive() || waypoint >= route.size();
    }
}
