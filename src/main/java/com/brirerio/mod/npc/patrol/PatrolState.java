/*
 * Tracks one patrol's progress: the route it owns, which waypoint comes next, whether the patrol
 * order is active, and a repath countdown. normalizeIndex keeps the next index within the route
 * size and runs on reads, writes, loads and onRouteChanged. toNbt and readNbt persist the route,
 * index and active flag but not the repath countdown.
 */
package com.brirerio.mod.npc.patrol;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PatrolState {
    private final PatrolRoute route = new PatrolRoute();

    private int nextWaypointIndex;
    private boolean patrolOrderActive;
    private int repathCooldown;

    public PatrolRoute route() {
        return this.route;
    }

    public int nextWaypointIndex() {
        // Normalizing on read keeps the returned index valid even if the route was shortened
        // through route() without a call to onRouteChanged.
        this.normalizeIndex();
        return this.nextWaypointIndex;
    }

    public void setNextWaypointIndex(int index) {
        this.nextWaypointIndex = index;
        this.normalizeIndex();
    }

    public BlockPos nextWaypointPosition() {
        // The index is already in range and get wraps as well, so this is null only when the route
        // is empty.
        PatrolWaypoint waypoint = this.route.get(this.nextWaypointIndex());
        return waypoint == null ? null : waypoint.position();
    }

    public void markWaypointReached() {
        if (this.route.isEmpty()) {
            this.nextWaypointIndex = 0;
            return;
        }
        // With 3 waypoints and index 2, (2 + 1) % 3 = 0, so the patrol loops back to the first
        // waypoint.
        this.nextWaypointIndex = (this.nextWaypointIndex() + 1) % this.route.size();
    }

    public void onRouteChanged() {
        this.normalizeIndex();
    }

    public boolean isPatrolOrderActive() {
        return this.patrolOrderActive;
    }

    public void setPatrolOrderActive(boolean active) {
        this.patrolOrderActive = active;
    }

    public void resetRepathCooldown() {
        this.repathCooldown = 0;
    }

    public boolean consumeRepathReady() {
        // Post-decrement: returns true when the counter was 0 or below before the call, otherwise
        // counts down by one; after scheduleRepath(3) successive calls return false, false, false,
        // true.
        return this.repathCooldown-- <= 0;
    }

    public void scheduleRepath(int ticks) {
        // Negative ticks are clamped to 0, so the next consumeRepathReady returns true.
        this.repathCooldown = Math.max(0, ticks);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.put("Route", this.route.toNbt());
        nbt.putInt("NextWaypoint", this.nextWaypointIndex());
        nbt.putBoolean("Active", this.patrolOrderActive);
        return nbt;
    }

    public void readNbt(CompoundTag nbt) {
        // Resetting to defaults first means a null tag or missing keys leave an inactive patrol
        // with an empty route.
        this.route.clear();
        this.nextWaypointIndex = 0;
        this.patrolOrderActive = false;
        if (nbt == null) {
            return;
        }

        if (nbt.contains("Route", Tag.TAG_COMPOUND)) {
            this.route.readNbt(nbt.getCompound("Route"));
        }
        if (nbt.contains("NextWaypoint", Tag.TAG_INT)) {
            this.nextWaypointIndex = nbt.getInt("NextWaypoint");
        }
        this.patrolOrderActive = nbt.getBoolean("Active");
        // The stored index can exceed the loaded route if entries were truncated or deduplicated;
        // a stored 5 with 3 waypoints becomes 2.
        this.normalizeIndex();
    }

    private void normalizeIndex() {
        if (this.route.isEmpty()) {
            this.nextWaypointIndex = 0;
            return;
        }
        // floorMod also maps negatives into range: -1 with 4 waypoints becomes 3.
        this.nextWaypointIndex = Math.floorMod(this.nextWaypointIndex, this.route.size());
    }
}
