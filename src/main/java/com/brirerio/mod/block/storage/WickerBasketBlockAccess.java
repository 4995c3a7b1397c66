/*
 * Lets the basket block reach its block entity as a container and menu provider that can skip its
 * next drop, pack itself into a stack and run its server tick.
 */
package com.brirerio.mod.block.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface WickerBasketBlockAccess extends Container, MenuProvider {
    void suppressNextDrop();

    boolean shouldSuppressDrop();

    ItemStack createBasketStack();

    void setChanged();

    void tickServer(Level world, BlockPos pos, BlockState state);
}
