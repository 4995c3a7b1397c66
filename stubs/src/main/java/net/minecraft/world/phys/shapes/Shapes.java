// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    public static final VoxelShape INFINITY = new VoxelShape(List.of(new AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return empty();
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /**
     * Boxes are only concatenated, so overlaps and duplicates stay in toAabbs; Minecraft's or
     * joins the shapes with BooleanOp.OR into merged boxes.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape s = first;
        for (VoxelShape r : rest) s = or(s, r);
        return s;
    }

    /**
     * Minecraft optimizes the joined shape; here cells are merged only into runs along x, so
     * toAabbs may list more and smaller boxes.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op); }

    // Cuts space at every box edge of both shapes and keeps the cells where op(inA, inB) holds;
    // cells are merged into runs along x.
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Unbounded shape operation");
        List<AABB> la = a.toAabbs(), lb = b.toAabbs();
        if (la.isEmpty() && lb.isEmpty()) return empty();
        double[] xs = cuts(la, lb, Direction.Axis.X), ys = cuts(la, lb, Direction.Axis.Y), zs = cuts(la, lb, Direction.Axis.Z);
        List<AABB> out = new ArrayList<>();
        for (int k = 0; k + 1 < zs.length; k++) {
            double cz = (zs[k] + zs[k + 1]) / 2;
            for (int j = 0; j + 1 < ys.length; j++) {
                double cy = (ys[j] + ys[j + 1]) / 2;
                int runStart = -1;
                for (int i = 0; i + 1 <= xs.length; i++) {
                    boolean in = false;
                    if (i + 1 < xs.length) {
                        double cx = (xs[i] + xs[i + 1]) / 2;
                        in = op.apply(inside(la, cx, cy, cz), inside(lb, cx, cy, cz));
                    }
                    if (in && runStart < 0) runStart = i;
                    if (!in && runStart >= 0) {
                        out.add(new AABB(xs[runStart], ys[j], zs[k], xs[i], ys[j + 1], zs[k + 1]));
                        runStart = -1;
                    }
                }
            }
        }
        return new VoxelShape(out);
    }

    private static double[] cuts(List<AABB> la, List<AABB> lb, Direction.Axis axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (AABB b : la) { set.add(b.min(axis)); set.add(b.max(axis)); }
        for (AABB b : lb) { set.add(b.min(axis)); set.add(b.max(axis)); }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean inside(List<AABB> boxes, double x, double y, double z) {
        for (AABB b : boxes) if (b.contains(x, y, z)) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
