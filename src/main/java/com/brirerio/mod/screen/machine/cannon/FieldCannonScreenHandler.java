/*
 * Builds the loading menu for a field cannon: one gunpowder slot and one cannonball slot, each
 * holding a single item, then the 27 main player inventory slots and the 9 hotbar slots. Menu
 * indices 0-1 are therefore the cannon, 2-28 the inventory and 29-37 the hotbar. The buffer
 * constructor reads an entity id and resolves the cannon entity as the container, while the other
 * public constructor takes the container and id directly. Opening calls startOpen on the container
 * and removal calls stopOpen. Shift-click moves single items between the player slots and the
 * matching machine slot.
 */
package com.brirerio.mod.screen.machine.cannon;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FieldCannonScreenHandler extends AbstractContainerMenu {
    /**
     * Container indices of the two machine slots; they are also menu slot indices 0 and 1 because
     * these slots are added first.
     */
    public static final int GUNPOWDER_SLOT = 0;
    public static final int CANNONBALL_SLOT = 1;
    private static final int MACHINE_SLOT_COUNT = 2;

    /**
     * Either the cannon entity itself or a fallback SimpleContainer; every machine slot reads and
     * writes through it.
     */
    private final Container inventory;
    /**
     * Id of the cannon entity as read from the open buffer; kept even when the lookup failed.
     */
    private final int entityId;

    public FieldCannonScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Reads the varint entity id first; resolveInventory returns both container and id so they
        // can be forwarded through one chained constructor call.
        this(syncId, playerInventory, resolveInventory(playerInventory, buffer.readVarInt()));
    }

    private FieldCannonScreenHandler(int syncId, Inventory playerInventory, ResolvedInventory resolved) {
        this(syncId, playerInventory, resolved.inventory(), resolved.entityId());
    }

    public FieldCannonScreenHandler(int syncId, Inventory playerInventory, Container inventory, int entityId) {
        super(RegisteredContent.fieldCannonScreen(), syncId);
        // Rejects a container with fewer than two slots before any slot is created against it.
        checkContainerSize(inventory, MACHINE_SLOT_COUNT);
        this.inventory = inventory;
        this.entityId = entityId;

        // Paired with stopOpen in removed, so the container sees each viewer open and close.
        inventory.startOpen(playerInventory.player);

        addSlot(new Slot(inventory, GUNPOWDER_SLOT, 145, 54) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.GUNPOWDER);
            }

            @Override
            public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                // Containers that are not BrireRioOperable, such as the fallback, never
                // block taking an item.
                return !(container instanceof BrireRioOperable operable)
                        || operable.brireRio$canPlayerTakeMachineSlot(getContainerSlot());
            }

            @Override
            public int getMaxStackSize() {
                // The slot holds one item at a time; quickMoveStack also splits off exactly one
                // item to match.
                return 1;
            }
        });
        addSlot(new Slot(inventory, CANNONBALL_SLOT, 34, 25) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ModItems.isCannonball(stack.getItem());
            }

            @Override
            public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                return !(container instanceof BrireRioOperable operable)
                        || operable.brireRio$canPlayerTakeMachineSlot(getContainerSlot());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);
    }

    /**
     * Looks the id up in the player's current level; an id that is missing or belongs to another
     * entity type gives the fallback.
     */
    private static ResolvedInventory resolveInventory(Inventory playerInventory, int entityId) {
        Entity entity = playerInventory.player.level().getEntity(entityId);
        if (entity instanceof FieldCannonEntity cannon) {
            return new ResolvedInventory(cannon, entityId);
        }

        // No cannon entity with this id is known here; fall back to an empty container of the right size.
        return new ResolvedInventory(new SimpleContainer(MACHINE_SLOT_COUNT), entityId);
    }

    public int getEntityId() {
        return entityId;
    }

    public Container getMachineInventory() {
        return inventory;
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return inventory.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int slotIndex) {
        // Slot indices below MACHINE_SLOT_COUNT are the cannon's; everything from 2 upward belongs
        // to the player.
        Slot sourceSlot = slots.get(slotIndex);
        if (!sourceSlot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = sourceSlot.getItem();
        // Copy taken before moving so the count can be compared afterwards and the pre-move stack
        // returned.
        ItemStack original = source.copy();

        if (slotIndex < MACHINE_SLOT_COUNT) {
            // Same rule as a direct pickup, so a locked machine slot cannot be emptied by
            // shift-click.
            if (!sourceSlot.mayPickup(player)) {
                return ItemStack.EMPTY;
            }

            // Moves into all player slots, filling from the end (hotbar first) because of the
            // reverse flag.
            if (!moveItemStackTo(source, MACHINE_SLOT_COUNT, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            int targetSlot;
            if (source.is(Items.GUNPOWDER)) {
                targetSlot = GUNPOWDER_SLOT;
            } else if (ModItems.isCannonball(source.getItem())) {
                targetSlot = CANNONBALL_SLOT;
            } else {
                return ItemStack.EMPTY;
            }

            Slot machineSlot = slots.get(targetSlot);
            // Only an empty target is filled: a slot already holding its one item refuses the
            // whole move.
            if (machineSlot.hasItem() || !machineSlot.mayPlace(source)) {
                return ItemStack.EMPTY;
            }

            // split mutates the stack still sitting in the source slot, e.g. 5 gunpowder becomes 4
            // there and 1 in the machine.
            ItemStack loaded = source.split(1);
            machineSlot.setByPlayer(loaded);
            machineSlot.setChanged();
        }

        if (source.isEmpty()) {
            sourceSlot.setByPlayer(ItemStack.EMPTY);
        } else {
            sourceSlot.setChanged();
        }

        // An unchanged count means nothing moved, and returning EMPTY reports that no transfer
        // happened.
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        sourceSlot.onTake(player, source);

        // Returns the stack as it was before the move, signalling that something was transferred.
        return original;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        inventory.stopOpen(player);
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Main inventory indices start at 9, after the hotbar: row 1, column 2 maps to 2 +
                // 9 + 9 = 20, drawn at x 8 + 36 = 44, y 125.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 107 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for (int column = 0; column < 9; ++column) {
            // Hotbar indices 0-8 sit in one row at y 165, below the three inventory rows.
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 165));
        }
    }

    /**
     * Lets the buffer constructor hand both resolved values to the private constructor in a single
     * this(...) call.
     */
    private record ResolvedInventory(Container inventory, int entityId) {
    }
}
