/*
 * Remembers positions where pathing failed, each with a game tick until which it counts as
 * blocked. Expired entries are removed on every lookup.
 */
package com.brirerio.mod.npc.navigation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class MedievalSoldierPathMemory {
    private final Map<BlockPos, Long> blockedUntil = new HashMap<>();

    /**
     * Blocks for at least 10 ticks; marking a position again replaces its earlier expiry, even
     * with a shorter one.
     */
    public void markFailed(BlockPos pos, long now, int ttlTicks) {
        if (pos != null) {
            blockedUntil.put(pos.immutable(), now + Math.max(10, ttlTicks));
        }
    }

    /**
     * A position is blocked only while its stored tick is strictly later than now.
     */
    public boolean isTemporarilyBlocked(BlockPos pos, long now) {
        cleanup(now);
        Long until = blockedUntil.get(pos);
        return until != null && until > now;
    }

    public void clear() {
        blockedUntil.clear();
    }

    private void cleanup(long now) {
        Iterator<Map.Entry<BlockPos, Long>> it = blockedUntil.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) {
                it.remove();
            }
        }
    }
}
