/*
 * Answers, for one horse, where it can stand in a given column and whether it can walk a straight
 * line, by probing the level's block collision shapes and water. step finds a floor within step-up
 * and step-down limits of a reference height. start picks the nearest nearby cell the horse can
 * reach from where it is now. segmentClear samples standingSpace along a line. Each column is
 * probed at (x + 1, z + 1), the same point Stand.center returns. step answers and per-block
 * collision boxes are cached on the instance and never refreshed, so one evaluator serves one
 * planning pass.
 */
package com.brirerio.mod.npc.navigation;

import java.util.List;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Vanilla-collision-backed horse feet/body probes used by local A* legs. */
final class MedievalHorseTerrainEvaluator {
    /**
     * Largest rise and drop step accepts, each with 0.01 tolerance; surfaceAt also ignores
     * collision boxes taller than MAX_STEP_UP.
     */
    static final double MAX_STEP_UP = 1.02D;
    static final double MAX_STEP_DOWN = 2.20D;

    private final Horse horse;
    private final Level world;
    /**
     * Null results are cached as well. Each entry keeps the exact referenceY it was computed for,
     * and only that reference is answered from the cache.
     */
    private final java.util.Map<Long, Examined> examined = new java.util.HashMap<>();
    /**
     * Collision boxes per block position; blocks with no collision store an empty list, while
     * positions in unloaded chunks are not cached and are asked again.
     */
    private final java.util.Map<Long, List<AABB>> floorGeometry = new java.util.HashMap<>();
    private final double halfWidth;
    private final double horseHeight;

    MedievalHorseTerrainEvaluator(Horse horse) {
        this.horse = horse;
        this.world = horse.level();
        this.halfWidth = horse.getBbWidth() * 0.5D;
        this.horseHeight = horse.getBbHeight();
    }

    /**
     * The cache key buckets the reference height by half blocks: 64.3 and 64.4 both give 128. Only
     * an identical reference height is answered from the cache; another height in the same bucket
     * is recomputed and overwrites the entry.
     */
    @Nullable
    Stand step(int x, int z, double referenceY) {
        int referenceTenth = net.minecraft.util.Mth.floor(referenceY * 2.0D);
        long key = net.minecraft.core.BlockPos.asLong(x, referenceTenth, z);
        Examined hit = examined.get(key);
        if (hit != null && Double.valueOf(referenceY).equals(hit.referenceY())) {
            return hit.stand();
        }
        Stand cached = null;
        double bestScore = Double.POSITIVE_INFINITY;

        // Cheap path: keep the current elevation when the floor directly
        // below still supports it.
        double same = surfaceAt(x + 1.0D, z + 1.0D, net.minecraft.util.Mth.floor(referenceY - 0.02D));
        // Accepted only when the floor under the probe point is level with the reference height
        // within 1e-6 and the body has room there.
        if (!Double.isNaN(same) && Math.abs(same - referenceY) < 1.0E-6D && standingSpace(x + 1.0D, same, z + 1.0D)) {
            Stand stand = new Stand(x, z, same);
            examined.put(key, new Examined(referenceY, stand));
            return stand;
        }

        int centerY = net.minecraft.util.Mth.floor(referenceY);
        // Otherwise it scans six block layers, from one above the reference down to four below,
        // and keeps the best-scoring floor surface.
        for (int y = centerY + 1; y >= centerY - 4; y--) {
            double surface = footprintSurface(x + 1.0D, z + 1.0D, y);
            if (Double.isNaN(surface)) {
                continue;
            }
            double delta = surface - referenceY;
            if (delta > MAX_STEP_UP + 0.01D || delta < -MAX_STEP_DOWN - 0.01D) {
                continue;
            }
            if (!standingSpace(x + 1.0D, surface, z + 1.0D)) {
                continue;
            }
            // Rises above half a block get a 0.10 penalty, so with delta +1.0 scoring 1.1 and
            // delta -1.0 scoring 1.0, the drop wins; an exactly level floor ends the scan.
            double score = Math.abs(delta) + (delta > 0.5D ? 0.10D : 0.0D);
            if (score < bestScore) {
                bestScore = score;
                cached = new Stand(x, z, surface);
                if (score < 1.0E-6D) {
                    break;
                }
            }
        }
        // A null result is cached too, so an unstandable column is not rescanned at the same
        // reference height.
        examined.put(key, new Examined(referenceY, cached));
        return cached;
    }

