/*
 * Joins a basket container's slots with the player's inventory in one menu on both sides of the
 * connection. The server passes the block entity directly. The client rebuilds the menu from the
 * position in the opening buffer and falls back to an empty container of the same size. Slot
 * indices follow the order in which the constructor adds slots, and quickMoveStack relies on that
 * order when it splits the range at SIZE.
 */
package com.brirerio.mod.screen.storage;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu slot order: 0-7 basket, 8-34 player main inventory, 35-43 hotbar.
 */
public final class WickerBasketScreenHandler extends AbstractContainerMenu {
    private static final int SIZE = WickerBasketBlockEntity.SIZE;

    private final Container basket;

    public WickerBasketScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        // The client finds the basket at the position writeScreenOpeningData sent. Without one
        // there, an empty container of the same size keeps the slots lined up.
        this(syncId, playerInventory, resolveBasket(playerInventory, buf.readBlockPos()));
    }

    public WickerBasketScreenHandler(int syncId, Inventory playerInventory, Container basket) {
        super(RegisteredContent.wickerBasketScreen(), syncId);
        // checkContainerSize throws if the basket has fewer than SIZE slots, so the loop below
        // cannot index past its end.
        checkContainerSize(basket, SIZE);
        this.basket = basket;
        for (int i = 0; i < SIZE; i++) {
            // The basket slots form one row at y 18, 18 pixels apart from x 8, which lines up with
            // the single chest row the screen draws.
            this.addSlot(new Slot(basket, i, 8 + i * 18, 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 form the main grid; for example, row 1, column
                // 2 is inventory index 20 and menu slot SIZE + 11.
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 49 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Inventory indices 0 to 8 are the hotbar, added last so they come after the main grid
            // in menu order.
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 107));
        }
    }

    private static Container resolveBasket(Inventory playerInventory, BlockPos pos) {
        return playerInventory.player.level().getBlockEntity(pos) instanceof WickerBasketBlockEntity basket
                ? basket
                : new SimpleContainer(SIZE);
    }

    @Override
    public boolean stillValid(Player player) {
        // Delegates to the container, so a basket block entity decides whether the player may keep
        // the menu open, while the empty fallback uses SimpleContainer's own check.
        return this.basket.stillValid(player);
    }

    /**
     * Basket slots move to the player inventory, hotbar first from the end; player slots move
     * into the basket.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (index < SIZE) {
                // With reverse fill set to true, the last player slots, which are the hotbar, are
                // tried first. Returning EMPTY when nothing moved ends the shift-click loop
                // instead of repeating it.
                if (!this.moveItemStackTo(stack, SIZE, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(stack, 0, SIZE, false)) {
                return ItemStack.EMPTY;
            }
            // moveItemStackTo shrinks the stack in place, so a fully moved stack clears the slot,
            // while a partial move only marks the slot changed.
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return result;
    }
}
