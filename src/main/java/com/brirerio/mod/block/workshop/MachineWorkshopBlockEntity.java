/*
 * Block entity that opens the machine workshop screen for a player. As a MenuProvider it gives the
 * screen a translated title and builds a MachineWorkshopScreenHandler tied to this block's level
 * and position.
 */
package com.brirerio.mod.block.workshop;

import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.screen.workshop.MachineWorkshopScreenHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class MachineWorkshopBlockEntity extends BlockEntity implements MenuProvider {

    public MachineWorkshopBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MACHINE_WORKSHOP, pos, state);
    }

    @Override
    public Component getDisplayName() {
        // The title is a translation key rather than fixed text, so the shown name comes from the
        // active language file.
        return Component.translatable("container.medieval-machinery.machine_workshop");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        // Without a level there is nothing to bind the container access to, so no menu is built
        // and null is returned.
        if (level == null) {
            return null;
        }
        // ContainerLevelAccess.create carries this block's level and worldPosition into the
        // handler.
        return new MachineWorkshopScreenHandler(
                syncId,
                playerInventory,
                ContainerLevelAccess.create(level, worldPosition)
        );
    }
}
