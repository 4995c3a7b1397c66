package com.brirerio.mod.block.ammunition;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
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

/**
 * Stack of one to three potion payloads held by a PotionPayloadBlockEntity. COUNT follows the
 * entity's size.
 */
public final class PotionPayloadBlock extends BaseEntityBlock {
    /**
     * Range 1..3 matches the entity's capacity of three. An empty stack removes the block instead,
     * since COUNT cannot be 0.
     */
    public static final IntegerProperty COUNT = IntegerProperty.m_61631_("count", 1, 3);
    private static final VoxelShape SHAPE = Block.m_49796_(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);

    public PotionPayloadBlock(final BlockBehaviour.Properties settings) {
        super(settings);
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(COUNT, 1));
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COUNT);
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(final BlockState state, final BlockGetter world, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return new PotionPayloadBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(
            final BlockState state,
            final Level world,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit) {
        // Only an empty hand takes a payload back; with an item held, the result is PASS so other
        // interactions can run.
        if (!player.m_21120_(hand).m_41619_()) {
            return InteractionResult.PASS;
        }

        if (world.m_7702_(pos) instanceof PotionPayloadBlockEntity blockEntity) {
            // Only the server changes the stacks; both sides return the m_19078_ result.
            if (!world.f_46443_) {
                ItemStack removed = blockEntity.removeLast();
                // The payload goes to the inventory; if that fails, the player drops it.
                if (!removed.m_41619_() && !player.m_150109_().m_36054_(removed)) {
                    player.m_36176_(removed, false);
                }

                // COUNT is rewritten from the entity's size; for example, three payloads minus one
                // gives COUNT 2.
                int count = blockEntity.size();
                if (count <= 0) {
                    // By now the entity is empty, so m_6810_ spawns nothing more and no payload is
                    // duplicated.
                    world.m_7471_(pos, false);
                } else {
                    world.m_7731_(pos, state.m_61124_(COUNT, count), 3);
                }
            }
            return InteractionResult.m_19078_(world.f_46443_);
        }
        return InteractionResult.PASS;
    }

    /**
     * Drops stored payloads only when the block itself changes, not when just COUNT changes.
     * Copies are spawned at the centre, 0.25 above the base.
     */
    @Override
    public void m_6810_(final BlockState state, final Level world, final BlockPos pos, final BlockState newState, final boolean moved) {
        if (!state.m_60713_(newState.m_60734_())) {
            if (world.m_7702_(pos) instanceof PotionPayloadBlockEntity blockEntity) {
                for (ItemStack stack : blockEntity.copyStacks()) {
                    if (!stack.m_41619_()) {
                        world.m_7967_(new ItemEntity(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5, stack));
                    }
                }
            }
        }
        super.m_6810_(state, world, pos, newState, moved);
    }
}
