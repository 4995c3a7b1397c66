/*
 * Stores one-way stances between kingdom ids for the whole world, as a nested map of source to
 * (target to stance). Only non-neutral stances are stored: a missing entry means NEUTRAL, and rows
 * that become empty are pruned. setStance, removeKingdom and fromNbt all preserve this sparse
 * form. getEffectiveRelation combines both directions into one relation. Each successful change
 * calls setDirty so the data is written out through save.
 */
package com.brirerio.mod.npc.organization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class KingdomDiplomacyManager extends SavedData {

    private static final String SAVE_ID = "medieval-machinery_kingdom_diplomacy";
    private final Map<UUID, Map<UUID, KingdomDiplomacyStance>> stances = new LinkedHashMap<>();

    /**
     * Always resolved through the overworld's data storage, so every dimension shares one
     * instance. The first access loads it through fromNbt or creates an empty one.
     */
    public static KingdomDiplomacyManager get(ServerLevel world) {
        return world.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            KingdomDiplomacyManager::new,
            (nbt, registries) -> fromNbt(nbt),
            null
        ), SAVE_ID);
    }

    /**
     * Null ids and a kingdom's stance toward itself read as NEUTRAL.
     */
    public KingdomDiplomacyStance getStance(@Nullable UUID source, @Nullable UUID target) {
        if (source == null || target == null || source.equals(target)) {
            return KingdomDiplomacyStance.NEUTRAL;
        }
        Map<UUID, KingdomDiplomacyStance> row = this.stances.get(source);
        return row == null ? KingdomDiplomacyStance.NEUTRAL : row.getOrDefault(target, KingdomDiplomacyStance.NEUTRAL);
    }

    /**
     * Returns false when nothing would change; for example, setting WAR when the stance is already
     * WAR skips setDirty. Callers use the result to detect a real change.
     */
    public boolean setStance(UUID source, UUID target, KingdomDiplomacyStance stance) {
        if (source == null || target == null || source.equals(target) || stance == null) {
            return false;
        }
        KingdomDiplomacyStance previous = getStance(source, target);
        if (previous == stance) {
            return false;
        }
        // The row may be created only to be emptied again. For example, setting WAR back to
        // NEUTRAL removes the target, and if that was the row's only entry, the row is removed
        // too.
        Map<UUID, KingdomDiplomacyStance> row = this.stances.computeIfAbsent(source, ignored -> new LinkedHashMap<>());
        if (stance == KingdomDiplomacyStance.NEUTRAL) {
            row.remove(target);
        } else {
            row.put(target, stance);
        }
        if (row.isEmpty()) {
            this.stances.remove(source);
        }
        this.setDirty();
        return true;
    }

    /**
     * War takes one side and alliance takes both. A→B ALLY with B→A NEUTRAL gives NEUTRAL, A→B
     * ALLY with B→A WAR gives WAR, and only ALLY in both directions gives ALLIED.
     */
    public KingdomRelation getEffectiveRelation(@Nullable UUID a, @Nullable UUID b) {
        if (a == null || b == null) {
            return KingdomRelation.NEUTRAL;
        }
        if (a.equals(b)) {
            return KingdomRelation.SAME_KINGDOM;
        }
        KingdomDiplomacyStance ab = getStance(a, b);
        KingdomDiplomacyStance ba = getStance(b, a);
        if (ab == KingdomDiplomacyStance.WAR || ba == KingdomDiplomacyStance.WAR) {
            return KingdomRelation.WAR;
        }
        if (ab == KingdomDiplomacyStance.ALLY && ba == KingdomDiplomacyStance.ALLY) {
            return KingdomRelation.ALLIED;
        }
        return KingdomRelation.NEUTRAL;
    }

    /**
     * Removes the kingdom's own row and every entry pointing at it, then prunes rows left empty.
     * setDirty is called only if something was actually removed.
     */
    public void removeKingdom(UUID kingdomId) {
        if (kingdomId == null) {
            return;
        }
        boolean changed = this.stances.remove(kingdomId) != null;
        for (Map<UUID, KingdomDiplomacyStance> row : this.stances.values()) {
            changed |= row.remove(kingdomId) != null;
        }
        this.stances.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        if (changed) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        // Flattened into one list of Source/Target/Stance entries, with the stance saved by its
        // enum name.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Map<UUID, KingdomDiplomacyStance>> source : this.stances.entrySet()) {
            for (Map.Entry<UUID, KingdomDiplomacyStance> target : source.getValue().entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Source", source.getKey());
                entry.putUUID("Target", target.getKey());
                entry.putString("Stance", target.getValue().name());
                list.add(entry);
            }
        }
        nbt.put("Relations", list);
        return nbt;
    }

    private static KingdomDiplomacyManager fromNbt(CompoundTag nbt) {
        KingdomDiplomacyManager manager = new KingdomDiplomacyManager();
        ListTag list = nbt.getList("Relations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries with missing ids and self-relations are skipped. Any stance that fromName
            // maps to NEUTRAL is dropped, which keeps the loaded map sparse.
            if (!entry.hasUUID("Source") || !entry.hasUUID("Target")) {
                continue;
            }
            UUID source = entry.getUUID("Source");
            UUID target = entry.getUUID("Target");
            if (source.equals(target)) {
                continue;
            }
            KingdomDiplomacyStance stance = KingdomDiplomacyStance.fromName(entry.getString("Stance"));
            if (stance != KingdomDiplomacyStance.NEUTRAL) {
                manager.stances.computeIfAbsent(source, ignored -> new LinkedHashMap<>()).put(target, stance);
            }
        }
        return manager;
    }
}
