/*
 * Holds an ordered list of patrol block positions with no duplicates and at most MAX_WAYPOINTS
 * entries, supporting wrap-around lookup by index, append, remove-last and NBT save/load under a
 * "Waypoints" list. Both add and readNbt enforce the cap and skip positions already present, so no
 * two waypoints share a block.
 */
package com.brirerio.mod.npc.patrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PatrolRoute {
    public static final int MAX_WAYPOINTS = 32;
    public static final double MAX_DISTANCE_FROM_SOLDIER = 128.0D;
    public static final double MAX_SEGMENT_DISTANCE = 64.0D;

    private final List<PatrolWaypoint> waypoints = new ArrayList<>();

    public int size() {
        return this.waypoints.size();
    }

    public boolean isEmpty() {
        return this.waypoints.isEmpty();
    }

    public PatrolWaypoint get(int index) {
        if (this.waypoints.isEmpty()) {
            return null;
        }
        // floorMod wraps any index, negatives included: with 5 waypoints get(7) returns entry 2
        // and get(-1) returns entry 4.
        return this.waypoints.get(Math.floorMod(index, this.waypoints.size()));
    }

    public List<PatrolWaypoint> waypoints() {
        // Callers get a read-only view, so every edit goes through add, removeLast or clear, which
        // keeps the cap and uniqueness rules.
        return Collections.unmodifiableList(this.waypoints);
    }

    public boolean contains(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        for (PatrolWaypoint waypoint : this.waypoints) {
            if (waypoint.position().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    public boolean add(BlockPos pos) {
        // A null position, a full list or a position already on the route returns false and leaves
        // the list unchanged.
        if (pos == null || this.waypoints.size() >= MAX_WAYPOINTS || this.contains(pos)) {
            return false;
        }

        this.waypoints.add(new PatrolWaypoint(pos));
        return true;
    }

    public boolean removeLast() {
        if (this.waypoints.isEmpty()) {
            return false;
        }
        this.waypoints.remove(this.waypoints.size() - 1);
        return true;
    }

    public void clear() {
        this.waypoints.clear();
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        for (PatrolWaypoint waypoint : this.waypoints) {
            list.add(waypoint.toNbt());
        }
        nbt.put("Waypoints", list);
        return nbt;
    }

    public void readNbt(CompoundTag nbt) {
        // Clearing first means a null tag or a tag without "Waypoints" yields an empty route
        // rather than leftover waypoints.
        this.waypoints.clear();
        if (nbt == null || !nbt.contains("Waypoints", Tag.TAG_LIST)) {
            return;
        }

        ListTag list = nbt.getList("Waypoints", Tag.TAG_COMPOUND);
        // Only the first 32 stored entries are read, and duplicates among them are dropped, so the
        // loaded route can be shorter than count.
        int count = Math.min(MAX_WAYPOINTS, list.size());
        for (int i = 0; i < count; i++) {
            PatrolWaypoint waypoint = PatrolWaypoint.fromNbt(list.getCompound(i));
            if (!this.contains(waypoint.position())) {
                this.waypoints.add(waypoint);
            }
        }
    }
}
