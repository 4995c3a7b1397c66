package com.brirerio.mod.npc.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class NpcMachineSupplyInventoryAccess {
    private NpcMachineSupplyInventoryAccess() {
    }

    /**
     * Returns the container at pos, joined with the other half of a double chest. Returns null
     * when the chunk is not loaded or the block entity is not a container.
     */
    public static Container resolve(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null || !world.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity firstBe = world.getBlockEntity(pos);
        if (!(firstBe instanceof Container first)) {
            return null;
        }

        BlockState state = world.getBlockState(pos);
        // Blocks without a chest type, and single chests, are used as they are.
        if (!state.hasProperty(BlockStateProperties.CHEST_TYPE)
                || state.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE) {
            return first;
        }
        // The partner is the loaded horizontal neighbour the chest connects towards (any such
        // neighbour when the block has no facing), of the same block and whose chest type is not
        // single. The half at pos comes first in the compound container, and if no partner is
        // found only that half is returned.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos otherPos = pos.relative(direction);
            if (!world.hasChunkAt(otherPos)
                    || (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                            && direction != ChestBlock.getConnectedDirection(state))) {
                continue;
            }
            BlockState otherState = world.getBlockState(otherPos);
            if (otherState.getBlock() != state.getBlock()
                    || !otherState.hasProperty(BlockStateProperties.CHEST_TYPE)
                    || otherState.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE) {
                continue;
            }
            BlockEntity otherBe = world.getBlockEntity(otherPos);
            if (otherBe instanceof Container second) {
                return new CompoundContainer(first, second);
            }
        }
        return first;
    }
}
