/*
 * Keeps every kingdom and each player's pending invite in one saved-data object stored with the
 * overworld, so all dimensions share it. Callers fetch it through get and then call the mutating
 * methods. Each successful change calls setDirty so the game writes the state on its next save.
 * save and fromNbt round-trip both maps through "Kingdoms" and "Invites" lists. Membership is
 * found by scanning kingdoms, and most join paths refuse a player who already belongs to any
 * kingdom.
 */
package com.brirerio.mod.npc.organization;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class KingdomManager extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_kingdoms";
    /**
     * Insertion-ordered, so iteration, findByMember's first match and the saved list all follow
     * creation or load order.
     */
    private final Map<UUID, KingdomData> kingdoms = new LinkedHashMap<>();
    /**
     * Maps invited player to kingdom id; a player holds at most one invite because a new put
     * replaces the old entry.
     */
    private final Map<UUID, UUID> pendingInvites = new LinkedHashMap<>();

    public static KingdomManager get(ServerLevel world) {
        // Resolved to the overworld whatever level was passed, so callers in any dimension get the
        // same instance.
        ServerLevel overworld = world.getServer().overworld();
        // The loader ignores the registries argument, and no data-fix type is supplied to the
        // factory.
        return overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(KingdomManager::new, (nbt, registries) -> fromNbt(nbt), null), SAVE_ID);
    }

    /**
     * Idempotent: an existing kingdom with this id is returned unchanged, and unlike create it
     * skips the membership and OrderStyle.NONE checks.
     */
    public KingdomData createSystemKingdom(UUID kingdomId, UUID leaderId, String name, OrderStyle mainOrder) {
        KingdomData existing = kingdoms.get(kingdomId);
        if (existing != null) return existing;
        KingdomData kingdom = new KingdomData(kingdomId, leaderId, name, mainOrder);
        kingdoms.put(kingdomId, kingdom);
        setDirty();
        return kingdom;
    }

    @Nullable
    public KingdomData create(UUID kingId, String name, OrderStyle mainOrder) {
        // Returns null when the would-be king already belongs to any kingdom or no main order is
        // chosen.
        if (findByMember(kingId) != null || mainOrder == OrderStyle.NONE) return null;
        KingdomData kingdom = new KingdomData(UUID.randomUUID(), kingId, name, mainOrder);
        kingdoms.put(kingdom.getId(), kingdom);
        setDirty();
        return kingdom;
    }

    @Nullable
    public KingdomData get(UUID kingdomId) {
        return kingdoms.get(kingdomId);
    }

    public Collection<KingdomData> getKingdoms() {
        // Immutable snapshot, so callers cannot change the map through it and later changes do not
        // show in it.
        return List.copyOf(kingdoms.values());
    }

    @Nullable
    public KingdomData findByMember(UUID playerId) {
        for (KingdomData kingdom : kingdoms.values()) {
            if (kingdom.isMember(playerId)) return kingdom;
        }
        return null;
    }

    /**
     * Join path for open kingdoms: fails if the player is in any kingdom, the kingdom is missing
     * or closed, or KingdomData.addMember rejects them; on success any pending invite is dropped.
     */
    public boolean addMember(UUID kingdomId, UUID playerId) {
        if (findByMember(playerId) != null) return false;
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || !kingdom.isOpenToJoin() || !kingdom.addMember(playerId)) return false;
        pendingInvites.remove(playerId);
        setDirty();
        return true;
    }

    public boolean setOpenToJoin(UUID kingdomId, UUID actorId, boolean open) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        // Only the king may toggle this, and the Dragon Knights system kingdom is refused.
        if (kingdom == null || SystemKingdoms.DRAGON_KNIGHTS_ID.equals(kingdomId) || !kingdom.getKingId().equals(actorId)) return false;
        kingdom.setOpenToJoin(open);
        setDirty();
        return true;
    }

    /**
     * Removal with no actor or permission test, which also leaves any pending invite in place.
     */
    public boolean removeMember(UUID kingdomId, UUID playerId) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || !kingdom.removeMember(playerId)) return false;
        setDirty();
        return true;
    }

    /**
     * Actor-checked kick: the actor needs MANAGE_MEMBERS, cannot target themselves, and only the
     * king may remove an officer.
     */
    public boolean removeMember(UUID kingdomId, UUID actorId, UUID playerId) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || actorId.equals(playerId) || !kingdom.hasPermission(actorId, KingdomPermission.MANAGE_MEMBERS)) return false;
        if (kingdom.getRole(playerId) == KingdomRole.OFFICER && !kingdom.getKingId().equals(actorId)) return false;
        if (!kingdom.removeMember(playerId)) return false;
        pendingInvites.remove(playerId);
        setDirty();
        return true;
    }

    public boolean setMemberRole(UUID kingdomId, UUID actorId, UUID playerId, KingdomRole role) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || !kingdom.getKingId().equals(actorId)) return false;
        if (!kingdom.setRole(playerId, role)) return false;
        setDirty();
        return true;
    }

    public boolean leave(UUID playerId) {
        KingdomData kingdom = findByMember(playerId);
        // The king is refused here; deleteKingdom is the king-only way to end the kingdom.
        if (kingdom == null || kingdom.getKingId().equals(playerId)) return false;
        if (!kingdom.removeMember(playerId)) return false;
        pendingInvites.remove(playerId);
        setDirty();
        return true;
    }

    public boolean rename(UUID kingdomId, UUID actor, String name) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || !kingdom.hasPermission(actor, KingdomPermission.RENAME_KINGDOM)) return false;
        kingdom.setName(name);
        setDirty();
        return true;
    }

    public boolean setMainOrder(UUID kingdomId, UUID actor, OrderStyle order) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || order == OrderStyle.NONE || !kingdom.hasPermission(actor, KingdomPermission.CHANGE_MAIN_ORDER)) return false;
        kingdom.setMainOrder(order);
        setDirty();
        return true;
    }

    public boolean invite(UUID kingdomId, UUID actorId, UUID targetId) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        // Refuses the Dragon Knights kingdom, targets already in this or any kingdom, and actors
        // without MANAGE_MEMBERS.
        if (kingdom == null || SystemKingdoms.DRAGON_KNIGHTS_ID.equals(kingdomId) || kingdom.isMember(targetId) || !kingdom.hasPermission(actorId, KingdomPermission.MANAGE_MEMBERS) || findByMember(targetId) != null) return false;
        pendingInvites.put(targetId, kingdomId);
        setDirty();
        return true;
    }

    @Nullable
    public KingdomData getPendingInvite(UUID playerId) {
        UUID kingdomId = pendingInvites.get(playerId);
        // Also returns null when the invite names a kingdom id that is no longer present.
        return kingdomId == null ? null : kingdoms.get(kingdomId);
    }

    /**
     * Unlike addMember this does not require the kingdom to be open to join, and a failed accept
     * leaves the invite stored.
     */
    public boolean acceptInvite(UUID playerId) {
        UUID kingdomId = pendingInvites.get(playerId);
        if (kingdomId == null || findByMember(playerId) != null) return false;
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || SystemKingdoms.DRAGON_KNIGHTS_ID.equals(kingdomId) || !kingdom.addMember(playerId)) return false;
        pendingInvites.remove(playerId);
        setDirty();
        return true;
    }

    public boolean declineInvite(UUID playerId) {
        if (pendingInvites.remove(playerId) == null) return false;
        setDirty();
        return true;
    }

    public boolean deleteKingdom(UUID kingdomId, UUID actorId) {
        KingdomData kingdom = kingdoms.get(kingdomId);
        if (kingdom == null || !kingdom.getKingId().equals(actorId)) return false;
        kingdoms.remove(kingdomId);
        // Drops invites to the deleted kingdom so getPendingInvite and acceptInvite see no
        // dangling ids.
        pendingInvites.entrySet().removeIf(entry -> kingdomId.equals(entry.getValue()));
        setDirty();
        return true;
    }

    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (KingdomData kingdom : kingdoms.values()) list.add(kingdom.toNbt());
        nbt.put("Kingdoms", list);
        ListTag invites = new ListTag();
        for (Map.Entry<UUID, UUID> entry : pendingInvites.entrySet()) {
            CompoundTag invite = new CompoundTag();
            invite.putUUID("Player", entry.getKey());
            invite.putUUID("Kingdom", entry.getValue());
            invites.add(invite);
        }
        nbt.put("Invites", invites);
        return nbt;
    }

    private static KingdomManager fromNbt(CompoundTag nbt) {
        KingdomManager manager = new KingdomManager();
        ListTag list = nbt.getList("Kingdoms", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            KingdomData kingdom = KingdomData.fromNbt(list.getCompound(i));
            // Keyed by the id read from the tag, so two entries with the same id leave only the
            // later one.
            manager.kingdoms.put(kingdom.getId(), kingdom);
        }
        ListTag invites = nbt.getList("Invites", Tag.TAG_COMPOUND);
        for (int i = 0; i < invites.size(); i++) {
            CompoundTag invite = invites.getCompound(i);
            // Invite entries missing either UUID are skipped instead of failing the load.
            if (invite.hasUUID("Player") && invite.hasUUID("Kingdom")) {
                manager.pendingInvites.put(invite.getUUID("Player"), invite.getUUID("Kingdom"));
            }
        }
        return manager;
    }
}
