/*
 * Keeps a persistent map from each general's UUID to the ordered set of its bodyguards' UUIDs,
 * with at most two guards per general. Every caller resolves the same instance stored on the
 * overworld, so all dimensions share one map. Mutators call setDirty only when something actually
 * changed. The map never keeps an empty set, because removeGuard drops emptied entries and loading
 * skips generals with no valid guards. The insertion order of each set is the guard's slot, which
 * the escort code turns into a position on one side or the other of the general.
 */
package com.brirerio.mod.npc.organization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class GeneralBodyguardManager extends SavedData {
    private static final String SAVE_ID = "medieval_machinery_general_bodyguards";
    /**
     * LinkedHashSet keeps assignment order, which getGuardSlot exposes as slot 0 and slot 1.
     */
    private final Map<UUID, LinkedHashSet<UUID>> guardsByGeneral = new HashMap<>();

    /**
     * Always uses the overworld's storage, whatever level is passed in. On first use it creates an
     * empty manager, otherwise it decodes the saved tag through fromNbt.
     */
    public static GeneralBodyguardManager get(ServerLevel world) {
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GeneralBodyguardManager::new, (nbt, registries) -> fromNbt(nbt), null),
                SAVE_ID
        );
    }

    public Set<UUID> getGuards(UUID generalId) {
        if (generalId == null) return Set.of();
        LinkedHashSet<UUID> guards = guardsByGeneral.get(generalId);
        // Returns an immutable copy, so callers can iterate while the manager changes. Set.copyOf
        // does not keep order, so slot order must come from getGuardSlot.
        return guards == null ? Set.of() : Set.copyOf(guards);
    }

    @Nullable
    public UUID getGeneralForGuard(UUID guardId) {
        if (guardId == null) return null;
        // Linear scan over all generals that returns the first general whose set contains the
        // guard.
        for (Map.Entry<UUID, LinkedHashSet<UUID>> entry : guardsByGeneral.entrySet()) {
            if (entry.getValue().contains(guardId)) return entry.getKey();
        }
        return null;
    }

    /**
     * The slot is the position in assignment order. With guards assigned A then B, A is slot 0 and
     * B is slot 1; removing A makes B slot 0. Returns -1 for null ids, an unknown general, or a
     * guard not in that general's set.
     */
    public int getGuardSlot(UUID generalId, UUID guardId) {
        if (generalId == null || guardId == null) return -1;
        LinkedHashSet<UUID> guards = guardsByGeneral.get(generalId);
        if (guards == null) return -1;
        int slot = 0;
        for (UUID id : guards) {
            if (guardId.equals(id)) return slot;
            slot++;
        }
        return -1;
    }

    public boolean assign(UUID generalId, UUID guardId) {
        if (generalId == null || guardId == null || generalId.equals(guardId)) return false;

        // Each general has at most two guards; check before touching the guard's current general.
        LinkedHashSet<UUID> current = guardsByGeneral.get(generalId);
        // The cap is checked first so that a refused assignment leaves the guard with its current
        // general. A guard that is already one of this general's two passes the check.
        if (current != null && current.size() >= 2 && !current.contains(guardId)) return false;

        // A soldier serves under at most one general at a time.
        removeGuard(guardId);

        // The removal above may have deleted this general's entry if the guard was its only
        // member, so the set is recreated here. A repeat assign moves the guard to the end: [A, B]
        // with assign(A) becomes [B, A] and returns true.
        LinkedHashSet<UUID> guards = guardsByGeneral.computeIfAbsent(generalId, ignored -> new LinkedHashSet<>());
        boolean changed = guards.add(guardId);
        if (changed) setDirty();
        return changed;
    }

    public boolean removeGuard(UUID guardId) {
        if (guardId == null) return false;
        boolean changed = false;
        Iterator<Map.Entry<UUID, LinkedHashSet<UUID>>> iterator = guardsByGeneral.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, LinkedHashSet<UUID>> entry = iterator.next();
            if (entry.getValue().remove(guardId)) changed = true;
            // Dropping emptied sets means a general without guards has no entry at all, so
            // getGuards and getGuardSlot take their "no entry" paths.
            if (entry.getValue().isEmpty()) iterator.remove();
        }
        if (changed) setDirty();
        return changed;
    }

    public boolean clearGeneral(UUID generalId) {
        if (generalId == null) return false;
        // Removes the whole entry without touching guard entities; callers reset each guard's duty
        // flag themselves.
        boolean changed = guardsByGeneral.remove(generalId) != null;
        if (changed) setDirty();
        return changed;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        // Layout is an Assignments list of compounds. Each holds a General UUID and a Guards list
        // of compounds with an Id UUID, written in assignment order.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, LinkedHashSet<UUID>> entry : guardsByGeneral.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("General", entry.getKey());
            ListTag guards = new ListTag();
            for (UUID guardId : entry.getValue()) {
                CompoundTag guard = new CompoundTag();
                guard.putUUID("Id", guardId);
                guards.add(guard);
            }
            row.put("Guards", guards);
            list.add(row);
        }
        nbt.put("Assignments", list);
        return nbt;
    }

    private static GeneralBodyguardManager fromNbt(CompoundTag nbt) {
        GeneralBodyguardManager manager = new GeneralBodyguardManager();
        // 10 is the NBT compound tag type, so list elements of any other type are not read.
        ListTag list = nbt.getList("Assignments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            if (!row.hasUUID("General")) continue;
            UUID generalId = row.getUUID("General");
            LinkedHashSet<UUID> guards = new LinkedHashSet<>();
            ListTag guardList = row.getList("Guards", 10);
            // Reading stops after two distinct guards, which enforces the per-general cap on
            // loaded data. Entries without an Id are skipped, and duplicates collapse in the set
            // without counting twice.
            for (int j = 0; j < guardList.size() && guards.size() < 2; j++) {
                CompoundTag guard = guardList.getCompound(j);
                if (guard.hasUUID("Id")) guards.add(guard.getUUID("Id"));
            }
            if (!guards.isEmpty()) manager.guardsByGeneral.put(generalId, guards);
        }
        return manager;
    }
}
