/*
 * Keeps a server-wide registry of soldier records keyed by soldier UUID, always stored in the
 * overworld's data storage so that every dimension shares one instance. update copies a live
 * soldier entity into its record, while updateMembership changes only owner, castle and group. The
 * query methods filter by owner and castle and sort by name. Each mutator compares old and new
 * values and calls setDirty only on a real change, so unchanged calls never trigger a save. save
 * writes the records in insertion order and fromNbt rebuilds the map from that list.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class SoldierRegistryManager extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_soldier_registry";
    /**
     * Insertion order is kept, and the audit view and save both iterate in that order.
     */
    private final Map<UUID, SoldierRegistryData> soldiers = new LinkedHashMap<UUID, SoldierRegistryData>();

    public static SoldierRegistryManager get(ServerLevel world) {
        // Whatever level is passed in, the lookup goes to the overworld, so callers in any
        // dimension get the same registry.
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SoldierRegistryManager::new, (nbt, registries) -> SoldierRegistryManager.fromNbt(nbt), null),
                SAVE_ID
        );
    }

    @Nullable
    public SoldierRegistryData get(UUID soldierId) {
        return soldierId == null ? null : this.soldiers.get(soldierId);
    }

    /**
     * The read-only view is backed by the live map, so it reflects later changes and is not
     * sorted.
     */
    public Collection<SoldierRegistryData> getUnsortedRecordsForAudit() {
        return Collections.unmodifiableCollection(this.soldiers.values());
    }

    public List<SoldierRegistryData> getFor(UUID castleId, UUID ownerId) {
        ArrayList<SoldierRegistryData> result = new ArrayList<SoldierRegistryData>();
        for (SoldierRegistryData data : this.soldiers.values()) {
            // A null ownerId or castleId acts as a wildcard. For example, getFor(null, p) returns
            // all of p's soldiers whatever their castle.
            if (ownerId != null && !ownerId.equals(data.getOwnerId()) || castleId != null && !castleId.equals(data.getCastleId())) continue;
            result.add(data);
        }
        // Sorted by name ignoring case, so "alice" comes before "Bob".
        result.sort(Comparator.comparing(SoldierRegistryData::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    public void update(MedievalSoldierEntity soldier) {
        // A dead soldier's record is removed rather than updated, so the registry holds only
        // soldiers last seen alive.
        if (!soldier.isAlive()) {
            this.remove(soldier.getUUID());
            return;
        }
        SoldierRegistryData data = this.soldiers.get(soldier.getUUID());
        boolean created = false;
        if (data == null) {
            data = new SoldierRegistryData(soldier.getUUID());
            this.soldiers.put(soldier.getUUID(), data);
            created = true;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        UUID groupId = soldier.getNpcIdentity().getSquadId();
        // Unnamed soldiers are recorded as "Soldat", the same default the record uses.
        String name = soldier.hasCustomName() && soldier.getCustomName() != null ? soldier.getCustomName().getString() : "Soldat";
        String role = soldier.getNpcRole().serializedName();
        String rank = soldier.getNpcRank().serializedName();
        int level = soldier.getNpcLevel();
        float health = soldier.getHealth();
        float maxHealth = soldier.getMaxHealth();
        boolean hasFood = soldier.hasFoodCached();
        // hasWeapon records whether the main-hand item makes the soldier combat-ready for its
        // role, not merely whether something is held.
        boolean hasWeapon = NpcEquipmentProfile.isCombatReady(soldier.getNpcRole(), soldier.getMainHandItem());
        // Every field is compared before writing, so calling update each tick on an unchanged
        // soldier neither rewrites the record nor marks the registry dirty.
        boolean changed = created
                || !Objects.equals(data.getOwnerId(), ownerId)
                || !Objects.equals(data.getCastleId(), castleId)
                || !Objects.equals(data.getGroupId(), groupId)
                || !Objects.equals(data.getName(), name)
                || !Objects.equals(data.getRole(), role)
                || !Objects.equals(data.getRank(), rank)
                || data.getLevel() != level
                || Float.compare(data.getHealth(), health) != 0
                || Float.compare(data.getMaxHealth(), maxHealth) != 0
                || data.hasFood() != hasFood
                || data.hasWeapon() != hasWeapon;
        if (!changed) {
            return;
        }
        data.setOwnerId(ownerId);
        data.setCastleId(castleId);
        data.setGroupId(groupId);
        data.setName(name);
        data.setRole(role);
        data.setRank(rank);
        data.setLevel(level);
        data.setHealth(health);
        data.setMaxHealth(maxHealth);
        data.setHasFood(hasFood);
        data.setHasWeapon(hasWeapon);
        this.setDirty();
    }

    public void updateMembership(UUID soldierId, UUID ownerId, @Nullable UUID castleId, @Nullable UUID groupId) {
        SoldierRegistryData data = this.soldiers.get(soldierId);
        boolean created = false;
        if (data == null) {
            data = new SoldierRegistryData(soldierId);
            this.soldiers.put(soldierId, data);
            created = true;
        }
        // A null ownerId keeps the existing owner, while castle and group are always taken from
        // the arguments, so passing null for them clears the membership. For example,
        // updateMembership(s, null, null, null) keeps s's owner but removes its castle and group.
        UUID effectiveOwner = ownerId != null ? ownerId : data.getOwnerId();
        boolean changed = created
                || !Objects.equals(data.getOwnerId(), effectiveOwner)
                || !Objects.equals(data.getCastleId(), castleId)
                || !Objects.equals(data.getGroupId(), groupId);
        if (!changed) {
            return;
        }
        // For a newly created record with no owner given, the owner stays null.
        if (effectiveOwner != null) {
            data.setOwnerId(effectiveOwner);
        }
        data.setCastleId(castleId);
        data.setGroupId(groupId);
        this.setDirty();
    }

    public Set<UUID> clearCastle(UUID castleId) {
        // Clears the castle for soldiers of every owner.
        return this.clearCastle(castleId, null);
    }

    public Set<UUID> clearCastleForOwner(UUID castleId, UUID ownerId) {
        // A null owner returns an empty set rather than falling through to the private overload,
        // where null would mean every owner.
        if (ownerId == null) {
            return Set.of();
        }
        return this.clearCastle(castleId, ownerId);
    }

    /**
     * Sets castleId to null on each matching record and returns the affected soldier ids in
     * registry order. Owner and group are left as they are.
     */
    private Set<UUID> clearCastle(UUID castleId, @Nullable UUID ownerFilter) {
        if (castleId == null) {
            return Set.of();
        }
        Set<UUID> affected = new LinkedHashSet<UUID>();
        for (SoldierRegistryData data : this.soldiers.values()) {
            if (castleId.equals(data.getCastleId())
                    && (ownerFilter == null || ownerFilter.equals(data.getOwnerId()))) {
                data.setCastleId(null);
                affected.add(data.getSoldierId());
            }
        }
        if (!affected.isEmpty()) {
            this.setDirty();
        }
        return affected;
    }

    /**
     * Judged from the stored snapshot, not the live entity: a record counts if it belongs to the
     * castle, has recorded health above 0 and has rank exactly "general".
     */
    public boolean hasLivingGeneral(UUID castleId) {
        if (castleId == null) {
            return false;
        }
        for (SoldierRegistryData data : this.soldiers.values()) {
            if (!castleId.equals(data.getCastleId())
                    || data.getHealth() <= 0.0f
                    || !"general".equals(data.getRank())) {
                continue;
            }
            return true;
        }
        return false;
    }

    public List<SoldierRegistryData> getUnassignedFor(UUID ownerId) {
        ArrayList<SoldierRegistryData> result = new ArrayList<SoldierRegistryData>();
        for (SoldierRegistryData data : this.soldiers.values()) {
            // Unassigned means the record has no castle. A null ownerId lists unassigned soldiers
            // of every owner.
            if (ownerId != null && !ownerId.equals(data.getOwnerId()) || data.getCastleId() != null) continue;
            result.add(data);
        }
        result.sort(Comparator.comparing(SoldierRegistryData::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    public void remove(UUID soldierId) {
        if (soldierId != null && this.soldiers.remove(soldierId) != null) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SoldierRegistryData data : this.soldiers.values()) {
            list.add(data.toNbt());
        }
        nbt.put("Soldiers", list);
        return nbt;
    }

    private static SoldierRegistryManager fromNbt(CompoundTag nbt) {
        SoldierRegistryManager manager = new SoldierRegistryManager();
        // A missing "Soldiers" list yields an empty registry; a later record with the same soldier
        // id replaces an earlier one.
        ListTag list = nbt.getList("Soldiers", 10);
        for (int i = 0; i < list.size(); ++i) {
            SoldierRegistryData data = SoldierRegistryData.fromNbt(list.getCompound(i));
            manager.soldiers.put(data.getSoldierId(), data);
        }
        return manager;
    }
}
