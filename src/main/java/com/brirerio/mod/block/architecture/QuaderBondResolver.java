/*
 * resolvePattern tries three choices in turn, each decided by a position hash. First comes a 2×2
 * quad over the even-aligned square, then a two-block horizontal pair, then a fine BIG_A or
 * SMALL_B pattern, with SINGLE as the fallback. All blocks of one quad or pair test and hash the
 * same anchor, so they reach the same decision, and each picks only its own corner or half. The
 * result depends only on coordinates, the wall axis and which nearby positions hold Quader blocks.
 */
package com.brirerio.mod.block.architecture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chooses a varied but deterministic Quader pattern from the block position, the wall axis and
 * the surrounding Quader blocks.
 */
public final class QuaderBondResolver {
    /**
     * Caps the downward scan, and with it the height used for the chances, at 32 blocks.
     */
    private static final int FOUNDATION_SCAN_LIMIT = 32;

    private QuaderBondResolver() {}

    /**
     * Compares Quader neighbours east and west against those north and south. One east neighbour
     * and none north or south gives X; a tie gives Z only when clickedAxis is Z, otherwise X.
     */
    public static Direction.Axis resolveWallAxis(LevelAccessor world, BlockPos pos, Direction.Axis clickedAxis) {
        int horizontalNeighbours = same(world, pos.east()) + same(world, pos.west());
        int transverseNeighbours = same(world, pos.north()) + same(world, pos.south());
        if (horizontalNeighbours > transverseNeighbours) {
            return Direction.Axis.X;
        }
        if (transverseNeighbours > horizontalNeighbours) {
            return Direction.Axis.Z;
        }
        return clickedAxis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X;
    }

    public static QuaderPattern resolvePattern(LevelAccessor world, BlockPos pos, Direction.Axis wallAxis) {
        // u is the coordinate along the wall. For axis X at (5, 9, z) this gives u 5, hAnchorU 4
        // and quadAnchorY 8. If (4,8), (5,8), (4,9) and (5,9) are all Quader and the roll is below
        // 38, right and top are both true, giving QUAD_TOP_RIGHT.
        int u = wallAxis == Direction.Axis.X ? pos.getX() : pos.getZ();
        int hAnchorU = floorEven(u);
        int quadAnchorY = floorEven(pos.getY());
        BlockPos quadAnchor = withUY(pos, wallAxis, hAnchorU, quadAnchorY);
        if (quadSquare(world, quadAnchor, wallAxis) && choose(quadAnchor, wallAxis, 100) < 38) {
            boolean right = u != hAnchorU;
            boolean top = pos.getY() != quadAnchorY;
            if (top) return right ? QuaderPattern.QUAD_TOP_RIGHT : QuaderPattern.QUAD_TOP_LEFT;
            return right ? QuaderPattern.QUAD_BOTTOM_RIGHT : QuaderPattern.QUAD_BOTTOM_LEFT;
        }

        BlockPos hAnchor = withUY(pos, wallAxis, hAnchorU, pos.getY());
        // Height is measured under the anchor rather than under pos, so both halves of a pair get
        // the same chance.
        int height = heightAboveLocalFoot(world, hAnchor);
        // Taller stacks get lower chances: heights 0 to 3, 4 to 7, and 8 or more map to 64, 61 and
        // 57.
        int horizontalChance = height <= 3 ? 64 : height <= 7 ? 61 : 57;
        if (pairHorizontal(world, hAnchor, wallAxis)
                && choose(hAnchor, wallAxis, 101) < horizontalChance) {
            return u == hAnchorU ? QuaderPattern.H_LEFT : QuaderPattern.H_RIGHT;
        }

        int fineChance = height <= 3 ? 66 : height <= 7 ? 59 : 51;
        // These rolls use each block's own position and their own salts. At height 5 the fine
        // pattern wins below 59, and then BIG_A wins below 79.
        if (choose(pos, wallAxis, 103) < fineChance) {
            int bigAChance = height <= 3 ? 90 : height <= 7 ? 79 : 65;
            return choose(pos, wallAxis, 104) < bigAChance
                    ? QuaderPattern.BIG_A
                    : QuaderPattern.SMALL_B;
        }
        return QuaderPattern.SINGLE;
    }

    /**
     * Counts the consecutive Quader blocks directly below the given position, up to
     * FOUNDATION_SCAN_LIMIT.
     */
    private static int heightAboveLocalFoot(LevelAccessor world, BlockPos pos) {
        // The scan starts one block below pos, so a block standing on a non-Quader block has
        // height 0.
        int depth = 0;
        BlockPos.MutableBlockPos cursor = pos.mutable();
        while (depth < FOUNDATION_SCAN_LIMIT) {
            cursor.move(Direction.DOWN);
            if (!isQuader(world.getBlockState(cursor))) {
                break;
            }
            depth++;
        }
        return depth;
    }

    private static boolean quadSquare(LevelAccessor world, BlockPos anchor, Direction.Axis wallAxis) {
        return isQuader(world.getBlockState(anchor))
                && isQuader(world.getBlockState(offsetU(anchor, wallAxis, 1)))
                && isQuader(world.getBlockState(anchor.above()))
                && isQuader(world.getBlockState(offsetU(anchor.above(), wallAxis, 1)));
    }

    private static boolean pairHorizontal(LevelAccessor world, BlockPos anchor, Direction.Axis wallAxis) {
        return isQuader(world.getBlockState(anchor))
                && isQuader(world.getBlockState(offsetU(anchor, wallAxis, 1)));
    }

    private static int same(LevelAccessor world, BlockPos pos) {
        return isQuader(world.getBlockState(pos)) ? 1 : 0;
    }

    private static boolean isQuader(BlockState state) {
        return state.getBlock() instanceof ConnectedQuaderBlock;
    }

    /** Floor division keeps anchors stable for negative block coordinates. */
    private static int floorEven(int value) {
        // For example, -3 gives -4, pairing -4 with -3 the same way 5 gives 4 and pairs 4 with 5.
        return Math.floorDiv(value, 2) * 2;
    }

    private static BlockPos offsetU(BlockPos pos, Direction.Axis wallAxis, int delta) {
        return wallAxis == Direction.Axis.X ? pos.offset(delta, 0, 0) : pos.offset(0, 0, delta);
    }

    /**
     * Replaces the along-wall coordinate and Y while keeping the coordinate across the wall.
     */
    private static BlockPos withUY(BlockPos source, Direction.Axis wallAxis, int u, int y) {
        return wallAxis == Direction.Axis.X
                ? new BlockPos(u, y, source.getZ())
                : new BlockPos(source.getX(), y, u);
    }

    /** Deterministic hash of the anchor, the axis and a decision salt, reduced to 0..99. */
    private static int choose(BlockPos anchor, Direction.Axis wallAxis, int salt) {
        long h = anchor.asLong();
        h ^= wallAxis == Direction.Axis.X ? 1327217884L : 1940257233L;
        // Different salts give separate rolls for the same anchor and axis.
        h ^= salt * -7046029254386353131L;
        // Two xor-shift and multiply rounds spread every input bit into the low bits before the
        // modulus. floorMod keeps the result in 0 to 99 even when h is negative.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return (int) Math.floorMod(h, 100L);
    }
}
