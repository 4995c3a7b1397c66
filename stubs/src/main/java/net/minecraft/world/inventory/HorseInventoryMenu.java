// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A horse's inventory (saddle, armour, then chest columns of 3 rows) above the player's inventory. */
public class HorseInventoryMenu extends AbstractContainerMenu {
    private final Container horseContainer;
    private final AbstractHorse horse;

    public HorseInventoryMenu(int containerId, Inventory playerInventory, Container container, AbstractHorse horse, int columns) {
        super(null, containerId);
        this.horseContainer = container;
        this.horse = horse;
        container.startOpen(playerInventory.player);
        // Saddle and armour slots here accept any item, while Minecraft's check what may be placed
        // in them.
        addSlot(new Slot(container, 0, 8, 18));
        addSlot(new Slot(container, 1, 8, 36));
        for (int row = 0; row < 3 && columns > 0; row++) {
            for (int col = 0; col < columns; col++) {
                int index = 2 + row * columns + col;
                if (index < container.getContainerSize()) addSlot(new Slot(container, index, 80 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        return horse.isAlive() && horseContainer.stillValid(player) && horse.distanceTo(player) < 8.0F;
    }

    /** Shift-click: horse slots go to the player, player slots go into the horse. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int horseSlots = slots.size() - 36;
        // Items from the player go to the first free horse slots, while Minecraft routes saddles
        // and armour to their own slots first.
        if (index < horseSlots) {
            if (!moveItemStackTo(stack, horseSlots, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, horseSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        horseContainer.stopOpen(player);
    }
}
