/*
 * Holds the ordered list of up to three single-item potion payloads for a PotionPayloadBlock and
 * keeps it saved and synced. add appends a one-count copy and pushes a block update to clients,
 * and removeLast pops in last-in, first-out order. copyStacks hands out copies for dropping. The
 * list is written to and read from the "Payloads" NBT list, which also serves as the client update
 * tag and packet.
 */
package com.brirerio.mod.block.ammunition;

import com.brirerio.mod.platform.RegisteredContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class PotionPayloadBlockEntity extends BlockEntity {
    /**
     * Insertion order is kept so removeLast returns the newest payload; the capacity of 3 matches
     * the COUNT maximum.
     */
    private final List<ItemStack> stacks = new ArrayList<>(3);

    public PotionPayloadBlockEntity(final BlockPos pos, final BlockState state) {
        super(RegisteredContent.potionPayload(), pos, state);
    }

    public boolean add(final ItemStack stack) {
        // Rejects an empty stack or a fourth payload; a false result means the list is unchanged.
        if (stack.isEmpty() || this.stacks.size() >= 3) {
            return false;
        }

        // Stores one item whatever the given count, e.g. a stack of 5 adds a copy of count 1; the
        // caller's stack is not shrunk here.
        this.stacks.add(stack.copyWithCount(1));
        this.setChanged();
        // level is null until the entity is placed in a world, so there is no one to notify before
        // then.
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
        return true;
    }

    public ItemStack removeLast() {
        if (this.stacks.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack result = this.stacks.remove(this.stacks.size() - 1);
        this.setChanged();
        return result;
    }

    public int size() {
        return this.stacks.size();
    }

    public List<ItemStack> copyStacks() {
        List<ItemStack> result = new ArrayList<>(this.stacks.size());
        for (ItemStack stack : this.stacks) {
            result.add(stack.copy());
        }
        return result;
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Sends the full saved NBT so the client holds the same payload list as the server.
        return this.saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(final CompoundTag nbt, final HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        ListTag list = new ListTag();
        for (ItemStack stack : this.stacks) {
            list.add(stack.save(registries));
        }
        nbt.put("Payloads", list);
    }

    @Override
    protected void loadAdditional(final CompoundTag nbt, final HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        this.stacks.clear();
        // 10 is the compound tag type
        ListTag list = nbt.getList("Payloads", 10);
        // Entries past the third are ignored, keeping the cap that add enforces even for oversized
        // saved data.
        for (int i = 0; i < list.size() && i < 3; i++) {
            this.stacks.add(ItemStack.parseOptional(registries, list.getCompound(i)));
        }
    }
}
