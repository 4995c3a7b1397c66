/*
 * A block that draws no model of its own, takes its hitbox from a decorated pot and creates a
 * SpecialPayloadBlockEntity for each placed copy. It has no state properties, so its codec and
 * single default state come straight from the block properties.
 */
package com.brirerio.mod.block.ammunition;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class SpecialPayloadBlock extends BaseEntityBlock {
    public static final MapCodec<SpecialPayloadBlock> CODEC = simpleCodec(SpecialPayloadBlock::new);

    public SpecialPayloadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SpecialPayloadBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Asks the vanilla decorated pot's default state for its shape at this position, so the
        // payload's outline matches the pot's.
        return Blocks.DECORATED_POT.defaultBlockState().getShape(world, pos, context);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpecialPayloadBlockEntity(pos, state);
    }
}
