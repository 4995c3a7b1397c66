/*
 * Turns a unit's index among count members into a lateral and backward offset, measured in
 * multiples of spacing. offset clamps the index and hands each formation to a helper. The lateral
 * offset is centred on zero, and the back offset grows away from the front rank. A null or FREE
 * formation, or a group of one, gets the origin.
 */
package com.brirerio.mod.npc.core;

/** Slot offsets within a formation: lateral and backward distance. */
public final class NpcFormationLayout {

    private NpcFormationLayout() {
    }

    public record Offset(double lateral, double back) {
    }

    public static Offset offset(NpcFormation formation, int index, int count, double spacing) {
        if (formation == null || formation == NpcFormation.FREE || count <= 1) {
            return new Offset(0.0D, 0.0D);
        }
        // An index past the end lands on the last slot, and a negative index lands on 0.
        index = Math.max(0, Math.min(index, count - 1));
        return switch (formation) {
            // Centred line: with count 4 and spacing 2, index 0 sits at -3 and index 3 at +3.
            case LINE -> new Offset((index - (count - 1) / 2.0D) * spacing, 0.0D);
            case SQUARE -> square(index, count, spacing, false);
            case HOLLOW_SQUARE -> square(index, count, spacing, true);
            case TRIANGLE -> triangle(index, spacing);
            case V_FORM -> vForm(index, spacing);
            case HALF_CIRCLE -> arc(index, count, spacing, false);
            case CIRCLE -> arc(index, count, spacing, true);
            case MOVEMENT -> movement(index, count, spacing);
            case FREE -> new Offset(0.0D, 0.0D);
        };
    }

    private static Offset square(int index, int count, double spacing, boolean hollow) {
        // Grid width is at least 2; count 5 gives ceil(2.236) = 3.
        int side = Math.max(2, (int) Math.ceil(Math.sqrt(count)));
        // Only groups of more than 8 use the perimeter walk. Cells run along the front row, down
        // the right column, back along the rear row and up the left column. With count 10, side 4
        // gives 12 border cells, and indices beyond that wrap around and share cells.
        if (hollow && count > 8) {
            int border = Math.max(1, side * 4 - 4);
            int p = index % border;
            int x;
            int z;
            if (p < side) {
                x = p;
                z = 0;
            } else if (p < side * 2 - 1) {
                x = side - 1;
                z = p - side + 1;
            } else if (p < side * 3 - 2) {
                x = side - 2 - (p - (side * 2 - 1));
                z = side - 1;
            } else {
                x = 0;
                z = side - 2 - (p - (side * 3 - 2));
            }
            return new Offset((x - (side - 1) / 2.0D) * spacing, z * spacing);
        }
        int row = index / side;
        int col = index % side;
        // A partial last row is centred on its own count. With count 5, index 3 is in row 1 with 2
        // members, so its lateral offset is -0.5 spacing.
        int rowCount = Math.min(side, count - row * side);
        return new Offset((col - (rowCount - 1) / 2.0D) * spacing, row * spacing);
    }

    private static Offset triangle(int index, double spacing) {
        int row = 0;
        int start = 0;
        // Row r holds r + 1 units. For index 3, start becomes 1 and then 3, giving row 2 and col
        // 0, so the offset is lateral -1 spacing and back 1.8 spacing.
        while (start + row + 1 <= index) {
            start += ++row;
        }
        int col = index - start;
        return new Offset((col - row / 2.0D) * spacing, row * spacing * 0.9D);
    }

    private static Offset vForm(int index, double spacing) {
        if (index == 0) {
            return new Offset(0.0D, 0.0D);
        }
        int pair = index - 1;
        int row = (pair / 2) + 1;
        // Units alternate left then right, one rank further back per pair: index 1 is left and
        // index 2 is right in rank 1, and index 3 is left in rank 2.
        int side = (pair & 1) == 0 ? -1 : 1;
        return new Offset(side * row * spacing * 0.85D, row * spacing * 0.85D);
    }

    private static Offset arc(int index, int count, double spacing, boolean full) {
        // The radius is at least 1.4 spacing and grows with count, faster for the half circle
        // (divided by 3.5) than for the full one (divided by 6).
        double radius = Math.max(spacing * 1.4D, spacing * count / (full ? 6.0D : 3.5D));
        if (full) {
            // Starting at -π/2 puts index 0 at the origin, so the circle extends from the front
            // back to twice the radius.
            double angle = (Math.PI * 2.0D * index / count) - Math.PI / 2.0D;
            return new Offset(Math.cos(angle) * radius, radius + Math.sin(angle) * radius);
        }
        // The arc sweeps from -π/2 to π/2: the first unit sits at -radius lateral and 0.65 radius
        // back, the middle one at the origin, and the last at +radius.
        double angle = count == 1 ? 0.0D : (-Math.PI / 2.0D) + (Math.PI * index / (count - 1.0D));
        return new Offset(Math.sin(angle) * radius, (1.0D - Math.cos(angle)) * radius * 0.65D);
    }

    private static Offset movement(int index, int count, double spacing) {
        // One column for up to 3 units, otherwise two columns.
        int columns = count <= 3 ? 1 : 2;
        int row = index / columns;
        int col = index % columns;
        return new Offset((col - (columns - 1) / 2.0D) * spacing * 0.8D, row * spacing * 0.95D);
    }
}
