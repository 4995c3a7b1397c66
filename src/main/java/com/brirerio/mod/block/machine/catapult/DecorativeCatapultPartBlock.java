/*
 * Provides the invisible helper block for one catapult cell, which finds its anchor from its own
 * state alone. The state holds the facing and the cell's offset shifted into non-negative ranges,
 * and controllerPos undoes the shift and the rotation. isOwnedBy builds on this for
 * DecorativeCatapultBlock and the cleanup state. The part collides only while its anchor is a
 * loaded catapult with the same facing and its cell is in the footprint, and a random tick removes
 * it once that no longer holds. Breaking a part breaks the anchor, unless that anchor is already
 * being dismantled.
 */
package com.brirerio.mod.block.machine.catapult;

import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DecorativeCatapultPartBlock extends Block {
    public static final DirectionProperty FACING = DecorativeCatapultBlock.FACING;
    /**
     * The ranges 0..4, 0..3 and 0..5 hold the full-box offsets x -2..2, y 0..3 and z -3..2 after
     * MIN_X, MIN_Y and MIN_Z are subtracted.
     */
    public static final IntegerProperty OFFSET_X = IntegerProperty.create("offset_x", 0, 4);
    public static final IntegerProperty OFFSET_Y = IntegerProperty.create("offset_y", 0, 3);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.create("offset_z", 0, 5);

    public DecorativeCatapultPartBlock(BlockBehaviour.Properties props) {
        super(props);
        // Default offsets (2, 0, 3) decode to (0, 0, 0), the anchor's own cell.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(OFFSET_X, 2)
            .setValue(OFFSET_Y, 0)
            .setValue(OFFSET_Z, 3));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OFFSET_X, OFFSET_Y, OFFSET_Z);
    }

    /**
     * Example: facing EAST with stored offsets (3, 0, 1) decodes to (1, 0, -2) and rotates to (2,
     * 0, 1). A part at (10, 64, 10) therefore belongs to the anchor at (8, 64, 9). The y offset is
     * used as stored, since MIN_Y is 0.
     */
    public static BlockPos controllerPos(BlockState state, BlockPos partPos) {
        BlockPos rotated = DecorativeCatapultBlock.rotateOffset(state.getValue(FACING),
            state.getValue(OFFSET_X) + DecorativeCatapultBlock.MIN_X,
            state.getValue(OFFSET_Y),
            state.getValue(OFFSET_Z) + DecorativeCatapultBlock.MIN_Z);
        return partPos.subtract(rotated);
    }

    public static boolean isOwnedBy(BlockState state, BlockPos partPos, BlockPos anchor,
                                    Direction facing) {
        // True only for this part type with the given facing whose decoded anchor is the given
        // position; a part of another anchor or facing in the same cell does not match.
        return state.is(ModBlocks.DECORATIVE_CATAPULT_PART)
            && state.getValue(FACING) == facing
            && controllerPos(state, partPos).equals(anchor);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void randomTick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // Does nothing while the anchor's chunk is unloaded. Otherwise the part removes itself if
        // the anchor is no longer a catapult, faces another way, or if this cell lies outside the
        // footprint, which clears legacy cells.
        BlockPos anchor = controllerPos(state, pos);
        if (!world.hasChunkAt(anchor)) return;
        BlockState controller = world.getBlockState(anchor);
        if (!controller.is(ModBlocks.DECORATIVE_CATAPULT)
                || controller.getValue(DecorativeCatapultBlock.FACING) != state.getValue(FACING)
                || DecorativeCatapultBlock.getCellShape(state.getValue(FACING),
                    state.getValue(OFFSET_X) + DecorativeCatapultBlock.MIN_X,
                    state.getValue(OFFSET_Y),
                    state.getValue(OFFSET_Z) + DecorativeCatapultBlock.MIN_Z).isEmpty()) {
            world.removeBlock(pos, false);
        }
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world,
                                        BlockPos pos, CollisionContext ctx) {
        BlockPos anchor = controllerPos(state, pos);
        // The loaded-chunk check applies only when the getter is a full Level; other getters are
        // read directly.
        if (world instanceof net.minecraft.world.level.Level blockWorld
                && !blockWorld.hasChunkAt(anchor)) {
            return Shapes.empty();
        }
        BlockState controller = world.getBlockState(anchor);
        // A full cube only for a matching anchor and a footprint cell. Every other case is empty,
        // and because getShape returns the same shape, a stray part can neither collide nor be
        // targeted.
        if (controller.is(ModBlocks.DECORATIVE_CATAPULT)
                && controller.getValue(DecorativeCatapultBlock.FACING) == state.getValue(FACING)) {
            return DecorativeCatapultBlock.getCellShape(state.getValue(FACING),
                state.getValue(OFFSET_X) + DecorativeCatapultBlock.MIN_X,
                state.getValue(OFFSET_Y),
                state.getValue(OFFSET_Z) + DecorativeCatapultBlock.MIN_Z);
        }
        return Shapes.empty();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return getCollisionShape(state, world, pos, ctx);
    }

    @Override
    public void onRemove(BlockState state, net.minecraft.world.level.Level world,
                         BlockPos pos, BlockState newState, boolean moved) {
        // Acts only on the server, and only when the part becomes a different block. destroyBlock
        // with drops breaks the anchor, and the anchor's onRemove clears the other parts. Parts
        // removed while their anchor is in DISMANTLING skip this step, so the anchor and parts
        // never destroy each other in a loop.
        if (!world.isClientSide && !state.is(newState.getBlock())) {
            BlockPos controllerPos = controllerPos(state, pos);
            if (world.hasChunkAt(controllerPos)) {
                BlockState controller = world.getBlockState(controllerPos);
                if (!DecorativeCatapultBlock.isDismantling(controllerPos)
                        && controller.is(ModBlocks.DECORATIVE_CATAPULT)
                        && controller.getValue(DecorativeCatapultBlock.FACING) == state.getValue(FACING)) {
                    world.destroyBlock(controllerPos, true);
                }
            }
        }

        super.onRemove(state, world, pos, newState, moved);
    }
}
