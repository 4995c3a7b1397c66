/*
 * Stores a per-thread garment state that prepare sets and current reads back on the same thread.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.npc.organization.OrderStyle;

/** Maintient le style et les slots actifs pendant les callbacks GeckoLib du rendu. */
public final class MedievalGarmentGeoContext {
    public record State(OrderStyle order, boolean torso, boolean legs, boolean feet) {
    }

    /**
     * Before any prepare, current yields IRON with all three slots on.
     */
    private static final ThreadLocal<State> CURRENT = ThreadLocal.withInitial(
            () -> new State(OrderStyle.IRON, true, true, true));

    private MedievalGarmentGeoContext() {
    }

    public static void prepare(OrderStyle order, boolean torso, boolean legs, boolean feet) {
        // Null or NONE becomes IRON, so prepare(NONE, true, false, true) stores IRON with legs
        // off.
        CURRENT.set(new State(order == null || order == OrderStyle.NONE ? OrderStyle.IRON : order,
                torso, legs, feet));
    }

    public static State current() {
        return CURRENT.get();
    }
}
