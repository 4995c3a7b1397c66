/*
 * Decides each tick whether a unit should drop its current target, and holds a countdown that
 * blocks new target acquisition. shouldForget keeps its unseen-tick count for a single target id
 * and resets it when the id changes. It forgets at once on a dead, removed or null target, on a
 * target beyond range or outside the patrol leash. Otherwise it counts unseen ticks against a
 * grace period, with an optional cap and a tolerance while a mounted route is progressing.
 */
package com.brirerio.mod.npc.core;

import net.minecraft.world.entity.LivingEntity;

/**
 * Stare pentru țintă: ticks fără vizibilitate și cooldown de manual-forget.
 * {@link #shouldForget} returnează adevărat când ținta e invalidă, prea departe,
 * în afara lesei de patrulă sau nevăzută prea mult timp.
 */
public final class NpcCombatTargetState {
    private int lostSightTicks;
    private int manualForgetTicks;
    private java.util.UUID sightTargetId;
    /**
     * -1 means no mounted-progress tick is recorded; otherwise it holds the unseen count from the
     * last tick on which mounted progress was reported.
     */
    private int lastMountedProgressUnseenTick = -1;

    public void tickManualForget() {
        if (manualForgetTicks > 0) manualForgetTicks--;
    }

    public boolean mayAcquireTarget() {
        return manualForgetTicks <= 0;
    }

    public void suppressTargetAcquisition(int ticks) {
        // Only lengthens the block; the counter never goes below zero, so a negative request
        // leaves it as it is.
        manualForgetTicks = Math.max(manualForgetTicks, ticks);
    }

    public void acceptCommandedTarget() {
        manualForgetTicks = 0;
        resetSight();
    }

    public void resetSight() {
        lostSightTicks = 0;
        sightTargetId = null;
        lastMountedProgressUnseenTick = -1;
    }

    public int incrementLostSight() {
        return ++lostSightTicks;
    }

    public boolean shouldForget(LivingEntity target, boolean seen, double distanceSquared,
            double maxDistanceSquared, boolean patrolOk, int gracePeriodTicks) {
        // Passing false and a cap of 0 turns off both the mounted tolerance and the hard cap.
        return shouldForget(target, seen, distanceSquared, maxDistanceSquared, patrolOk,
                gracePeriodTicks, false, 0);
    }

    public boolean shouldForget(LivingEntity target, boolean seen, double distanceSquared,
            double maxDistanceSquared, boolean patrolOk, int gracePeriodTicks,
            boolean mountedProgress, int mountedMaxTicks) {
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return true;
        }
        java.util.UUID targetId = target.getUUID();
        // A new target id must not inherit the unseen time built up against the previous target.
        if (!targetId.equals(sightTargetId)) {
            sightTargetId = targetId;
            lostSightTicks = 0;
            lastMountedProgressUnseenTick = -1;
        }
        if (distanceSquared > maxDistanceSquared || !patrolOk) {
            return true;
        }
        if (seen) {
            lostSightTicks = 0;
            lastMountedProgressUnseenTick = -1;
            return false;
        }
        int unseen = ++lostSightTicks;
        // The cap is checked before mounted progress. With a cap of 100, the 100th unseen tick
        // forgets the target even while the route is progressing.
        if (mountedMaxTicks > 0 && unseen >= mountedMaxTicks) {
            return true;
        }
        if (mountedProgress && mountedMaxTicks > 0) {
            // While the mounted route progresses, unseen time is tolerated up to the hard cap above.
            lastMountedProgressUnseenTick = unseen;
            return false;
        }
        // After progress stops, a fresh grace window runs from the last progressing tick. With a
        // last value of 40 and a grace of 20, unseen ticks 41 to 59 are kept, and at 60 the check
        // below forgets the target.
        if (lastMountedProgressUnseenTick >= 0 && unseen - lastMountedProgressUnseenTick < gracePeriodTicks) {
            return false;
        }
        return unseen >= gracePeriodTicks;
    }
}
