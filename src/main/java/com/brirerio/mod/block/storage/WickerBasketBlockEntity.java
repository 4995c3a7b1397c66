package com.brirerio.mod.block.storage;

import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Eight-slot basket that collects head and skull item entities near it and keeps clients in sync
 * on every inventory change.
 */
public final class WickerBasketBlockEntity extends BlockEntity implements WickerBasketBlockAccess, Container, MenuProvider {
    public static final int SIZE = 8;

    private final NonNullList<ItemStack> inventory = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
    private boolean suppressDrop;

    public WickerBasketBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WICKER_BASKET, pos, state);
    }

    public NonNullList<ItemStack> getItems() {
        return inventory;
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, WickerBasketBlockEntity basket) {
        // Runs on the server only and scans once every 5 game ticks.
        if (!(world instanceof ServerLevel) || world.m_46467_() % 5L != 0L) {
            return;
        }
        // The block's own box, grown by 0.22 on each horizontal side and 0.65 above and below.
        AABB catchArea = new AABB(pos).m_82377_(0.22, 0.65, 0.22);
        // Matches by registry path text, so any item whose path contains "head" or "skull" is
        // caught, whatever its namespace.
        for (ItemEntity entity : world.m_6443_(ItemEntity.class, catchArea, item -> isHeadItem(item.m_32055_()))) {
            // Works on a copy. The entity is then given the leftover, or discarded once everything
            // fit.
            ItemStack remaining = entity.m_32055_().m_41777_();
            basket.insert(remaining);
            if (remaining.m_41619_()) {
                entity.m_146870_();
            } else {
                entity.m_32045_(remaining);
            }
        }
    }

    private static boolean isHeadItem(ItemStack stack) {
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return itemId.contains("head") || itemId.contains("skull");
    }

    /**
     * Shrinks incoming to whatever did not fit and returns true only when all of it was stored.
     * Partial stacks are topped up first, then the first empty slot takes the rest. Example: 10
     * items against a slot at 60/64 moves 4 there and puts 6 in an empty slot.
     */
    public boolean insert(ItemStack incoming) {
        if (incoming.m_41619_()) {
            return true;
        }
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack existing = inventory.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, incoming) && existing.m_41613_() < existing.m_41741_()) {
                int transfer = Math.min(incoming.m_41613_(), existing.m_41741_() - existing.m_41613_());
                existing.m_41769_(transfer);
                incoming.m_41774_(transfer);
                if (incoming.m_41619_()) {
                    markDirtyAndSync();
                    return true;
                }
            }
        }
        for (int i = 0; i < inventory.size(); i++) {
            if (!inventory.get(i).m_41619_()) {
                continue;
            }
            inventory.set(i, incoming.m_41777_());
            incoming.m_41764_(0);
            markDirtyAndSync();
            return true;
        }
        // Reached when no empty slot is left. It syncs anyway, since earlier merges may have
        // changed slots.
        markDirtyAndSync();
        return incoming.m_41619_();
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
        // Packs the saved contents into BlockEntityTag so that placing the stack restores them.
        ItemStack stack = new ItemStack(m_58900_().m_60734_());
        CompoundTag nbt = new CompoundTag();
        m_183515_(nbt);
        stack.m_41784_().m_128365_("BlockEntityTag", nbt);
        return stack;
    }

    @Override
    public int m_6643_() {
        return inventory.size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : inventory) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return inventory.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack result = ContainerHelper.m_18969_(inventory, slot, amount);
        if (!result.m_41619_()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack result = ContainerHelper.m_18966_(inventory, slot);
        if (!result.m_41619_()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        inventory.set(slot, stack);
        // The stored stack is the same object, so this clamp also applies to the slot's contents.
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        markDirtyAndSync();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Usable only while the level is set, this entity still sits at its position, and the
        // player is within 8 blocks (64 is the squared distance).
        return f_58857_ != null
            && f_58857_.m_7702_(f_58858_) == this
            && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        inventory.clear();
        markDirtyAndSync();
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        ContainerHelper.m_18973_(nbt, inventory);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Cleared first because loading fills only slots present in the tag, so stale items would
        // remain otherwise.
        inventory.clear();
        ContainerHelper.m_18980_(nbt, inventory);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.medieval-machinery.wicker_basket");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int syncId, Inventory playerInventory, Player player) {
        return new WickerBasketScreenHandler(syncId, playerInventory, this);
    }

    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // Sends the position so the client screen can find this basket.
        buf.m_130064_(f_58858_);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries the full save data, so clients see the contents.
        return m_187482_();
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    private void markDirtyAndSync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Old and new states are the same, so this only pushes the entity data to clients;
            // flag 3 also notifies neighbours.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public void tickServer(Level world, BlockPos pos, BlockState state) {
        serverTick(world, pos, state, this);
    }
}
