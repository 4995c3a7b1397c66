/*
 * Carries no data or behaviour; it only ties each payload block to the block entity type taken
 * from RegisteredContent.
 */
package com.brirerio.mod.block.ammunition;

import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SpecialPayloadBlockEntity extends BlockEntity {
    public SpecialPayloadBlockEntity(BlockPos pos, BlockState state) {
        super(RegisteredContent.specialPayload(), pos, state);
    }
}
