/*
 * A wheel block that stands on the floor or hangs on a wall, is not drawn as a block model and is
 * backed by a WheelBlockEntity. Placement picks WALL or FLOOR from the clicked face and points
 * FACING at the supporting wall. getShapeForState turns those two properties into one of five
 * fixed boxes, which serve for both selection and collision. canSurvive is checked at placement
 * and again in updateShape on neighbour updates, which turns the wheel into air once its support
 * is gone.
 */
package com.brirerio.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class WheelBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * The block base class requires this codec; it rebuilds the block from its properties alone.
     */
    public static final MapCodec<WheelBlock> CODEC = simpleCodec(WheelBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Stored in the block state as "floor" or "wall", the serialized names from
     * WheelPlacementMode.
     */
    public static final EnumProperty<WheelPlacementMode> PLACEMENT_MODE =
        EnumProperty.create("placement_mode", WheelPlacementMode.class);

    /**
     * Sizes are in block pixels from 0 to 16. Two overlapping boxes make a low cross 2.75 pixels
     * tall, each arm spanning 0.75 to 15.25 on one axis and 2 to 14 on the other.
     */
    private static final VoxelShape FLOOR_SHAPE = Shapes.or(
        Block.box(2, 0, 12.0 / 16.0, 14, 2.75, 244.0 / 16.0),
        Block.box(12.0 / 16.0, 0, 2, 244.0 / 16.0, 2.75, 14)
    );

    /**
     * Each wall shape is the floor cross stood upright and 5.5 pixels deep against the side named
     * by FACING. NORTH fills z 0 to 5.5, touching the block at pos.north() that canSurvive checks.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
        Block.box(2, 0, 0, 14, 244.0 / 16.0, 88.0 / 16.0),
        Block.box(12.0 / 16.0, 2, 0, 244.0 / 16.0, 14, 88.0 / 16.0)
    );
    private static final VoxelShape SOUTH_SHAPE = Shapes.or(
        Block.box(2, 0, 168.0 / 16.0, 14, 244.0 / 16.0, 16),
        Block.box(12.0 / 16.0, 2, 168.0 / 16.0, 244.0 / 16.0, 14, 16)
    );
    private static final VoxelShape WEST_SHAPE = Shapes.or(
        Block.box(0, 0, 2, 88.0 / 16.0, 244.0 / 16.0, 14),
        Block.box(0, 2, 12.0 / 16.0, 88.0 / 16.0, 14, 244.0 / 16.0)
    );
    private static final VoxelShape EAST_SHAPE = Shapes.or(
        Block.box(168.0 / 16.0, 0, 2, 16, 244.0 / 16.0, 14),
        Block.box(168.0 / 16.0, 2, 12.0 / 16.0, 16, 14, 244.0 / 16.0)
    );

    public WheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default matches a floor wheel, where FACING is fixed to NORTH and does not affect
        // the shape.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PLACEMENT_MODE, WheelPlacementMode.FLOOR));
    }

    @Override
    protected MapCodec<? extends WheelBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        // Returning null for a click on a block's underside refuses the placement.
        if (clickedFace == Direction.DOWN) {
            return null;
        }
        if (clickedFace.getAxis().isHorizontal()) {
            // A side face means the wheel hangs on the clicked block, so FACING points back at it.
            // Clicking a wall's south face gives FACING NORTH.
            BlockState placementState = this.defaultBlockState()
                .setValue(PLACEMENT_MODE, WheelPlacementMode.WALL)
                .setValue(FACING, clickedFace.getOpposite());
            return placementState.canSurvive(context.getLevel(), context.getClickedPos()) ? placementState : null;
        }

        // On a top face FACING is reset to NORTH, so every floor wheel has the same state
        // whichever way the player looks.
        BlockState floorState = this.defaultBlockState()
            .setValue(PLACEMENT_MODE, WheelPlacementMode.FLOOR)
            .setValue(FACING, Direction.NORTH);
        return floorState.canSurvive(context.getLevel(), context.getClickedPos()) ? floorState : null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PLACEMENT_MODE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No block model is drawn; the shape methods below still give the block its hitbox.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return getShapeForState(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return getShapeForState(state);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter world, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces from being culled behind the partial
        // wheel.
        return Shapes.empty();
    }

    private static VoxelShape getShapeForState(BlockState state) {
        if (state.getValue(PLACEMENT_MODE) == WheelPlacementMode.FLOOR) {
            return FLOOR_SHAPE;
        }

        Direction facing = state.getValue(FACING);
        return switch (facing) {
            case NORTH -> NORTH_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            // FACING only holds horizontal directions; this branch just completes the switch over
            // Direction.
            default -> FLOOR_SHAPE;
        };
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        // Every wheel, wall ones included, needs a sturdy top face on the block beneath it.
        BlockPos floorPos = pos.below();
        if (!world.getBlockState(floorPos).isFaceSturdy(world, floorPos, Direction.UP)) {
            return false;
        }
        if (state.getValue(PLACEMENT_MODE) == WheelPlacementMode.FLOOR) {
            return true;
        }

        // A wall wheel also needs a sturdy face on the block it leans on, namely the face pointing
        // back at the wheel.
        Direction facing = state.getValue(FACING);
        BlockPos wallPos = pos.relative(facing);
        return world.getBlockState(wallPos).isFaceSturdy(world, wallPos, facing.getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that maps FACING to its mirrored direction, applied
        // through rotate above; PLACEMENT_MODE is unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WheelBlockEntity(pos, state);
    }

    @Override
    public BlockState updateShape(
        BlockState state,
        Direction direction,
        BlockState neighborState,
        LevelAccessor world,
        BlockPos pos,
        BlockPos neighborPos
    ) {
        // Support is rechecked on every neighbour update, so removing either the floor block or
        // the wall block replaces the wheel with air.
        if (!state.canSurvive(world, pos)) {
            return Blocks.AIR.defaultBlockState();
        }

        return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }
}
