/*
 * Keeps one unit's combat movement memory between ticks: two cooldowns, an engagement anchor tied
 * to a target id, a firing lane tied to a target id, a patrol combat anchor with an idle counter,
 * and a sticky flank side. tick() counts the cooldowns down, and the mark methods raise them. The
 * engagement anchor is fixed at the first position reported for a target and is then used as the
 * centre of the leash check. The patrol anchor lives only while patrol movement continues and
 * combat readiness returns within the idle limit.
 */
package com.brirerio.mod.npc.core;

/**
 * Stare de mișcare în luptă: ancoră de angajare, linie de tragere, ancoră de patrulă și cooldown-uri.
 */
public final class NpcCombatMovementState {
    /**
     * Counted down by tick(); markRepositioned only raises it, and clearRepositioning and clear
     * reset it to zero.
     */
    private int repositionCooldown;
    private int targetRebalanceCooldown;
    /**
     * Zero means no side chosen yet; once set to 1 or -1, nothing in this class resets it.
     */
    private int preferredSide;
    private net.minecraft.world.phys.Vec3 engagementAnchor;
    private java.util.UUID engagementTargetId;
    private net.minecraft.world.phys.Vec3 firingLane;
    private java.util.UUID firingLaneTargetId;
    private net.minecraft.world.phys.Vec3 patrolCombatAnchor;
    private int patrolCombatIdleTicks;

    public void tick() {
        if (repositionCooldown > 0) repositionCooldown--;
        if (targetRebalanceCooldown > 0) targetRebalanceCooldown--;
    }

    /** Anchors at the first known position and resets the idle counter. */
    public net.minecraft.world.phys.Vec3 patrolCombatAnchor(net.minecraft.world.phys.Vec3 current) {
        if (patrolCombatAnchor == null && current != null) patrolCombatAnchor = current;
        patrolCombatIdleTicks = 0;
        return patrolCombatAnchor;
    }

    public void tickPatrolCombatAnchor(boolean patrolMovement, boolean combatReady) {
        if (!patrolMovement) { clearPatrolCombatAnchor(); return; }
        // A combat-ready tick zeroes the idle counter. The counter only grows while an anchor
        // exists, and the anchor is dropped once the counter passes 20: at 20 idle ticks the next
        // non-ready tick makes it 21 and clears the anchor.
        if (combatReady) patrolCombatIdleTicks = 0;
        else if (patrolCombatAnchor != null && ++patrolCombatIdleTicks > 20)
            clearPatrolCombatAnchor();
    }

    public void clearPatrolCombatAnchor() {
        patrolCombatAnchor = null;
        patrolCombatIdleTicks = 0;
    }

    public boolean mayRebalanceTarget() { return targetRebalanceCooldown <= 0; }

    public void markTargetRebalanced(int ticks) {
        // Keeps the longer of the remaining and requested cooldowns, and negative requests count
        // as zero: with 10 remaining, markTargetRebalanced(5) leaves 10.
        targetRebalanceCooldown = Math.max(targetRebalanceCooldown, Math.max(0, ticks));
    }

    public boolean mayReposition() {
        return repositionCooldown <= 0;
    }

    public void beginEngagement(java.util.UUID targetId, net.minecraft.world.phys.Vec3 position) {
        if (targetId == null || position == null) return;
        // The anchor is kept for as long as the same target id is engaged; a different id, or a
        // missing anchor, replaces both the id and the anchor.
        if (!targetId.equals(engagementTargetId) || engagementAnchor == null) {
            engagementTargetId = targetId;
            engagementAnchor = position;
        }
    }

    public net.minecraft.world.phys.Vec3 engagementAnchor() { return engagementAnchor; }

    /** True without an anchor or candidate, otherwise when the candidate lies within the radius. */
    public boolean withinEngagementLeash(net.minecraft.world.phys.Vec3 candidate, double radius) {
        // Compares squared distances, so a radius of 4 accepts candidates up to a squared distance
        // of 16.
        return engagementAnchor == null || candidate == null
                || engagementAnchor.distanceToSqr(candidate) <= radius * radius;
    }

    public void markRepositioned(int ticks) {
        repositionCooldown = Math.max(repositionCooldown, Math.max(0, ticks));
    }

    /** The remembered lane for this target, or null. */
    public net.minecraft.world.phys.Vec3 firingLane(java.util.UUID targetId) {
        // A null id returns null even though the stored lane id may also be null after
        // clearFiringLane.
        return targetId != null && targetId.equals(firingLaneTargetId) ? firingLane : null;
    }

    public void rememberFiringLane(java.util.UUID targetId,
            net.minecraft.world.phys.Vec3 laneTarget) {
        firingLaneTargetId = targetId;
        firingLane = laneTarget;
    }

    public void clearFiringLane() {
        firingLaneTargetId = null;
        firingLane = null;
    }

    /** Sticky once chosen so the side cannot flip each tick. */
    public int preferredSide(int stableSeed) {
        // The lowest seed bit picks the side: an even seed gives 1 and an odd seed gives -1, for
        // negative seeds too (-3 gives -1).
        if (preferredSide == 0) preferredSide = (stableSeed & 1) == 0 ? 1 : -1;
        return preferredSide;
    }

    public void clearRepositioning() {
        repositionCooldown = 0;
        clearFiringLane();
    }

    /**
     * Leaves the preferred side and the patrol combat anchor untouched.
     */
    public void clear() {
        repositionCooldown = 0;
        targetRebalanceCooldown = 0;
        engagementAnchor = null;
        engagementTargetId = null;
        clearFiringLane();
    }
}
