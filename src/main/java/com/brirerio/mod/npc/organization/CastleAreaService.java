/*
 * Horizontal geometry of castle territory. A castle with at least three boundary points uses that
 * polygon. Otherwise it uses a circle of the fallback radius around its center. contains,
 * horizontalDistanceOutside and candidateChunkKeys all branch on that same rule and ignore Y.
 * canAddBoundaryPoint and sanitizeBoundary apply the 24-point and 256-block limits to edits of the
 * polygon.
 */
package com.brirerio.mod.npc.organization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/** Deterministic castle-perimeter geometry shared by containment and chunk scheduling. */
public final class CastleAreaService {
    /**
     * This is the cap on stored boundary points, used both when adding single points and when
     * sanitizing a submitted list.
     */
    public static final int MAX_BOUNDARY_POINTS = 24;
    /** Maximum horizontal distance of a boundary point from the castle centre. */
    public static final int MAX_BOUNDARY_DISTANCE = 256;

    private CastleAreaService() {}

    public static boolean hasCustomBoundary(@Nullable GarrisonData castle) {
        // Fewer than three points cannot enclose an area, so such castles fall back to the circle.
        return castle != null && castle.getBoundaryPoints().size() >= 3;
    }

    /** Returns whether the horizontal block centre belongs to the castle territory. */
    public static boolean contains(@Nullable GarrisonData castle, BlockPos position, int fallbackRadius) {
        if (castle == null || position == null) return false;
        List<BlockPos> polygon = castle.getBoundaryPoints();
        // The polygon is tested at the block's center, offset by 0.5 on X and Z.
        if (polygon.size() >= 3) return containsPolygon(polygon, position.getX() + 0.5D, position.getZ() + 0.5D);

        BlockPos center = castle.getCenter();
        if (center == null) return false;
        // The circle uses raw block coordinates and a radius of at least 1. For example, with a
        // radius of 10, an offset of (6,8) gives 36+64=100, which is within 100, so the block is
        // inside.
        double dx = position.getX() - center.getX();
        double dz = position.getZ() - center.getZ();
        double radius = Math.max(1, fallbackRadius);
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Horizontal clearance from castle territory. Interior points have
     * zero distance; exterior points measure to the closest polygon boundary.
     */
    public static double horizontalDistanceOutside(@Nullable GarrisonData castle, BlockPos position, int fallbackRadius) {
        if (castle == null || castle.getCenter() == null || position == null) {
            return Double.POSITIVE_INFINITY;
        }
        double x = position.getX() + 0.5D;
        double z = position.getZ() + 0.5D;
        List<BlockPos> polygon = castle.getBoundaryPoints();
        if (polygon.size() < 3) {
            double dx = x - (castle.getCenter().getX() + 0.5D);
            double dz = z - (castle.getCenter().getZ() + 0.5D);
            // The 0.5 offsets cancel in this subtraction. An offset of (30,40) with a radius of 10
            // gives 50-10=40, and points inside the circle give 0.
            return Math.max(0.0D, Math.hypot(dx, dz) - Math.max(1, fallbackRadius));
        }
        if (containsPolygon(polygon, x, z)) return 0.0D;

        double closestSq = Double.POSITIVE_INFINITY;
        // Each edge runs from point i to point i+1, and the last point wraps back to the first to
        // close the polygon.
        for (int i = 0; i < polygon.size(); i++) {
            BlockPos a = polygon.get(i);
            BlockPos b = polygon.get((i + 1) % polygon.size());
            double ax = a.getX() + 0.5D;
            double az = a.getZ() + 0.5D;
            double bx = b.getX() + 0.5D;
            double bz = b.getZ() + 0.5D;
            double vx = bx - ax;
            double vz = bz - az;
            double lengthSq = vx * vx + vz * vz;
            // The point is projected onto the edge, with t clamped to [0,1]. A zero-length edge
            // from duplicate points measures to endpoint a. For example, an edge from (0,0) to
            // (10,0) and a block at (5,3) give t=0.5 and a distance of 3.
            double t = lengthSq < 1.0E-9D
                    ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((x - ax) * vx + (z - az) * vz) / lengthSq));
            double dx = x - (ax + t * vx);
            double dz = z - (az + t * vz);
            closestSq = Math.min(closestSq, dx * dx + dz * dz);
        }
        // The square root is taken once, after the smallest squared distance over all edges is
        // found.
        return Math.sqrt(closestSq);
    }

    public static boolean canAddBoundaryPoint(@Nullable GarrisonData castle, BlockPos position) {
        if (castle == null || position == null || castle.getCenter() == null) return false;
        if (castle.getBoundaryPoints().size() >= MAX_BOUNDARY_POINTS) return false;
        BlockPos center = castle.getCenter();
        // The math is done in long so large coordinates cannot overflow. The squared limit is
        // 256*256=65536.
        long dx = (long) position.getX() - center.getX();
        long dz = (long) position.getZ() - center.getZ();
        return dx * dx + dz * dz <= (long) MAX_BOUNDARY_DISTANCE * MAX_BOUNDARY_DISTANCE;
    }

    /** Every chunk overlapped by the perimeter's horizontal bounding rectangle. */
    public static Set<Long> candidateChunkKeys(@Nullable GarrisonData castle, int fallbackRadius) {
        Set<Long> result = new LinkedHashSet<>();
        if (castle == null || castle.getCenter() == null) return result;
        Bounds bounds = bounds(castle, fallbackRadius);
        // The arithmetic shift floor-divides by 16, so negative coordinates map to the correct
        // chunk. A radius of 20 around (0,0) spans X from -20>>4=-2 to 20>>4=1, which is 4 by 4,
        // or 16 chunks.
        for (int cx = bounds.minX >> 4; cx <= (bounds.maxX >> 4); cx++) {
            for (int cz = bounds.minZ >> 4; cz <= (bounds.maxZ >> 4); cz++) {
                result.add(ChunkPos.asLong(cx, cz));
            }
        }
        return result;
    }

    /** Limits, range-checks and de-duplicates submitted boundary points. */
    public static List<BlockPos> sanitizeBoundary(@Nullable GarrisonData castle, List<BlockPos> submitted) {
        if (castle == null || castle.getCenter() == null || submitted == null || submitted.isEmpty()) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>(Math.min(submitted.size(), MAX_BOUNDARY_POINTS));
        for (BlockPos candidate : submitted) {
            // A null entry stops processing of the rest of the list, as does reaching 24 kept
            // points.
            if (candidate == null || result.size() >= MAX_BOUNDARY_POINTS) break;
            long dx = (long) candidate.getX() - castle.getCenter().getX();
            long dz = (long) candidate.getZ() - castle.getCenter().getZ();
            // Points that are too far away are dropped, but scanning continues.
            if (dx * dx + dz * dz > (long) MAX_BOUNDARY_DISTANCE * MAX_BOUNDARY_DISTANCE) continue;
            BlockPos immutable = candidate.immutable();
            boolean duplicate = false;
            for (BlockPos existing : result) {
                // Duplicates are judged on X and Z only, and the first occurrence, with its Y, is
                // the one kept.
                if (existing.getX() == immutable.getX() && existing.getZ() == immutable.getZ()) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) result.add(immutable);
        }
        // The result is an unmodifiable copy, so callers cannot change it later.
        return List.copyOf(result);
    }

    private static Bounds bounds(GarrisonData castle, int fallbackRadius) {
        List<BlockPos> polygon = castle.getBoundaryPoints();
        // A polygon uses the min and max of its vertices; otherwise the circle's bounding square
        // is used.
        if (polygon.size() >= 3) {
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos point : polygon) {
                minX = Math.min(minX, point.getX());
                minZ = Math.min(minZ, point.getZ());
                maxX = Math.max(maxX, point.getX());
                maxZ = Math.max(maxZ, point.getZ());
            }
            return new Bounds(minX, minZ, maxX, maxZ);
        }
        BlockPos center = castle.getCenter();
        int radius = Math.max(1, fallbackRadius);
        return new Bounds(center.getX() - radius, center.getZ() - radius,
                center.getX() + radius, center.getZ() + radius);
    }

    private static boolean containsPolygon(List<BlockPos> polygon, double x, double z) {
        boolean inside = false;
        // This is an even-odd ray test. Each edge crossed by a ray running toward +X from the
        // point flips inside. j trails i, so the first edge pairs with the last vertex.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double xi = polygon.get(i).getX() + 0.5D;
            double zi = polygon.get(i).getZ() + 0.5D;
            double xj = polygon.get(j).getX() + 0.5D;
            double zj = polygon.get(j).getZ() + 0.5D;
            boolean crosses = (zi > z) != (zj > z)
                    && x < (xj - xi) * (z - zi) / (zj - zi == 0.0D ? 1.0E-9D : (zj - zi)) + xi;
            if (crosses) inside = !inside;
        }
        return inside;
    }

    private record Bounds(int minX, int minZ, int maxX, int maxZ) {}
}
