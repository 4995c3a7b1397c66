// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots, saved under "Items". */
public class ChestBlockEntity extends RandomizableContainerBlockEntity implements LidBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;
    private float openness;
    private float oOpenness;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public int getContainerSize() { return 27; }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.chest"); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        // Always loads the Items list here, unlike Minecraft, which skips it when the tag names a
        // loot table.
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public void startOpen(Player player) {
        // Counts openers in a plain field in this stub, unlike Minecraft, whose opener counter
        // also plays the open and close sounds and sends the lid event to clients.
        if (!remove && !player.isSpectator()) openCount++;
    }

    @Override
    public void stopOpen(Player player) {
        if (!remove && !player.isSpectator() && openCount > 0) openCount--;
    }

    /** Moves the lid a tenth of the way per tick toward open (while someone has it open) or shut. */
    public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, ChestBlockEntity chest) {
        chest.oOpenness = chest.openness;
        float target = chest.openCount > 0 ? 1.0F : 0.0F;
        if (chest.openness < target) chest.openness = Math.min(target, chest.openness + 0.1F);
        else if (chest.openness > target) chest.openness = Math.max(target, chest.openness - 0.1F);
    }

    @Override
    public float getOpenNess(float partialTicks) {
        return oOpenness + (openness - oOpenness) * partialTicks;
    }
}
