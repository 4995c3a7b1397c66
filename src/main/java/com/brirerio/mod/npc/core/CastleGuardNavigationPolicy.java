package com.brirerio.mod.npc.core;

/** Reguli de navigare pentru gărzile de castel și echipajele de la arme. */
public final class CastleGuardNavigationPolicy {

    /** Diferența maximă pe Y considerată același etaj. */
    public static final double SAME_FLOOR_TOLERANCE = 0.75;
    /** Raza orizontală a postului de pază. */
    public static final double GUARD_RADIUS = 2.5D;

    private CastleGuardNavigationPolicy() {
    }

    /**
     * Unitatea la distanță rămâne pe post cât timp ține poziția, are ancoră și nu are
     * ordin explicit de atac.
     */
    public static boolean fixedRangedHold(boolean ranged, boolean commandedHold,
            boolean hasWorldAnchor, boolean explicitAttackCommand) {
        return ranged && commandedHold && hasWorldAnchor && !explicitAttackCommand;
    }

    /** Același etaj dacă diferența pe Y e în toleranță. */
    public static boolean sameFloor(double feetY, double destinationY) {
        // The check is inclusive. A 0.5 step stays on the same floor, a difference of exactly 0.75
        // still counts, and a full block of 1.0 does not.
        return Math.abs(feetY - destinationY) <= SAME_FLOOR_TOLERANCE;
    }

    /** În post: același etaj și în raza orizontală a ancorei. */
    public static boolean withinPost(double x, double y, double z, double x0,
            double y0, double z0) {
        double dx = x - x0;
        double dz = z - z0;
        // Horizontal distance is compared squared against 6.25 (2.5 squared) to avoid a square
        // root. Height is judged only by the floor tolerance.
        return sameFloor(y, y0)
                && dx * dx + dz * dz <= GUARD_RADIUS * GUARD_RADIUS;
    }

    /**
     * The caller passes a squared distance and the range is squared here. A range of 16 allows
     * distanceSquared up to 256, inclusive.
     */
    public static boolean inWeaponRange(double distanceSquared, double range) {
        return distanceSquared <= range * range;
    }

    /** Echipajul e gata când a ajuns (sau sosirea e reținută), e pe etajul stației și nu urcă. */
    public static boolean crewReady(double footDistSquared, double arrivalSquared,
            boolean arrivalLatched, double feetY, double stationY, boolean climbing) {
        // A latched arrival skips only the distance check. The floor and climbing checks still
        // apply.
        return ((footDistSquared <= arrivalSquared || arrivalLatched)
                && sameFloor(feetY, stationY))
                && !climbing;
    }
}
