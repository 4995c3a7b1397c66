/*
 * Client-side record of break progress on decorative catapults, kept per level and keyed by
 * breaker id. update stores or clears one breaker's entry. stage first drops stale entries, then
 * returns the highest progress recorded at an anchor, or -1 if there is none.
 */
package com.brirerio.mod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class DecorativeCatapultBreakVisualState {
    /**
     * Weak keys let a level's map be dropped once nothing else refers to that level.
     */
    private static final Map<Level, Map<Integer, Entry>> PER_WORLD = new WeakHashMap<>();

    private record Entry(BlockPos anchor, int progress, long tick) {}

    private DecorativeCatapultBreakVisualState() {}

    public static void update(Level world, int breakerId, BlockPos anchor, int progress) {
        Map<Integer, Entry> active = PER_WORLD.computeIfAbsent(world, ignored -> new HashMap<>());
        // Progress outside 0..9, or a null anchor, clears that breaker's entry instead of storing
        // it.
        if (progress < 0 || progress > 9 || anchor == null) {
            active.remove(breakerId);
            return;
        }
        active.put(breakerId, new Entry(anchor.immutable(), progress, world.getGameTime()));
    }

    public static int stage(Level world, BlockPos anchor) {
        Map<Integer, Entry> active = PER_WORLD.get(world);
        if (active == null) return -1;
        long now = world.getGameTime();
        // An entry expires once it is more than 120 ticks old; for example, stored at 1000 and
        // read at 1121. It also expires if its tick lies ahead of the current game time.
        active.values().removeIf(entry -> now - entry.tick > 120L || now < entry.tick);
        int stage = -1;
        for (Entry entry : active.values()) {
            if (entry.anchor.equals(anchor)) stage = Math.max(stage, entry.progress);
        }
        return stage;
    }
}
