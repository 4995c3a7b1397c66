package com.brirerio.mod.npc.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NpcCombatStandingPositionPolicy {
    /** Deepest drop below the feet that still counts as a floor to stand on. */
    private static final int MAX_FLOOR_DROP = 3;

    private NpcCombatStandingPositionPolicy() {
    }

    /**
     * True when feet and head space have no collision and no fire or lava, and a collidable floor
     * lies at most three blocks below the feet (or is the low block the feet stand in) with no
     * hazard above it. Null input gives false.
     */
    public static boolean isSafe(Level world, Vec3 candidate) {
        if (world == null || candidate == null) return false;
        BlockPos feet = BlockPos.containing(candidate);
        // On a block lower than a full cube (farmland, path, slab) the feet are inside that block,
        // above its collision: it is the floor, and the space starts one block up.
        BlockState feetState = world.getBlockState(feet);
        VoxelShape feetShape = feetState.getCollisionShape(world, feet);
        if (!feetShape.isEmpty() && !isHazard(feetState)
                && feet.getY() + feetShape.max(Direction.Axis.Y) <= candidate.y + 1.0E-6) {
            return isFreeSpace(world, feet.above()) && isFreeSpace(world, feet.above(2));
        }
        if (!isFreeSpace(world, feet) || !isFreeSpace(world, feet.above())) return false;
        for (int drop = 1; drop <= MAX_FLOOR_DROP; drop++) {
            BlockPos floor = feet.below(drop);
            BlockState state = world.getBlockState(floor);
            if (isHazard(state)) return false;
            if (!state.getCollisionShape(world, floor).isEmpty()) return true;
        }
        return false;
    }

    private static boolean isFreeSpace(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        return !isHazard(state) && state.getCollisionShape(world, pos).isEmpty();
    }

    private static boolean isHazard(BlockState state) {
        return state.is(Blocks.LAVA) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }
}
