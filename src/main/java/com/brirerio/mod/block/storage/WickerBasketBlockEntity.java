/*
 * Holds the basket's eight slots and, on the server every fifth game tick, pulls nearby dropped
 * items whose id path contains "head" or "skull" into them through insert. Changes to the slots
 * made through the container methods, insert and clearContent go through markDirtyAndSync, which
 * marks the entity changed and sends a block update. The client receives the contents through
 * getUpdateTag and getUpdatePacket. saveAdditional both persists the slots and feeds
 * createBasketStack, so a broken basket's item carries the same contents.
 */
package com.brirerio.mod.block.storage;

import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class WickerBasketBlockEntity extends BlockEntity implements WickerBasketBlockAccess, Container, MenuProvider {
    public static final int SIZE = 8;

    private final NonNullList<ItemStack> inventory = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Not written by saveAdditional, so the flag is lost whenever the block entity is reloaded.
     */
    private boolean suppressDrop;

    public WickerBasketBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WICKER_BASKET, pos, state);
    }

    /**
     * Returns the live list; writes made through it skip markDirtyAndSync.
     */
    public NonNullList<ItemStack> getItems() {
        return inventory;
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, WickerBasketBlockEntity basket) {
        // Runs only on a ServerLevel and only when game time is a multiple of 5, e.g. at tick 100
        // and 105 but not 101 to 104.
        if (!(world instanceof ServerLevel) || world.getGameTime() % 5L != 0L) {
            return;
        }
        // The block's cube grown by 0.22 on each horizontal side and 0.65 up and down, a 1.44 by
        // 2.3 by 1.44 box, so items resting on top or just beside the basket are caught.
        AABB catchArea = new AABB(pos).inflate(0.22, 0.65, 0.22);
        for (ItemEntity entity : world.getEntitiesOfClass(ItemEntity.class, catchArea, item -> isHeadItem(item.getItem()))) {
            // Insert works on a copy; whatever it leaves over is written back, and the entity is
            // discarded only once nothing remains.
            ItemStack remaining = entity.getItem().copy();
            basket.insert(remaining);
            if (remaining.isEmpty()) {
                entity.discard();
            } else {
                entity.setItem(remaining);
            }
        }
    }

    private static boolean isHeadItem(ItemStack stack) {
        // Matches by substring of the registry path in any namespace, e.g. player_head or
        // wither_skeleton_skull.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return itemId.contains("head") || itemId.contains("skull");
    }

    /**
     * Moves as much of incoming as fits, shrinking it in place, and returns true only when all of
     * it is stored. The first pass tops up matching stacks, and the second puts the whole
     * remainder into the first empty slot. For example, 10 incoming onto a same-item slot holding
     * 60 of 64 moves 4 there and 6 into an empty slot.
     */
    public boolean insert(ItemStack incoming) {
        if (incoming.isEmpty()) {
            return true;
        }
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack existing = inventory.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, incoming) && existing.getCount() < existing.getMaxStackSize()) {
                int transfer = Math.min(incoming.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(transfer);
                incoming.shrink(transfer);
                if (incoming.isEmpty()) {
                    markDirtyAndSync();
                    return true;
                }
            }
        }
        for (int i = 0; i < inventory.size(); i++) {
            if (!inventory.get(i).isEmpty()) {
                continue;
            }
            inventory.set(i, incoming.copy());
            incoming.setCount(0);
            markDirtyAndSync();
            return true;
        }
        // Reached only when no slot was empty; some may have merged, the rest stays in incoming
        // and false is returned.
        markDirtyAndSync();
        return incoming.isEmpty();
    }

    @Override
    public void suppressNextDrop() {
        suppressDrop = true;
    }

    @Override
    public boolean shouldSuppressDrop() {
        return suppressDrop;
    }

    @Override
    public ItemStack createBasketStack() {
        // Packs the saved contents into the block entity data so that placing the stack restores them.
        ItemStack stack = new ItemStack(getBlockState().getBlock());
        CompoundTag nbt = new CompoundTag();
        // Needs level to be set, so the entity must already be placed in a world.
        saveAdditional(nbt, level.registryAccess());
        BlockItem.setBlockEntityData(stack, getType(), nbt);
        return stack;
    }

    @Override
    public int getContainerSize() {
        return inventory.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
        if (!result.isEmpty()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(inventory, slot);
        if (!result.isEmpty()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.set(slot, stack);
        // The stack is stored first and then clamped in place, so the stored instance is the one
        // trimmed.
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        markDirtyAndSync();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays usable only while this same entity is still at its position and the
        // player is within 8 blocks, 64 being 8 squared.
        return level != null
            && level.getBlockEntity(worldPosition) == this
            && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        inventory.clear();
        markDirtyAndSync();
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        ContainerHelper.saveAllItems(nbt, inventory, registries);
    }

    @Override
    public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // Cleared first because loading only fills slots present in the tag; without it, slots
        // saved as empty would keep their old stacks.
        inventory.clear();
        ContainerHelper.loadAllItems(nbt, inventory, registries);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.medieval-machinery.wicker_basket");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        return new WickerBasketScreenHandler(syncId, playerInventory, this);
    }

    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data without id and position metadata, so the client receives every slot.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void markDirtyAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Old and new state are the same; flag 3 notifies neighbours and sends the change to
            // clients, so they get a fresh update packet.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void tickServer(Level world, BlockPos pos, BlockState state) {
        serverTick(world, pos, state, this);
    }
}
