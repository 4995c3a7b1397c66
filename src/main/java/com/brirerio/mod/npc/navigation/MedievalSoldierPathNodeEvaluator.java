/*
 * Judges cells for a soldier two blocks tall using only block collision shapes. A cell is
 * standable when the feet and head cells are empty, the block below has collision, and no side
 * opening drops two or more blocks. Transition checks, local node costs and nearby-spot searches
 * are built on top of that test. The class holds no state, so every method reads the level it is
 * given.
 */
package com.brirerio.mod.npc.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Encodes what the soldier can stand on, open, and locally choose as a next node.
 */
public final class MedievalSoldierPathNodeEvaluator {
    public boolean isWalkableFeet(Level world, BlockPos feet) {
        if (world == null || feet == null) {
            return false;
        }

        BlockPos head = feet.above();
        BlockPos below = feet.below();
        if (!world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) {
            return false;
        }
        if (!world.getBlockState(head).getCollisionShape(world, head).isEmpty()) {
            return false;
        }
        if (world.getBlockState(below).getCollisionShape(world, below).isEmpty()) {
            return false;
        }
        return !hasDangerousEdge(world, feet);
    }

    /**
     * A side counts as a dangerous edge only if the side cell is open and the two cells below it
     * are both empty; a one-block step down is fine.
     */
    public boolean hasDangerousEdge(Level world, BlockPos feet) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(direction);
            if (!world.getBlockState(side).getCollisionShape(world, side).isEmpty()) {
                continue;
            }

