/*
 * Defines a block that records a horizontal facing at placement and attaches a cannon block entity
 * to each placed instance, while its own block-state model is never drawn.
 */
package com.brirerio.mod.block.machine.cannon;

import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

public final class DecorativeFortressCannonBlock extends BaseEntityBlock {
    /**
     * Reuses the vanilla horizontal facing property, so only the four compass directions are valid
     * values.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Rebuilds the block from its Properties alone; codec() hands back this shared instance.
     */
    public static final MapCodec<DecorativeFortressCannonBlock> CODEC = simpleCodec(DecorativeFortressCannonBlock::new);

    public DecorativeFortressCannonBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // FACING is already registered here because the base constructor runs
        // createBlockStateDefinition first; NORTH is only the fallback state.
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends DecorativeFortressCannonBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the placer's horizontal look direction, so a player looking east places a cannon
        // facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the block-state model entirely, leaving nothing drawn for this block
        // itself.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets its own entity, created with the same position and state.
        return new DecorativeFortressCannonBlockEntity(pos, state);
    }
}
