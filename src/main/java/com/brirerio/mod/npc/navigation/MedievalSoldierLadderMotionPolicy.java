package com.brirerio.mod.npc.navigation;

/**
 * Pure vertical-motion rules for soldier ladder traversal.
 *
 * <p>These policies do not inspect the Minecraft world; callers supply the column bounds, the
 * selected exit and the contact state, and the helpers only decide how these affect upward and
 * downward motion.
 */
final class MedievalSoldierLadderMotionPolicy {
    private MedievalSoldierLadderMotionPolicy() {}

    static boolean insideColumn(double y, int bottom, int top, double horizontalDistanceSq) {
        return insideColumn(y, bottom, top, horizontalDistanceSq, false);
    }

    static boolean insideColumn(double y, int bottom, int top, double horizontalDistanceSq,
                                boolean entering) {
        // A wider horizontal radius is allowed while entering the column.
        double maxHorizontal = entering ? 1.65D : 1.35D;
        // Non-finite input, an inverted column or a negative distance fails. The vertical window
        // runs 1.35 below bottom to 1.45 above top. For bottom 10 and top 14 that is 8.65 to
        // 15.45.
        return Double.isFinite(y) && Double.isFinite(horizontalDistanceSq)
                && bottom <= top
                && horizontalDistanceSq >= 0.0D
                && horizontalDistanceSq <= maxHorizontal * maxHorizontal
                && y >= bottom - 1.35D
                && y <= top + 1.45D;
    }

    static double ascentLimit(int top, Integer exit) {
        // Without an exit, ascent stops 0.3 above top. With one, it stops 0.12 above the exit but
        // never past top plus 1.12. For top 14 and exit 15, both give 15.12.
        return exit == null ? top + 0.3D : Math.min(top + 1.12D, exit.intValue() + 0.12D);
    }

    /** An exit may lie at most one block below the bottom or above the top of the column. */
    static boolean exitWithinColumn(int bottom, int top, int exit) {
        return exit >= bottom - 1 && exit <= top + 1;
    }

    /** Clamps the requested upward velocity so it never carries the feet past the limit. */
    static double boundedAscent(double y, double requested, double limit) {
        // A negative request becomes 0, and feet already past the limit get 0, never a downward
        // push.
        return Math.min(Math.max(0.0D, requested), Math.max(0.0D, limit - y));
    }

    static boolean atExit(double y, int exit, boolean ascendingToward) {
        // The window is offset by direction: ascending accepts exit-0.34 to exit+0.65, descending
        // exit-0.55 to exit+0.4.
        if (ascendingToward) return y >= exit - 0.34D && y <= exit + 0.65D;
        return y <= exit + 0.4D && y >= exit - 0.55D;
    }

    static double traversalVelocity(double y, int bottom, int top,
                                    Integer exit,
                                    boolean ascendingToward) {
        if (exit != null) {
            // Already past the selected exit: move back toward it.
            if (ascendingToward && y > exit + 0.65D) return -0.085D;
            // Below the exit while descending, the soldier rises slowly only when at or above
            // bottom. Otherwise it holds still.
            if (!ascendingToward && y < exit - 0.55D) return y >= bottom ? boundedAscent(y, 0.085D, ascentLimit(top, exit)) : 0.0D;
        }
        return ascendingToward ? boundedAscent(y, 0.205D, ascentLimit(top, exit)) : -0.095D;
    }

    /** Hold just below the exit when ascending, or just above it when descending, clamped to the column. */
    static double busyHoldY(int bottom, int top, int exit, boolean ascendingToward) {
        double desired = ascendingToward ? exit - 0.45D : exit + 0.45D;
        // An exit far outside the column clamps the hold to bottom+0.15 or top+0.1.
        return Math.max(bottom + 0.15D, Math.min(top + 0.1D, desired));
    }

    /**
     * Whether the soldier may be lifted onto an exit at most 1.25 blocks above its feet; requires
     * touching a climbable block or standing on the ground.
     */
    static boolean canLiftAtExit(double y, int exit, boolean touchingClimbable, boolean onSolidSupport) {
        return exit >= y && exit - y <= 1.25D && (touchingClimbable || onSolidSupport);
    }
}
