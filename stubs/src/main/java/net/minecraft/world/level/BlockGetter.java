// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the blocks along the ray and returns the first shape hit, or a miss at the end point. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        // The walk stops after 8192 cells and then reports a miss even if the end point was not
        // reached, unlike Minecraft, whose block traversal has no step limit.
        for (int guard = 0; guard < 8192; guard++) {
            BlockHitResult hit = clipBlock(this, ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tmx <= tmy && tmx <= tmz) {
                if (tmx > 1) break;
                x += sx;
                tmx += tdx;
            } else if (tmy <= tmz) {
                if (tmy > 1) break;
                y += sy;
                tmy += tdy;
            } else {
                if (tmz > 1) break;
                z += sz;
                tmz += tdz;
            }
        }
        Direction facing = Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    private static BlockHitResult clipBlock(BlockGetter level, ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = level.getBlockState(pos);
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        if (!state.isAir()) {
            VoxelShape shape = ctx.getBlockShape(state, level, pos);
            for (AABB part : shape.toAabbs()) {
                double[] hit = rayBox(from, to, part.move(pos.getX(), pos.getY(), pos.getZ()));
                if (hit != null && hit[0] < bestT) {
                    bestT = hit[0];
                    // Block hits here always carry inside as false, and a ray that starts within a
                    // box gets the face of its main direction at t = 0; Minecraft's shape clip
                    // reports a start inside a shape with inside set to true.
                    best = new BlockHitResult(lerp(from, to, hit[0]), faceOf((int) hit[1], from, to), pos, false);
                }
            }
        }
        FluidState fluid = state.getFluidState();
        if (ctx.fluid() != ClipContext.Fluid.NONE && !fluid.isEmpty()
                && (ctx.fluid() != ClipContext.Fluid.SOURCE_ONLY || fluid.isSource())) {
            // Any fluid that passes the filter is tested as a full unit cube, whereas Minecraft
            // clips against the fluid shape from the clip context, whose height follows the fluid
            // amount.
            double[] hit = rayBox(from, to, new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1));
            if (hit != null && hit[0] < bestT) {
                best = new BlockHitResult(lerp(from, to, hit[0]), faceOf((int) hit[1], from, to), pos, false);
            }
        }
        return best;
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, double t) {
        return new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
    }

    private static Direction faceOf(int axis, Vec3 from, Vec3 to) {
        return switch (axis) {
            case 0 -> to.x > from.x ? Direction.WEST : Direction.EAST;
            case 1 -> to.y > from.y ? Direction.DOWN : Direction.UP;
            default -> to.z > from.z ? Direction.NORTH : Direction.SOUTH;
        };
    }

    /** Slab test: {entry t in [0,1], axis of the entered face}, or null when the segment misses. */
    private static double[] rayBox(Vec3 from, Vec3 to, AABB box) {
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double tEnter = 0, tExit = 1;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < min[i] || o[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tEnter) {
                tEnter = near;
                axis = i;
            }
            tExit = Math.min(tExit, far);
            if (tEnter > tExit) return null;
        }
        if (axis < 0) {
            // The ray starts inside the box: report the face along the main direction.
            double ax = Math.abs(d[0]), ay = Math.abs(d[1]), az = Math.abs(d[2]);
            axis = ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
        }
        return new double[] {tEnter, axis};
    }
}
