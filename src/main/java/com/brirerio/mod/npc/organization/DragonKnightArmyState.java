/*
 * Per-level saved record of dragon-knight armies and of each owner's last army spawn time, kept in
 * the level's data storage under a fixed key. Each army holds its owner, general, loot size,
 * starting headcount and flags for started and reward state. It also holds UUID sets for living
 * members, guards, horses and cannons. save writes every army and cooldown. read rebuilds them,
 * dropping any army whose alive set is empty or whose size name fails to parse.
 */
package com.brirerio.mod.npc.organization;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class DragonKnightArmyState extends SavedData {
    /**
     * Fields are package-private and changed directly by other classes here; the state must be
     * marked dirty after a change for the level to write it again.
     */
    static final class Army {
        final UUID id, owner, general; final ArmyLootPolicy.Size size; final int initialCount;
        final Set<UUID> alive = new LinkedHashSet<>();
        final Set<UUID> guards = new LinkedHashSet<>();
        final Set<UUID> horses = new LinkedHashSet<>(); final Set<UUID> cannons = new LinkedHashSet<>();
        boolean started; boolean eliteSwordDropped; boolean generalRewardClaimed;
        Army(UUID id, UUID owner, UUID general, ArmyLootPolicy.Size size, int initialCount) { this.id=id; this.owner=owner; this.general=general; this.size=size; this.initialCount=initialCount; }
    }

    final Map<UUID, Army> armies = new LinkedHashMap<>();
    /**
     * Maps an owner UUID to the game time stored as that owner's last army spawn.
     */
    final Map<UUID, Long> cooldowns = new LinkedHashMap<>();

    public static DragonKnightArmyState get(ServerLevel world) {
        // computeIfAbsent returns the instance this level's storage already holds, loading it
        // through read or creating an empty one, so each ServerLevel has its own state.
        return world.getDataStorage().computeIfAbsent(new SavedData.Factory<>(DragonKnightArmyState::new, (nbt, registries) -> read(nbt), null), "medieval_machinery_armies");
    }

    /**
     * Scans in insertion order; if one owner has several armies only the first is returned, and
     * null means the owner has none.
     */
    Army forOwner(UUID owner) { return armies.values().stream().filter(a -> a.owner.equals(owner)).findFirst().orElse(null); }

    private static void writeIds(CompoundTag nbt, String key, Set<UUID> ids) {
        ListTag list = new ListTag(); for (UUID id : ids) { CompoundTag row = new CompoundTag(); row.putUUID("Id", id); list.add(row); } nbt.put(key, list);
    }
    /**
     * Reads a list of compound rows, skipping any row without an "Id" UUID.
     */
    private static void readIds(CompoundTag nbt, String key, Set<UUID> ids) {
        ListTag list = nbt.getList(key, 10); for (int i=0;i<list.size();++i) { CompoundTag row=list.getCompound(i); if(row.hasUUID("Id")) ids.add(row.getUUID("Id")); }
    }

    @Override public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Army army : armies.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", army.id); row.putUUID("Owner", army.owner); row.putUUID("General", army.general);
            row.putString("Size", army.size.name()); row.putInt("InitialCount", army.initialCount); row.putBoolean("Started", army.started);
            row.putBoolean("EliteSwordDropped", army.eliteSwordDropped);
            row.putBoolean("GeneralRewardClaimed", army.generalRewardClaimed);
            writeIds(row, "Alive", army.alive); writeIds(row, "Guards", army.guards); writeIds(row, "Horses", army.horses); writeIds(row, "Cannons", army.cannons);
            list.add(row);
        }
        nbt.put("Armies", list);
        ListTag times = new ListTag();
        for (Map.Entry<UUID, Long> e : cooldowns.entrySet()) { CompoundTag row=new CompoundTag(); row.putUUID("Owner", e.getKey()); row.putLong("LastSpawn", e.getValue()); times.add(row); }
        nbt.put("Cooldowns", times);
        return nbt;
    }
    private static DragonKnightArmyState read(CompoundTag nbt) {
        DragonKnightArmyState state = new DragonKnightArmyState();
        ListTag list = nbt.getList("Armies", 10);
        for (int i=0;i<list.size();++i) {
            CompoundTag row=list.getCompound(i);
            // A size name the enum does not know makes valueOf throw IllegalArgumentException,
            // which skips just that army instead of failing the whole load.
            try {
                Army army=new Army(row.getUUID("Id"), row.getUUID("Owner"), row.getUUID("General"), ArmyLootPolicy.Size.valueOf(row.getString("Size")), row.getInt("InitialCount"));
                army.started=row.getBoolean("Started"); army.eliteSwordDropped=row.getBoolean("EliteSwordDropped");
                army.generalRewardClaimed=row.getBoolean("GeneralRewardClaimed");
                readIds(row, "Alive", army.alive); readIds(row, "Guards", army.guards); readIds(row, "Horses", army.horses); readIds(row, "Cannons", army.cannons);
                // Armies with nobody alive are not restored, so they vanish after a reload.
                if (!army.alive.isEmpty()) state.armies.put(army.id, army);
            } catch (IllegalArgumentException ignored) {}
        }
        ListTag times=nbt.getList("Cooldowns", 10);
        // Rows missing an Owner are skipped, and a missing LastSpawn reads as 0.
        for(int i=0;i<times.size();++i){CompoundTag row=times.getCompound(i);if(row.hasUUID("Owner"))state.cooldowns.put(row.getUUID("Owner"),row.getLong("LastSpawn"));}
        return state;
    }
}
