/*
 * Holds the fixed distances and tick timings for moving NPCs between castles, and turns a travel
 * distance into a tick count kept between a floor and a ceiling.
 */
package com.brirerio.mod.npc.transfer;

public final class CastleTransferPolicy {
    public static final double GATHER_RADIUS = 5.0;
    public static final int DEPARTURE_RING_MIN = 20;
    public static final int DEPARTURE_RING_MAX = 28;
    public static final double DEPARTURE_REACHED_RADIUS = 3.0;
    public static final int EXIT_RETRY_TICKS = 40;

    public static final int ARRIVAL_RING_MIN = 20;
    public static final int ARRIVAL_RING_MAX = 28;
    public static final double ARRIVAL_REACHED_RADIUS = 4.0;

    public static final double GROUP_STRAGGLER_DISTANCE = 10.0;

    public static final double TRAVEL_TICKS_PER_BLOCK = 2.0;
    public static final int MIN_TRAVEL_TICKS = 200;
    public static final int MAX_TRAVEL_TICKS = 12_000;

    private CastleTransferPolicy() {
    }

    public static long travelTicks(double distanceBlocks) {
        // Negative distances count as zero; for example, 50 blocks gives 100 ticks, which is
        // raised to 200, and 7000 blocks gives 14000, which is capped at 12000.
        long calculated = Math.round(Math.max(0.0, distanceBlocks) * TRAVEL_TICKS_PER_BLOCK);
        return Math.max(MIN_TRAVEL_TICKS, Math.min(MAX_TRAVEL_TICKS, calculated));
    }
}
