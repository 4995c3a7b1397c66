package com.brirerio.mod.npc.navigation;

/**
 * Pure ladder route cost model. Costs are measured in ordinary horizontal traversal equivalents,
 * with vertical travel paying an extra penalty.
 */
final class MedievalSoldierLadderRouteCost {
    private MedievalSoldierLadderRouteCost() {}

    static double ground(int verticalOffset) {
        // An offset of 2 costs 1 + 1.3 = 2.3.
        return 1.0D + 0.65D * Math.abs(verticalOffset);
    }

    /**
     * Four blocks cost 3 + 6.4 = 9.4.
     */
    static double climb(int fromY, int toY) {
        // Fixed transition cost plus a per-block cost; rising and lowering cost the same.
        return 3.0D + 1.6D * Math.abs(toY - fromY);
    }

    /**
     * Penalty for an exit lying more than half a block outside the vertical range between the
     * start and the target.
     */
    static double overshoot(double startY, double climbTopY, double targetY) {
        double low = Math.min(startY, targetY);
        double high = Math.max(startY, targetY);
        // With start 10, target 14 and an exit at 15.2, the exit is 1.2 past the range. Minus the
        // 0.5 allowance that leaves 0.7, times 5 gives 3.5.
        return 5.0D * Math.max(0.0D, Math.max(low - climbTopY, climbTopY - high) - 0.5D);
    }
}