            boolean emptyOne = world.getBlockState(side.below()).getCollisionShape(world, side.below()).isEmpty();
            boolean emptyTwo = world.getBlockState(side.below(2)).getCollisionShape(world, side.below(2)).isEmpty();
            if (emptyOne && emptyTwo) {
                return true;
            }
        }
        return false;
    }

    public boolean isUsablePassage(BlockState state) {
        return state != null
                && ((state.getBlock() instanceof DoorBlock && state.is(BlockTags.WOODEN_DOORS))
                || state.getBlock() instanceof FenceGateBlock);
    }

    public boolean isPassageOpen(BlockState state) {
        return state != null
                && state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
    }

    /**
     * A search is wanted beyond 6 blocks horizontally (squared 36) or more than 1.65 blocks
     * vertically.
     */
    public boolean shouldSearchForPassage(double horizontalDistanceSq, double verticalDistance) {
        return horizontalDistanceSq > 36.0D || verticalDistance > 1.65D;
    }

    /**
     * Accepts an exit cell like a walkable one, except that a side with a drop of two or more is
     * allowed if it lies in the ladder top's column; any other such drop rejects the cell.
     */
    public boolean isClimbExitFeet(Level world, BlockPos feet, BlockPos ladderTop) {
        if (world == null || feet == null || ladderTop == null) {
            return false;
        }
        if (!isBodyClear(world, feet)) {
            return false;
        }

        BlockPos below = feet.below();
        if (world.getBlockState(below).getCollisionShape(world, below).isEmpty()) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(direction);
            if (!world.getBlockState(side).getCollisionShape(world, side).isEmpty()) {
                continue;
            }

            boolean emptyOne = world.getBlockState(side.below()).getCollisionShape(world, side.below()).isEmpty();
            boolean emptyTwo = world.getBlockState(side.below(2)).getCollisionShape(world, side.below(2)).isEmpty();
            if (!emptyOne || !emptyTwo) {
                continue;
            }
            boolean ladderSide = side.getX() == ladderTop.getX() && side.getZ() == ladderTop.getZ();
            if (!ladderSide) {
                return false;
            }
        }
        return true;
    }

    public boolean isBodyClear(Level world, BlockPos feet) {
        if (world == null || feet == null) {
            return false;
        }
        return world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty();
    }

    /**
     * The target cell must be walkable and within one block up or down. A diagonal step also needs
     * both corner cells clear at the starting height, so the body never clips a corner.
     */
    public boolean isSafeTransition(Level world, BlockPos fromFeet, BlockPos toFeet) {
        if (!isWalkableFeet(world, toFeet)) {
            return false;
        }

        int dy = toFeet.getY() - fromFeet.getY();
        if (dy > 1 || dy < -1) {
            return false;
        }

        int dx = Math.abs(toFeet.getX() - fromFeet.getX());
        int dz = Math.abs(toFeet.getZ() - fromFeet.getZ());
        if (dx == 1 && dz == 1) {
            BlockPos shoulderX = new BlockPos(toFeet.getX(), fromFeet.getY(), fromFeet.getZ());
            BlockPos shoulderZ = new BlockPos(fromFeet.getX(), fromFeet.getY(), toFeet.getZ());
            if (!isBodyClear(world, shoulderX) || !isBodyClear(world, shoulderZ)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cost adds the squared horizontal distance from the cell's center to the target, 1.5 per
     * block of height gap, 0.75 per block climbed or dropped, and 0.35 per side whose body space
     * is blocked. Example: 3 blocks east on the same level, no step, one blocked side gives 9 +
     * 0.35 = 9.35. Unsafe moves return positive infinity.
     */
    public double localNodeCost(Level world, BlockPos fromFeet, BlockPos feet, double targetX, double targetY, double targetZ) {
        if (!isSafeTransition(world, fromFeet, feet)) {
            return Double.POSITIVE_INFINITY;
        }

        double dx = feet.getX() + 0.5D - targetX;
        double dy = feet.getY() - targetY;
        double dz = feet.getZ() + 0.5D - targetZ;
        double cost = dx * dx + dz * dz + Math.abs(dy) * 1.5D;
        cost += Math.abs(feet.getY() - fromFeet.getY()) * 0.75D;

        int blockedShoulders = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!isBodyClear(world, feet.relative(direction))) {
                blockedShoulders++;
            }
        }
        cost += blockedShoulders * 0.35D;
        return cost;
    }

    /**
     * Using the cell as its own origin leaves only the walkability check, since the height change
     * is zero and no diagonal is possible.
     */
    public double localNodeCost(Level world, BlockPos feet, double targetX, double targetY, double targetZ) {
        return localNodeCost(world, feet, feet, targetX, targetY, targetZ);
    }

    /**
     * Tries the floored point at its own height, then one above, then one below, and returns the
     * bottom-center of the first safe move from the start cell, or null if none is safe.
     */
    @Nullable
    public Vec3 findNearbyWalkable(Level world, BlockPos from, double x, double y, double z) {
        int baseX = Mth.floor(x);
        int baseY = Mth.floor(y);
        int baseZ = Mth.floor(z);
        for (int yOffset : new int[]{0, 1, -1}) {
            BlockPos feet = new BlockPos(baseX, baseY + yOffset, baseZ);
            if (isSafeTransition(world, from, feet)) {
                return new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
            }
        }
        return null;
    }

    /**
     * A floor block resolves to standing on top of it. Otherwise, a conducting block is climbed up
     * to four cells until a non-conductor appears; if all four are conductors, the fourth one up
     * is used.
     */
    public Vec3 resolveBlockTarget(Level world, BlockPos target, boolean targetIsFloorBlock) {
        if (targetIsFloorBlock) {
            return new Vec3(target.getX() + 0.5D, target.getY() + 1.0D, target.getZ() + 0.5D);
        }

        BlockPos resolved = target;
        if (world.getBlockState(resolved).isRedstoneConductor(world, resolved)) {
            for (int i = 0; i < 4; i++) {
                resolved = resolved.above();
                if (!world.getBlockState(resolved).isRedstoneConductor(world, resolved)) {
                    break;
                }
            }
        }
        return new Vec3(resolved.getX() + 0.5D, resolved.getY(), resolved.getZ() + 0.5D);
    }

    @Nullable
    public Vec3 findWalkableNear(Level world, BlockPos center, int radius, Vec3 origin) {
        Vec3 best = null;
        double bestDistanceSq = Double.MAX_VALUE;

        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }

                    BlockPos candidate = center.offset(dx, 0, dz);
                    for (int yOffset : new int[]{0, 1, -1}) {
                        BlockPos feet = candidate.offset(0, yOffset, 0);
                        if (!isWalkableFeet(world, feet)) {
                            continue;
                        }

                        double x = feet.getX() + 0.5D - origin.x;
                        double y = feet.getY() - origin.y;
                        double z = feet.getZ() + 0.5D - origin.z;
                        double distanceSq = x * x + y * y + z * z;
                        if (distanceSq < bestDistanceSq) {
                            bestDistanceSq = distanceSq;
                            best = new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }

        return best;
    }
}
