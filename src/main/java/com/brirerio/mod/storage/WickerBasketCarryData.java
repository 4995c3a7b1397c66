/*
 * Holds a lifted basket as two NBT tags, one for its block state and one for its block entity
 * data. The compact constructor copies both tags, so later edits to the caller's tags do not reach
 * the record. toNbt and fromNbt nest the two tags under the BlockState and BlockEntity keys. The
 * accessors return the held tags themselves, which is why the manager copies blockEntityNbt before
 * handing it out.
 */
package com.brirerio.mod.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record WickerBasketCarryData(CompoundTag blockStateNbt, CompoundTag blockEntityNbt) {
    public WickerBasketCarryData {
        blockStateNbt = blockStateNbt.copy();
        blockEntityNbt = blockEntityNbt.copy();
    }

    public static WickerBasketCarryData of(BlockState state, CompoundTag blockEntityNbt) {
        return new WickerBasketCarryData(NbtUtils.writeBlockState(state), blockEntityNbt);
    }

    /**
     * The state is decoded against the world's block registry. An id that is not registered
     * decodes to air, not an exception.
     */
    public BlockState blockState(Level world) {
        HolderLookup.RegistryLookup<Block> blocks =
                world.registryAccess().lookupOrThrow(Registries.BLOCK);
        return NbtUtils.readBlockState(blocks, blockStateNbt);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.put("BlockState", blockStateNbt.copy());
        nbt.put("BlockEntity", blockEntityNbt.copy());
        return nbt;
    }

    /**
     * Returns null if either key is missing or is not a compound, which is the same null the
     * manager uses to mean nothing is carried.
     */
    public static WickerBasketCarryData fromNbt(CompoundTag nbt) {
        if (!nbt.contains("BlockState", Tag.TAG_COMPOUND) || !nbt.contains("BlockEntity", Tag.TAG_COMPOUND)) {
            return null;
        }
        return new WickerBasketCarryData(nbt.getCompound("BlockState"), nbt.getCompound("BlockEntity"));
    }
}
