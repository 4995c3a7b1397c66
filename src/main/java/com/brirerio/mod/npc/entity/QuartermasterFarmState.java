/*
 * Holds the player's chosen composter position and up to three field centres, and saves them to
 * and loads them from NBT as packed longs. readNbt replaces all state and goes through addField,
 * so loaded data obeys the same null, duplicate and three-field rules as live edits.
 */
package com.brirerio.mod.npc.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** Persisted player configuration for the Quartermaster composter and field centres. */
final class QuartermasterFarmState {
    static final int MAX_FIELDS = 3;

    /**
     * Null means no composter is set; toNbt then omits the key and readNbt restores null.
     */
    @Nullable BlockPos composter;
    final List<BlockPos> fieldCenters = new ArrayList<>(MAX_FIELDS);

    boolean addField(@Nullable BlockPos center) {
        if (center == null || fieldCenters.size() >= MAX_FIELDS) return false;
        // An immutable copy is stored so a mutable position passed in cannot later shift a saved
        // field, and duplicates are compared on that copy.
        BlockPos immutable = center.immutable();
        if (fieldCenters.contains(immutable)) return false;
        fieldCenters.add(immutable);
        return true;
    }

    void clearFields() {
        fieldCenters.clear();
    }

    boolean removeField(int index) {
        // Removing shifts later entries down: removing index 0 from three fields turns the old
        // index 1 into index 0.
        if (index < 0 || index >= fieldCenters.size()) return false;
        fieldCenters.remove(index);
        return true;
    }

    CompoundTag toNbt() {
        CompoundTag out = new CompoundTag();
        if (composter != null) out.putLong("Composter", composter.asLong());
        ListTag fields = new ListTag();
        for (BlockPos pos : fieldCenters) {
            CompoundTag f = new CompoundTag();
            f.putLong("Pos", pos.asLong());
            fields.add(f);
        }
        out.put("Fields", fields);
        return out;
    }

    void readNbt(CompoundTag in) {
        // A missing or non-long Composter entry clears any previous composter.
        composter = in.contains("Composter", Tag.TAG_LONG) ? BlockPos.of(in.getLong("Composter")) : null;
        fieldCenters.clear();
        if (in.contains("Fields", Tag.TAG_LIST)) {
            ListTag fields = in.getList("Fields", Tag.TAG_COMPOUND);
            // The loop stops once three fields are accepted; rejected entries do not count, so a
            // saved list A, A, B, C still loads A, B, C.
            for (int i = 0; i < fields.size() && fieldCenters.size() < MAX_FIELDS; i++) {
                CompoundTag f = fields.getCompound(i);
                if (f.contains("Pos", Tag.TAG_LONG)) addField(BlockPos.of(f.getLong("Pos")));
            }
        }
    }
}
