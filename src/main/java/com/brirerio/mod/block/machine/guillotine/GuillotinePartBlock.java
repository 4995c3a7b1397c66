/*
 * Acts as an invisible filler cell of the multi-block royal guillotine and passes its work to the
 * controller block. Each part keeps the guillotine's facing and its own offset from the controller
 * in its block state. getControllerPos decodes the Z offset, rotates the offset through
 * GuillotineBlock.rotateRoyalOffset and subtracts it from the part's position. Shapes, clicks,
 * redstone changes and removal all go through that controller position, so the stored offsets must
 * match where the part really sits.
 */
package com.brirerio.mod.block.machine.guillotine;

import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GuillotinePartBlock extends Block {
    public static final DirectionProperty FACING = GuillotineBlock.FACING;
    /**
     * Offsets are stored before rotation. Z can be negative, so it is stored shifted up by one,
     * with canonical -1..1 held as 0..2. X and Y are stored as they are.
     */
    public static final IntegerProperty OFFSET_X = IntegerProperty.create("offset_x", 0, 1);
    public static final IntegerProperty OFFSET_Y = IntegerProperty.create("offset_y", 0, 3);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.create("offset_z", 0, 2);

    public GuillotinePartBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // With OFFSET_Z at 0, the default state decodes to a canonical Z of -1, not the
        // controller's own row.
        registerDefaultState(getStateDefinition().any()
            .setValue(FACING, Direction.NORTH)
            .setValue(OFFSET_X, 0)
            .setValue(OFFSET_Y, 0)
            .setValue(OFFSET_Z, 0));
    }

    /**
     * Maps canonical Z to the stored value, e.g. -1 becomes 0 and 1 becomes 2. Anything outside
     * -1..1 throws instead of wrapping.
     */
    public static int encodeOffsetZ(int canonicalOffsetZ) {
        if (canonicalOffsetZ < -1 || canonicalOffsetZ > 1) {
            throw new IllegalArgumentException("Royal guillotine offset Z must be between -1 and 1");
        }
        return canonicalOffsetZ + 1;
    }

    /**
     * Reverses encodeOffsetZ without a range check; the property only allows 0..2, so results stay
     * in -1..1.
     */
    public static int decodeOffsetZ(int storedOffsetZ) {
        return storedOffsetZ - 1;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OFFSET_X, OFFSET_Y, OFFSET_Z);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Selection and collision use the same piece of the guillotine shape, so the invisible
        // part still blocks movement.
        return getPartShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return getPartShape(state);
    }

    private static VoxelShape getPartShape(BlockState state) {
        return GuillotineBlock.getRoyalPartShape(
            state.getValue(FACING),
            state.getValue(OFFSET_X),
            state.getValue(OFFSET_Y),
            decodeOffsetZ(state.getValue(OFFSET_Z))
        );
    }

    /**
     * Works backwards from a part to the controller, e.g. a part at (10, 64, 5) whose rotated
     * offset is (1, 2, 0) resolves to (9, 62, 5).
     */
    public static BlockPos getControllerPos(BlockState state, BlockPos partPos) {
        BlockPos offset = GuillotineBlock.rotateRoyalOffset(
            state.getValue(FACING),
            state.getValue(OFFSET_X),
            state.getValue(OFFSET_Y),
            decodeOffsetZ(state.getValue(OFFSET_Z))
        );
        return partPos.subtract(offset);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos controllerPos = getControllerPos(state, pos);
        BlockState controllerState = world.getBlockState(controllerPos);
        BlockEntity blockEntity = world.getBlockEntity(controllerPos);
        // Both the block and its block entity type are checked, so a part whose controller is gone
        // just passes the click on.
        if (controllerState.is(ModBlocks.ROYAL_GUILLOTINE) && blockEntity instanceof GuillotineBlockAccess guillotine) {
            return GuillotineBlock.interactWithGuillotine(world, controllerPos, player, guillotine);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level world, BlockPos pos, Block sourceBlock, BlockPos sourcePos, boolean notify) {
        super.neighborChanged(state, world, pos, sourceBlock, sourcePos, notify);
        if (world.isClientSide) {
            return;
        }
        BlockPos controllerPos = getControllerPos(state, pos);
        // A neighbour change at any part makes the controller re-read its redstone input, so power
        // can reach the machine through any of its cells.
        GuillotineBlock.updateRoyalRedstoneState(world, controllerPos);
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real block change on the server counts; a state change of the same block leaves
        // the controller alone.
        if (!state.is(newState.getBlock()) && !world.isClientSide) {
            BlockPos controllerPos = getControllerPos(state, pos);
            if (world.getBlockState(controllerPos).is(ModBlocks.ROYAL_GUILLOTINE)) {
                // The controller is broken with its drops, so losing a single part removes the
                // machine's controller as well.
                world.destroyBlock(controllerPos, true);
            }
        }
        super.onRemove(state, world, pos, newState, moved);
    }
}
