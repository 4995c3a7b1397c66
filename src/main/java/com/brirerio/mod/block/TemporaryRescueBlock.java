package com.brirerio.mod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Emergency step that a stuck soldier places under itself. The soldier's recovery state records
 * each one and removes it once the accident is over.
 */
public final class TemporaryRescueBlock extends Block {
    public TemporaryRescueBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }
}
