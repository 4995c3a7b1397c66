/*
 * Builds the loading menu for a stationary cannon: a gunpowder slot and a cannonball slot that
 * each hold one item, then the 27-slot player inventory and 9-slot hotbar, giving menu indices 0-1
 * for the cannon, 2-28 for the inventory and 29-37 for the hotbar. On the buffer path the entity
 * id is read and looked up in the player's level, falling back to an empty two-slot container when
 * no stationary cannon has that id. The container is told when the menu opens and when it is
 * removed. Shift-click loads one matching item into an empty cannon slot or unloads a cannon slot
 * into the player's slots.
 */
package com.brirerio.mod.screen.machine.cannon;

import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.BlockPos;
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

public final class StationaryCannonScreenHandler extends AbstractContainerMenu {
    /**
     * Container slot indices, matching menu indices 0 and 1 because the machine slots are added
     * before the player's.
     */
    public static final int GUNPOWDER_SLOT = 0;
    public static final int CANNONBALL_SLOT = 1;
    private static final int MACHINE_SLOT_COUNT = 2;

    /**
     * Backing container: the resolved StationaryCannonEntity, a SimpleContainer fallback, or
     * whatever a caller passes in.
     */
    private final Container inventory;
    /**
     * Cannon entity id for this menu; -1 when built through the BlockPos constructor.
     */
    private final int entityId;

    public StationaryCannonScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The open buffer must carry the entity id as its first varint.
        this(syncId, playerInventory, resolveInventory(playerInventory, buffer.readVarInt()));
    }

    private StationaryCannonScreenHandler(int syncId, Inventory playerInventory, ResolvedInventory resolved) {
        this(syncId, playerInventory, resolved.inventory(), resolved.entityId());
    }

    public StationaryCannonScreenHandler(int syncId, Inventory playerInventory, Container inventory, BlockPos unusedBlockPos) {
        // The position is ignored and the id is set to -1, so getEntityId identifies no entity for
        // menus made this way.
        this(syncId, playerInventory, inventory, -1);
    }

    public StationaryCannonScreenHandler(int syncId, Inventory playerInventory, Container inventory, int entityId) {
        super(RegisteredContent.stationaryCannonScreen(), syncId);
        // Fails fast if the container has fewer than the two slots the machine slots index into.
        checkContainerSize(inventory, MACHINE_SLOT_COUNT);
        this.inventory = inventory;
        this.entityId = entityId;

        // Balanced by stopOpen in removed.
        inventory.startOpen(playerInventory.player);

        addSlot(new Slot(inventory, GUNPOWDER_SLOT, 145, 57) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.GUNPOWDER);
            }

            @Override
            public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                // Only BrireRioOperable containers can refuse a pickup; all others allow
                // it.
                return !(container instanceof BrireRioOperable operable)
                        || operable.brireRio$canPlayerTakeMachineSlot(getContainerSlot());
            }

            @Override
            public int getMaxStackSize() {
                // One item per slot; the shift-click path keeps this by only filling an empty slot
                // with a single item.
                return 1;
            }
        });
        addSlot(new Slot(inventory, CANNONBALL_SLOT, 15, 29) {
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

    private static ResolvedInventory resolveInventory(Inventory playerInventory, int entityId) {
        // Resolved on whichever side builds this menu from a buffer; any other entity type, or no
        // entity, yields the fallback.
        Entity entity = playerInventory.player.level().getEntity(entityId);
        if (entity instanceof StationaryCannonEntity cannon) {
            return new ResolvedInventory(cannon, entityId);
        }

        // Sized to MACHINE_SLOT_COUNT so checkContainerSize in the main constructor accepts it.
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
        // Delegates to the container, so the entity's or the fallback's own rule decides when the
        // menu stays open.
        return inventory.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int slotIndex) {
        Slot sourceSlot = slots.get(slotIndex);
        if (!sourceSlot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = sourceSlot.getItem();
        // Snapshot before mutation; used for the no-progress check and as the return value.
        ItemStack original = source.copy();

        if (slotIndex < MACHINE_SLOT_COUNT) {
            // Checked here too, so shift-click obeys the same lock as dragging the item out.
            if (!sourceSlot.mayPickup(player)) {
                return ItemStack.EMPTY;
            }

            // The range MACHINE_SLOT_COUNT to slots.size() covers all 36 player slots; reverse
            // order tries the hotbar first.
            if (!moveItemStackTo(source, MACHINE_SLOT_COUNT, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            int targetSlot;
            // The item type alone picks the target slot; anything that is neither gunpowder nor a
            // cannonball is left in place.
            if (source.is(Items.GUNPOWDER)) {
                targetSlot = GUNPOWDER_SLOT;
            } else if (ModItems.isCannonball(source.getItem())) {
                targetSlot = CANNONBALL_SLOT;
            } else {
                return ItemStack.EMPTY;
            }

            Slot machineSlot = slots.get(targetSlot);
            if (machineSlot.hasItem() || !machineSlot.mayPlace(source)) {
                return ItemStack.EMPTY;
            }

            // Takes one item off the live stack in the player slot, e.g. a stack of 3 cannonballs
            // leaves 2 behind.
            ItemStack loaded = source.split(1);
            machineSlot.setByPlayer(loaded);
            machineSlot.setChanged();
        }

        if (source.isEmpty()) {
            // A fully used source is cleared explicitly; otherwise the slot is only marked
            // changed.
            sourceSlot.setByPlayer(ItemStack.EMPTY);
        } else {
            sourceSlot.setChanged();
        }

        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        // Runs the slot's take hook with the remaining source stack, only after a real transfer.
        sourceSlot.onTake(player, source);

        return original;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        // Releases the open started in the constructor after the base class finishes closing.
        inventory.stopOpen(player);
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Slot index is column + row * 9 + 9, e.g. row 2, column 8 gives 35, the last main
                // slot, drawn at x 152, y 143.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 107 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 165));
        }
    }

    /**
     * Carries container and id out of the static resolver so both reach the private constructor.
     */
    private record ResolvedInventory(Container inventory, int entityId) {
    }
}
