/*
 * Keeps a per-level saved map from block positions to a kingdom binding made of a kingdom id, an
 * order style and a kingdom name. get() returns the one instance in that level's data storage
 * under a fixed key, loading it through fromNbt or creating it empty. bind and remove change the
 * map and call setDirty so the game later writes it back through save. Each ServerLevel has its
 * own storage, so a binding made in one dimension is not seen from another. Entries with no
 * kingdom id or with the NONE style are refused by bind and skipped on load.
 */
package com.brirerio.mod.npc.organization;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class RoyalSmelterBindingState extends SavedData {
    private static final String STORAGE_KEY = "medieval_machinery_royal_smelters";
    /**
     * Keys are stored as immutable copies, so a mutable position passed to bind cannot change its
     * hash after insertion. Lookups still work with mutable positions because BlockPos compares by
     * coordinates.
     */
    private final Map<BlockPos, Binding> bindings = new HashMap<>();

    public static RoyalSmelterBindingState get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RoyalSmelterBindingState::new, (nbt, registries) -> fromNbt(nbt), null),
                STORAGE_KEY
        );
    }

    /**
     * A null position, kingdom id or style, or the NONE style, leaves the map untouched. A second
     * bind at the same position replaces the earlier binding. A null name is stored as an empty
     * string so that save can always write it with putString.
     */
    public void bind(BlockPos pos, UUID kingdomId, OrderStyle style, String kingdomName) {
        if (pos == null || kingdomId == null || style == null || style == OrderStyle.NONE) {
            return;
        }
        bindings.put(pos.immutable(), new Binding(kingdomId, style, kingdomName == null ? "" : kingdomName));
        setDirty();
    }

    public void remove(BlockPos pos) {
        if (pos == null) {
            return;
        }
        // setDirty is called only when an entry was really removed, so removing an unbound
        // position does not schedule a save.
        if (bindings.remove(pos) != null) {
            setDirty();
        }
    }

    @Nullable
    public Binding get(BlockPos pos) {
        return pos == null ? null : bindings.get(pos);
    }

    private static RoyalSmelterBindingState fromNbt(CompoundTag nbt) {
        RoyalSmelterBindingState state = new RoyalSmelterBindingState();
        // Type 10 asks for compound entries; a missing "Bindings" key gives an empty list and so
        // an empty state.
        ListTag rows = nbt.getList("Bindings", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("KingdomId")) {
                continue;
            }
            OrderStyle style = OrderStyle.fromSerializedName(row.getString("OrderStyle"));
            // Rows whose style name resolves to NONE are dropped, matching the rule that bind
            // never stores NONE.
            if (style == OrderStyle.NONE) {
                continue;
            }
            // getInt returns 0 for a missing key, so a row without coordinates is placed at 0,0,0.
            BlockPos pos = new BlockPos(row.getInt("X"), row.getInt("Y"), row.getInt("Z"));
            // A missing "KingdomName" is read by getString as an empty string, the same value bind
            // stores for a null name.
            state.bindings.put(pos, new Binding(row.getUUID("KingdomId"), style, row.getString("KingdomName")));
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag rows = new ListTag();
        for (Map.Entry<BlockPos, Binding> entry : bindings.entrySet()) {
            CompoundTag row = new CompoundTag();
            BlockPos pos = entry.getKey();
            Binding binding = entry.getValue();
            row.putInt("X", pos.getX());
            row.putInt("Y", pos.getY());
            row.putInt("Z", pos.getZ());
            row.putUUID("KingdomId", binding.kingdomId());
            row.putString("OrderStyle", binding.orderStyle().getSerializedName());
            row.putString("KingdomName", binding.kingdomName());
            rows.add(row);
        }
        nbt.put("Bindings", rows);
        return nbt;
    }

    public record Binding(UUID kingdomId, OrderStyle orderStyle, String kingdomName) {
    }
}
