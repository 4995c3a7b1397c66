/*
 * Defines an invisible block that stands for up to three stacked potion payloads. The payload list
 * lives in PotionPayloadBlockEntity, and the COUNT state property mirrors that list's size. On the
 * server, an empty-handed use pops the last payload into the player's inventory, then either
 * removes the block when the entity is empty or rewrites COUNT to the new size. When the block is
 * replaced by a different block, onRemove spawns an item entity for each payload still held before
 * the base class discards the entity.
 */
package com.brirerio.mod.block.ammunition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class PotionPayloadBlock extends BaseEntityBlock {
    /**
     * Mirrors the entity's payload count in the block state; its range of 1 to 3 has no zero, so
     * an emptied block is removed instead of being given a state.
     */
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, 3);
    public static final MapCodec<PotionPayloadBlock> CODEC = simpleCodec(PotionPayloadBlock::new);
    /**
     * Box of 12 by 13 by 12 pixels, centred on the cell floor; since nothing is rendered, this
     * shape is all a player can target.
     */
    private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);

    public PotionPayloadBlock(final BlockBehaviour.Properties settings) {
        super(settings);
        // A new block starts at one payload, matching a single stack placed into it.
        this.registerDefaultState(this.getStateDefinition().any().setValue(COUNT, 1));
    }

    @Override
    protected MapCodec<? extends PotionPayloadBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COUNT);
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // No block model is drawn for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter world, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PotionPayloadBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            final BlockState state,
            final Level world,
            final BlockPos pos,
            final Player player,
            final BlockHitResult hit) {
        // Reached for the main hand only. Only an empty hand takes a payload back; with an item
        // held, the result is PASS so other interactions can run.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        if (world.getBlockEntity(pos) instanceof PotionPayloadBlockEntity blockEntity) {
            // Only the server changes the stacks; both sides return the sidedSuccess result.
            if (!world.isClientSide) {
                ItemStack removed = blockEntity.removeLast();
                // Inventory.add shrinks the stack by what it accepts and returns false if any
                // remains, so only the leftover is dropped at the player.
                if (!removed.isEmpty() && !player.getInventory().add(removed)) {
                    player.drop(removed, false);
                }

                int count = blockEntity.size();
                if (count <= 0) {
                    // By now the entity is empty, so onRemove spawns nothing more and no payload is
                    // duplicated.
                    world.removeBlock(pos, false);
                } else {
                    // Flag 3 notifies neighbours and sends the new state to clients; for example,
                    // taking one from three payloads leaves COUNT at 2.
                    world.setBlock(pos, state.setValue(COUNT, count), 3);
                }
            }
            return InteractionResult.sidedSuccess(world.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(final BlockState state, final Level world, final BlockPos pos, final BlockState newState, final boolean moved) {
        // Only a change to a different block spills the payloads; a state change on the same
        // block, such as a COUNT update, keeps them.
        if (!state.is(newState.getBlock())) {
            if (world.getBlockEntity(pos) instanceof PotionPayloadBlockEntity blockEntity) {
                for (ItemStack stack : blockEntity.copyStacks()) {
                    if (!stack.isEmpty()) {
                        // Spawns each payload at the cell centre, a quarter block above its floor;
                        // the copies leave the entity's own list untouched.
                        world.addFreshEntity(new ItemEntity(world, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack));
                    }
                }
            }
        }
        // Runs after the drops so the base class removes the block entity only once its stacks
        // have been read.
        super.onRemove(state, world, pos, newState, moved);
    }
}
