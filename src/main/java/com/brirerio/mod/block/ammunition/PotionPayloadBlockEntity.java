package com.brirerio.mod.block.ammunition;

import com.brirerio.mod.platform.RegisteredContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds up to three payload stacks, newest last. The update tag and packet sync them to clients.
 */
public final class PotionPayloadBlockEntity extends BlockEntity {
    private final List<ItemStack> stacks = new ArrayList<>(3);

    public PotionPayloadBlockEntity(final BlockPos pos, final BlockState state) {
        super(RegisteredContent.potionPayload(), pos, state);
    }

    /**
     * Refuses empty stacks and a fourth payload by returning false. On success it marks the entity
     * changed and sends a level update when attached to a level, so clients see the new payload.
     */
    public boolean add(final ItemStack stack) {
        if (stack.m_41619_() || this.stacks.size() >= 3) {
            return false;
        }

        this.stacks.add(stack.m_255036_(1));
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
        return true;
    }

    /**
     * Last in, first out; returns the empty stack when nothing is stored. Sends no level update
     * itself; PotionPayloadBlock follows it with a state change or removal.
     */
    public ItemStack removeLast() {
        if (this.stacks.isEmpty()) {
            return ItemStack.f_41583_;
        }

        ItemStack result = this.stacks.remove(this.stacks.size() - 1);
        this.m_6596_();
        return result;
    }

    public int size() {
        return this.stacks.size();
    }

    /**
     * Returns copies, so callers cannot change the stored stacks.
     */
    public List<ItemStack> copyStacks() {
        List<ItemStack> result = new ArrayList<>(this.stacks.size());
        for (ItemStack stack : this.stacks) {
            result.add(stack.m_41777_());
        }
        return result;
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved data, so clients receive the payload list.
        return this.m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    protected void m_183515_(final CompoundTag nbt) {
        super.m_183515_(nbt);
        ListTag list = new ListTag();
        for (ItemStack stack : this.stacks) {
            list.add(stack.m_41739_(new CompoundTag()));
        }
        // Each payload is one compound in "Payloads", in stack order.
        nbt.m_128365_("Payloads", list);
    }

    @Override
    public void m_142466_(final CompoundTag nbt) {
        super.m_142466_(nbt);
        // Clearing first keeps a reload from appending to the old contents.
        this.stacks.clear();
        // 10 is the compound tag type
        ListTag list = nbt.m_128437_("Payloads", 10);
        // Reads at most three entries, so a longer saved list is cut to capacity.
        for (int i = 0; i < list.size() && i < 3; i++) {
            this.stacks.add(ItemStack.m_41712_(list.m_128728_(i)));
        }
    }
}