    /**
     * Tests the 3 by 3 cells around the rounded position; because of the -1 offset, cell baseX +
     * ox is probed at round(x) + ox. Among cells within 2.5 blocks (squared distance 6.25) whose
     * straight approach is body-clear, it keeps the nearest.
     */
    @Nullable
    Stand start(Vec3 position) {
        int baseX = (int) Math.round(position.x) - 1;
        int baseZ = (int) Math.round(position.z) - 1;
        Stand best = null;
        double bestVerticalDistance = Double.POSITIVE_INFINITY;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                Stand stand = step(baseX + ox, baseZ + oz, position.y);
                if (stand == null) {
                    continue;
                }
                Vec3 center = stand.center();
                // This is the full three-dimensional squared distance, not only the height gap.
                double vertical = position.distanceToSqr(center);
                if (vertical >= bestVerticalDistance || vertical > 6.25D) {
                    continue;
                }
                // The body is tested at the higher of the current feet height and the cell's
                // floor, so an approach that rises is checked at the raised height.
                double bodyY = Math.max(position.y, center.y);
                if (!bodyClear(position.x, bodyY, position.z, true)) {
                    continue;
                }
                // A horse that starts in deep water may pass through it on the four approach
                // samples until one sample is clear of it; after that, deep water fails the
                // approach.
                boolean escapingWater = !waterClear(position.x, bodyY, position.z);
                boolean continuous = true;
                for (int i = 1; i <= 4; i++) {
                    double fraction = i / 4.0D;
                    double sx = position.x + (center.x - position.x) * fraction;
                    double sz = position.z + (center.z - position.z) * fraction;
                    if (!bodyClear(sx, bodyY, sz, escapingWater)) {
                        continuous = false;
                        break;
                    }
                    // Deep water is only tolerated until the first sample
                    // that is clear of it.
                    if (escapingWater && waterClear(sx, bodyY, sz)) {
                        escapingWater = false;
                    }
                }
                if (continuous) {
                    best = stand;
                    bestVerticalDistance = vertical;
                }
            }
        }
        return best;
    }

    private boolean bodyClear(double x, double feetY, double z) {
        return bodyClear(x, feetY, z, false);
    }

    /**
     * The box is raised 0.015 above the feet and lowered 0.02 below the head, so resting on a
     * floor or touching a ceiling is not a collision. An unloaded chunk at any of the four corner
     * columns also fails.
     */
    private boolean bodyClear(double x, double feetY, double z, boolean allowDeepWater) {
        AABB box = new AABB(
                x - halfWidth, feetY + 0.015D, z - halfWidth,
                x + halfWidth, feetY + horseHeight - 0.02D, z + halfWidth);
        net.minecraft.core.BlockPos p0 = net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ);
        net.minecraft.core.BlockPos p1 = net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        if (!world.hasChunkAt(p0) || !world.hasChunkAt(p1)
                || !world.hasChunkAt(new net.minecraft.core.BlockPos(p0.getX(), p0.getY(), p1.getZ()))
                || !world.hasChunkAt(new net.minecraft.core.BlockPos(p1.getX(), p1.getY(), p0.getZ()))) {
            return false;
        }
        for (VoxelShape shape : world.getBlockCollisions(horse, box)) {
            if (!shape.isEmpty()) {
                return false;
            }
        }
        // The water check runs only after no solid collision was found, and is skipped when deep
        // water is allowed.
        return allowDeepWater || waterClear(x, feetY, z);
    }

    private boolean waterClear(double x, double feetY, double z) {
        // Rejects water reaching higher than about a block above the feet
        // anywhere under the horse's footprint.
        double fluidLimit = feetY + 1.05D;
        // Example: feet at 64.0 give a limit of 65.05 and probe block 65, so water there higher
        // than 0.05 of a block fails. The 1e-5 insets keep a footprint edge lying exactly on a
        // block boundary out of the next block.
        int waterY = net.minecraft.util.Mth.floor(fluidLimit);
        int minX = net.minecraft.util.Mth.floor(x - halfWidth + 1.0E-5D);
        int maxX = net.minecraft.util.Mth.floor(x + halfWidth - 1.0E-5D);
        int minZ = net.minecraft.util.Mth.floor(z - halfWidth + 1.0E-5D);
        int maxZ = net.minecraft.util.Mth.floor(z + halfWidth - 1.0E-5D);
        net.minecraft.core.BlockPos.MutableBlockPos mutable = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                mutable.set(bx, waterY, bz);
                FluidState fluid = world.getFluidState(mutable);
                if (fluid.is(FluidTags.WATER) && waterY + fluid.getHeight(world, mutable) > fluidLimit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Standing needs three things: a clear body, no lava or fire in the block at feet level, and
     * support under at least four of five footprint points.
     */
    private boolean standingSpace(double centerX, double feetY, double centerZ) {
        if (!bodyClear(centerX, feetY, centerZ)) {
            return false;
        }
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(centerX, feetY + 0.05D, centerZ);
        BlockState belowState = world.getBlockState(below);
        if (belowState.is(Blocks.LAVA) || belowState.is(Blocks.FIRE) || belowState.is(Blocks.SOUL_FIRE)) {
            return false;
        }
        // Require at least four of five footprint samples to be supported.
        double inset = Math.min(halfWidth - 0.05D, 0.08D);
        // Example: halfWidth 0.7 gives inset 0.08 and a sample radius of 0.62 from the center.
        double sampleRadius = Math.max(0.10D, halfWidth - inset);
        int supported = 0;
        if (supported(centerX, centerZ, feetY)) supported++;
        if (supported(centerX - sampleRadius, centerZ - sampleRadius, feetY)) supported++;
        if (supported(centerX - sampleRadius, centerZ + sampleRadius, feetY)) supported++;
        if (supported(centerX + sampleRadius, centerZ - sampleRadius, feetY)) supported++;
        if (supported(centerX + sampleRadius, centerZ + sampleRadius, feetY)) supported++;
        return supported >= 4;
    }

    /**
     * Looks up to three block layers down from just under the feet. Support needs a surface at
     * most 0.08 above the feet and at most 1.07 below: feet at 64.0 over a floor at 63.0 pass, and
     * a floor at 62.5 fails.
     */
    private boolean supported(double x, double z, double feetY) {
        int referenceY = net.minecraft.util.Mth.floor(feetY - 0.02D);
        for (int y = referenceY; y >= referenceY - 2; y--) {
            double surface = surfaceAt(x, z, y);
            if (!Double.isNaN(surface) && surface <= feetY + 0.08D && feetY - surface <= 1.07D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the highest surface among the center and four inset corner points, so a footprint
     * partly over a taller block stands on that block.
     */
    private double footprintSurface(double centerX, double centerZ, int blockY) {
        double best = surfaceAt(centerX, centerZ, blockY);
        double inset = Math.max(0.10D, halfWidth - 0.08D);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                double candidate = surfaceAt(centerX + sx * inset, centerZ + sz * inset, blockY);
                if (!Double.isNaN(candidate) && (Double.isNaN(best) || candidate > best)) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Returns the top of the highest collision box in this block layer that covers the point
     * within 1e-4. The result is NaN when the chunk is unloaded, when the block has no collision,
     * or when no qualifying box lies under the point.
     */
    private double surfaceAt(double x, double z, int blockY) {
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(net.minecraft.util.Mth.floor(x), blockY, net.minecraft.util.Mth.floor(z));
        long key = net.minecraft.core.BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
        List<AABB> boxes = floorGeometry.get(key);
        if (boxes == null) {
            if (!world.hasChunkAt(pos)) {
                return Double.NaN;
            }
            BlockState state = world.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(world, pos);
            boxes = shape.isEmpty() ? List.of() : shape.toAabbs();
            floorGeometry.put(key, boxes);
        }
        if (boxes.isEmpty()) {
            return Double.NaN;
        }
        double lx = x - pos.getX();
        double lz = z - pos.getZ();
        double best = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            if (lx + 1.0E-4D < box.minX || lx - 1.0E-4D > box.maxX
                    || lz + 1.0E-4D < box.minZ || lz - 1.0E-4D > box.maxZ) {
                continue;
            }
            // Collision boxes taller than a step, such as fences, are not ground.
            if (box.maxY > MAX_STEP_UP) {
                continue;
            }
            best = Math.max(best, blockY + box.maxY);
        }
        return best == Double.NEGATIVE_INFINITY ? Double.NaN : best;
    }

    /**
     * Samples the line at most 0.4 blocks apart, both ends included: a 2-block leg gives 5
     * intervals and 6 samples. Each sample needs standing space at the interpolated height.
     */
    boolean segmentClear(Vec3 from, Vec3 to) {
        double distance = Math.sqrt((to.x - from.x) * (to.x - from.x)
                + (to.z - from.z) * (to.z - from.z));
        int samples = Math.max(1, (int) Math.ceil(distance / 0.4D));
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            double x = from.x + (to.x - from.x) * t;
            double z = from.z + (to.z - from.z) * t;
            double y = from.y + (to.y - from.y) * t;
            double referenceY = Math.max(y, Math.min(from.y, to.y));
            if (!standingSpace(x, referenceY, z)) {
                return false;
            }
        }
        return true;
    }

    private record Examined(double referenceY, @Nullable Stand stand) {
    }

    /**
     * x and z are cell indices probed at the block corner (x + 1, z + 1); y is the floor surface
     * height found there.
     */
    static final class Stand {
        final int x;
        final int z;
        final double y;

        Stand(int x, int z, double y) {
            this.x = x;
            this.z = z;
            this.y = y;
        }

        Vec3 center() {
            return new Vec3(x + 1.0D, y, z + 1.0D);
        }
    }
}
