/*
 * Stacks one to four cannonballs in a single block: placing another ball into a pile raises COUNT,
 * an empty hand takes one back out, and the outline grows with the count. canBeReplaced lets a
 * held ball target the pile, after which getStateForPlacement reads the existing state and adds
 * one; useItemOn forwards every hand interaction to useWithHand and maps its result.
 */
package com.brirerio.mod.block.machine.cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class CannonballPileBlock extends Block {
    /**
     * Number of balls in the pile, 1 to 4; it selects the shape and is what a pickup lowers.
     */
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, 4);

    /**
     * Each ball is a 6-pixel cube from sphere; at x and z 5 it spans 5 to 11, centered in the
     * 16-pixel block.
     */
    private static final VoxelShape ONE = sphere(5, 0, 5);
    private static final VoxelShape TWO = Shapes.or(sphere(2, 0, 5), sphere(8, 0, 5));
    private static final VoxelShape THREE = Shapes.or(sphere(2, 0, 2), sphere(8, 0, 2), sphere(5, 0, 8));
    /**
     * The fourth ball sits on top of the three, its box starting at y 6 where the lower ones end.
     */
    private static final VoxelShape FOUR = Shapes.or(THREE, sphere(5, 6, 4));

    public CannonballPileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(COUNT, 1));
    }

    private static VoxelShape sphere(int x, int y, int z) {
        return Block.box(x, y, z, x + 6, y + 6, z + 6);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COUNT);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked position is the pile itself when canBeReplaced allowed the placement, so its
        // count goes up by one; at 4 the state comes back unchanged.
        BlockState current = context.getLevel().getBlockState(context.getClickedPos());
        if (current.is(this)) {
            int count = current.getValue(COUNT);
            return count < 4 ? current.setValue(COUNT, count + 1) : current;
        }
        return defaultBlockState();
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Sneaking, another item or a count of 4 sends the placement to the neighbouring block
        // instead.
        return !context.isSecondaryUseActive()
                && context.getItemInHand().is(asItem())
                && state.getValue(COUNT) < 4;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // PASS becomes SKIP_DEFAULT_BLOCK_INTERACTION, so the block's no-item use is not run and
        // the held item may still act, such as placing another ball.
        InteractionResult result = useWithHand(state, level, position, player, hand, hit);
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED ->
                    ItemInteractionResult.SUCCESS;
            case CONSUME ->
                    ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL ->
                    ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL ->
                    ItemInteractionResult.FAIL;
            case PASS ->
                    ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    public InteractionResult useWithHand(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        ItemStack held = player.getItemInHand(hand);
        // Only an empty, non-sneaking hand takes a ball, and only while the main hand is empty too.
        if (!held.isEmpty() || !player.getMainHandItem().isEmpty() || player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Only the server changes inventory and block; sidedSuccess then gives SUCCESS on the
        // client and CONSUME on the server.
        if (!level.isClientSide) {
            int count = state.getValue(COUNT);
            ItemStack picked = new ItemStack(asItem());
            // Inventory.add shrinks picked by what fits, so whatever is left when the inventory is
            // full is dropped at the player.
            if (!player.getInventory().add(picked) && !picked.isEmpty()) {
                player.drop(picked, false);
            }
            // A pile of 3 becomes 2; the last ball removes the block rather than going to count 0,
            // which the property does not allow.
            if (count <= 1) {
                level.removeBlock(position, false);
            } else {
                level.setBlock(position, state.setValue(COUNT, count - 1), Block.UPDATE_ALL);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return switch (state.getValue(COUNT)) {
            case 2 -> TWO;
            case 3 -> THREE;
            case 4 -> FOUR;
            // The default covers count 1.
            default -> ONE;
        };
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos position, BlockState state) {
        // Pick-block gives a single ball whatever the count.
        return new ItemStack(asItem());
    }
}
