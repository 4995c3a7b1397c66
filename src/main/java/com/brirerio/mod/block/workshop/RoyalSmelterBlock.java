package com.brirerio.mod.block.workshop;

import com.brirerio.mod.npc.organization.RoyalSmelterBindingState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Kingdom-bound blast furnace. Its block entity is the vanilla blast furnace one, which the
 * mixins let sit in this block and give the smelter's title.
 */
public final class RoyalSmelterBlock extends BlastFurnaceBlock {
    public RoyalSmelterBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // The binding belongs to the position, so it goes only when the block itself changes.
        if (!state.is(newState.getBlock()) && world instanceof ServerLevel serverWorld) {
            RoyalSmelterBindingState.get(serverWorld).remove(pos);
        }
        super.onRemove(state, world, pos, newState, moved);
    }
}
