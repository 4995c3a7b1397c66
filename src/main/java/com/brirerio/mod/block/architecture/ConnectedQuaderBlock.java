/*
 * A wall block whose visible pattern QuaderBondResolver picks for each block from its neighbours.
 * Each placement or removal on the server re-resolves every non-MANUAL Quader block in a 5×5×5
 * cube around it and writes only the patterns that changed. Right-clicking with a
 * MachineSpannerItem cycles the pattern by hand and sets MANUAL, which takes that block out of
 * later refreshes. WALL_AXIS is the axis the wall runs along and drives both the resolver and
 * rotation.
 */
package com.brirerio.mod.block.architecture;

import com.brirerio.mod.item.MachineSpannerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class ConnectedQuaderBlock extends Block {
    /**
     * Serialized as "axis" but limited to X and Z, since a wall runs horizontally along one of
     * them.
     */
    public static final EnumProperty<Direction.Axis> WALL_AXIS = EnumProperty.create(
        "axis",
        Direction.Axis.class,
        axis -> axis == Direction.Axis.X || axis == Direction.Axis.Z
    );
    public static final BooleanProperty MANUAL = BooleanProperty.create("manual");
    public static final EnumProperty<QuaderPattern> PATTERN = EnumProperty.create("pattern", QuaderPattern.class);

    /**
     * Radius of the neighbourhood around a changed block whose patterns are resolved again.
     */
    private static final int REFRESH_HORIZONTAL_RADIUS = 2;
    /**
     * With both radii at 2, a refresh covers dx, dy and dz each from -2 to 2, which is 125
     * positions.
     */
    private static final int REFRESH_VERTICAL_RADIUS = 2;

    public ConnectedQuaderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(WALL_AXIS, Direction.Axis.X)
                .setValue(PATTERN, QuaderPattern.SINGLE)
                .setValue(MANUAL, false));
    }

    /**
     * Rotates the wall axis and swaps left/right patterns when the wall's positive direction
     * turns into a negative one.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // The wall's positive direction serves as a probe. Axis X with CLOCKWISE_180 turns EAST
        // into WEST, so the axis stays X but left and right swap. Axis X with CLOCKWISE_90 gives
        // SOUTH, so the axis becomes Z with no swap.
        Direction front = state.getValue(WALL_AXIS) == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        Direction rotated = rotation.rotate(front);
        QuaderPattern pattern = state.getValue(PATTERN);

        if (rotated.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
            pattern = switch (pattern) {
                case H_LEFT -> QuaderPattern.H_RIGHT;
                case H_RIGHT -> QuaderPattern.H_LEFT;
                case QUAD_BOTTOM_LEFT -> QuaderPattern.QUAD_BOTTOM_RIGHT;
                case QUAD_BOTTOM_RIGHT -> QuaderPattern.QUAD_BOTTOM_LEFT;
                case QUAD_TOP_LEFT -> QuaderPattern.QUAD_TOP_RIGHT;
                case QUAD_TOP_RIGHT -> QuaderPattern.QUAD_TOP_LEFT;
                // Patterns without a left or right half stay as they are.
                default -> pattern;
            };
        }

        return state.setValue(WALL_AXIS, rotated.getAxis()).setValue(PATTERN, pattern);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WALL_AXIS, PATTERN, MANUAL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction.Axis playerAxis = context.getHorizontalDirection().getAxis();
        // The wall runs across the player's view: a player looking north, along Z, gets a wall
        // along X.
        Direction.Axis wallAxis = playerAxis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        return this.defaultBlockState()
                .setValue(WALL_AXIS, wallAxis)
                .setValue(PATTERN, QuaderPattern.SINGLE);
    }

    /**
     * Forwards to {@link #useWithHand} and maps its result to an item interaction result.
     */
    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level world,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        InteractionResult handResult = this.useWithHand(state, world, pos, player, hand, hit);
        return switch (handResult) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL -> ItemInteractionResult.FAIL;
            // PASS becomes SKIP_DEFAULT_BLOCK_INTERACTION, so an item other than the spanner goes
            // on to its own use instead of the block's empty-hand interaction.
            case PASS -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    /**
     * Anything other than a MachineSpannerItem in hand is a PASS. With the spanner, cycle the
     * pattern (backwards while sneaking) and mark the block MANUAL so automatic refreshes leave
     * the chosen pattern alone.
     */
    public InteractionResult useWithHand(
        BlockState state,
        Level world,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        if (!(player.getItemInHand(hand).getItem() instanceof MachineSpannerItem)) {
            return InteractionResult.PASS;
        }

        // The client only reports success. The state change happens on the server and reaches
        // clients through setBlock.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        QuaderPattern[] values = QuaderPattern.values();
        int direction = player.isShiftKeyDown() ? -1 : 1;
        // floorMod wraps in both directions, so sneaking on the first pattern moves to the last
        // one instead of to a negative index.
        int nextIndex = Math.floorMod(state.getValue(PATTERN).ordinal() + direction, values.length);
        // UPDATE_CLIENTS sends the new state to clients without neighbour updates. The block type
        // stays the same, so onRemove does not start a refresh.
        world.setBlock(
            pos,
            state.setValue(PATTERN, values[nextIndex]).setValue(MANUAL, true),
            Block.UPDATE_CLIENTS
        );
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        if (world.isClientSide) {
            return;
        }

        // This runs once the block is in the world, so the new block is part of its own refresh
        // and its initial SINGLE pattern gets replaced.
        refreshAround(world, pos);
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Computed before super and true only when the block type changes. Without it, the
        // pattern-only setBlock calls from refreshAround and the spanner would each trigger
        // another refresh.
        boolean removed = !state.is(newState.getBlock());
        super.onRemove(state, world, pos, newState, moved);
        if (world.isClientSide || !removed) {
            return;
        }

        refreshAround(world, pos);
    }

    private static void refreshAround(Level world, BlockPos changed) {
        for (int dy = -REFRESH_VERTICAL_RADIUS; dy <= REFRESH_VERTICAL_RADIUS; dy++) {
            for (int dx = -REFRESH_HORIZONTAL_RADIUS; dx <= REFRESH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -REFRESH_HORIZONTAL_RADIUS; dz <= REFRESH_HORIZONTAL_RADIUS; dz++) {
                    BlockPos pos = changed.offset(dx, dy, dz);
                    BlockState state = world.getBlockState(pos);
                    // MANUAL blocks keep the spanner's choice, and blocks of other types in range
                    // are skipped.
                    if (!(state.getBlock() instanceof ConnectedQuaderBlock) || state.getValue(MANUAL)) {
                        continue;
                    }

                    // The resolver only checks which positions hold Quader blocks, never their
                    // patterns, so the visiting order of this loop does not change any result.
                    QuaderPattern pattern = QuaderBondResolver.resolvePattern(world, pos, state.getValue(WALL_AXIS));
                    if (state.getValue(PATTERN) != pattern) {
                        // Writes only on a real change, which saves client updates for blocks
                        // whose pattern already matches.
                        world.setBlock(pos, state.setValue(PATTERN, pattern), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}
