/*
 * Declares what a cannon supplies to open its menu: a title, a container menu built for a sync id
 * and player inventory, and the data written when the screen opens.
 */
package com.brirerio.mod.entity.cannon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface CannonMenuAccess {
    Component getDisplayName();

    AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player);

    void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer);
}
