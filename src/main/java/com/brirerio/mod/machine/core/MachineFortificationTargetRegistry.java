/*
 * Keeps fortification positions for each server world, keyed by packed block position with
 * optional kingdom and castle ids, and answers range queries over them. All three methods
 * synchronize on the class, so callers share one consistent map, and a world's map is removed once
 * its last entry goes.
 */
package com.brirerio.mod.machine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Per-world registry of fortification target positions, queried only where the chunk is loaded.
 */
public final class MachineFortificationTargetRegistry {
    /**
     * Weak keys let a world's entries be collected once nothing else holds that ServerLevel.
     */
    private static final Map<ServerLevel, Map<Long, Entry>> BY_WORLD = new WeakHashMap<>();

    private MachineFortificationTargetRegistry() {}

    public record Entry(BlockPos pos, @org.jetbrains.annotations.Nullable UUID kingdomId, @org.jetbrains.annotations.Nullable UUID castleId) {
        @org.jetbrains.annotations.Nullable public UUID kingdomId() { return kingdomId; }
        @org.jetbrains.annotations.Nullable public UUID castleId() { return castleId; }
    }

    public static synchronized void register(ServerLevel level, BlockPos pos, @org.jetbrains.annotations.Nullable UUID kingdomId, @org.jetbrains.annotations.Nullable UUID castleId) {
        // Registering the same position again replaces the earlier entry, because both share one
        // packed key.
        if (level != null && pos != null) BY_WORLD.computeIfAbsent(level, ignored -> new HashMap<>()).put(pos.asLong(), new Entry(pos.immutable(), kingdomId, castleId));
    }

    public static synchronized void unregister(ServerLevel level, BlockPos pos) {
        Map<Long, Entry> values = BY_WORLD.get(level);
        if (values == null || pos == null) return;
        values.remove(pos.asLong());
        if (values.isEmpty()) BY_WORLD.remove(level);
    }

    /**
     * Compares squared distances, so range 8 accepts positions whose squared distance from center
     * is at most 64. The returned list is an immutable snapshot.
     */
    public static synchronized List<Entry> loadedWithin(ServerLevel level, BlockPos center, double range) {
        Map<Long, Entry> values = BY_WORLD.get(level);
        if (values == null || values.isEmpty()) return List.of();
        double maxSq = range * range;
        List<Entry> result = new ArrayList<>();
        for (Entry entry : values.values()) {
            // Entries in unloaded chunks stay registered and are only skipped by this query.
            if (level.hasChunkAt(entry.pos()) && entry.pos().distSqr(center) <= maxSq) result.add(entry);
        }
        return List.copyOf(result);
    }
}
