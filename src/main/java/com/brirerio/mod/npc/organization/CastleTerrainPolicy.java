package com.brirerio.mod.npc.organization;

import java.util.Arrays;

/** Terrain rules for castle siting and flattening. */
public final class CastleTerrainPolicy {
	public static final int WIDTH = 35;
	public static final int DEPTH = 37;
	public static final int APPROACH = 6;
	public static final int LANDSCAPE_MARGIN = 6;
	public static final int MAX_RELIEF = 12;
	public static final int MAX_FILL = 8;
	public static final int MAX_CUT = 6;
	public static final int MAX_GATE_CHANGE = 6;

	private CastleTerrainPolicy() {
	}

	/** Picks a floor height from sampled heights and the gate approach height. Returning MIN_VALUE means reject the site. */
	public static int chooseFloor(int[] edgeBandHeights, int gateApproachHeight) {
		// Example: heights {60,62,64,70} and gate 63 give a relief of 10. The allowed range is
		// 64..68 and the median is 64, so the floor is 64.
		if (edgeBandHeights.length == 0) return Integer.MIN_VALUE;
		int[] sorted = edgeBandHeights.clone();
		Arrays.sort(sorted);
		int minimum = sorted[0];
		int maximum = sorted[sorted.length - 1];
		// Rejects the site when the spread between the lowest and highest samples exceeds
		// MAX_RELIEF.
		if (maximum - minimum > MAX_RELIEF) return Integer.MIN_VALUE;

		// The floor may sit at most MAX_CUT below the highest sample, at most MAX_FILL above the
		// lowest, and within MAX_GATE_CHANGE of the gate.
		int minimumAllowed = Math.max(maximum - MAX_CUT, gateApproachHeight - MAX_GATE_CHANGE);
		int maximumAllowed = Math.min(minimum + MAX_FILL, gateApproachHeight + MAX_GATE_CHANGE);
		if (minimumAllowed > maximumAllowed) return Integer.MIN_VALUE;

		// For an even count this takes the upper of the two middle values.
		int naturalMedian = sorted[sorted.length / 2];
		return Math.max(minimumAllowed, Math.min(maximumAllowed, naturalMedian));
	}

	/** Blends from the edge floor toward natural grade over APPROACH blocks. */
	public static int blendFloor(int edgePlateauFloor, int naturalGradeFloor, int distanceFromGradeStart) {
		// Distance is clamped to 0..APPROACH. Example: edge 70, grade 64, distance 3 gives 70 +
		// round(-3.0) = 67. Math.round rounds halves upward, so -2.5 becomes -2.
		double progress = Math.max(0, Math.min(APPROACH, distanceFromGradeStart)) / (double) APPROACH;
		return edgePlateauFloor + (int) Math.round((naturalGradeFloor - edgePlateauFloor) * progress);
	}

	/** Steps from the gate floor toward the grade floor over APPROACH rows. */
	public static int approachFloor(int gateFloor, int gradeFloor, int rowsFromGate) {
		// Same clamped linear step as blendFloor. Rows at or beyond APPROACH reach the grade
		// floor.
		return gateFloor + (int) Math.round((gradeFloor - gateFloor)
				* (Math.max(0, Math.min(APPROACH, rowsFromGate)) / (double) APPROACH));
	}
}
