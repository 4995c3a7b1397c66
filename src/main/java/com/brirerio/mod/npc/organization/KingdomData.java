/*
 * Stores one kingdom's identity, king, display name, main order, join flag and a member-to-role
 * map, and converts all of it to and from NBT. Both the constructor and fromNbt put the king into
 * the map as KING, so the king is always a member. removeMember and setRole refuse to touch the
 * king, and neither can grant KING. Every name write goes through sanitizeName. hasPermission
 * derives rights only from the stored role.
 */
package com.brirerio.mod.npc.organization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class KingdomData {

    private final UUID id;
    private UUID kingId;
    private String name;
    private OrderStyle mainOrder;
    private boolean openToJoin;
    /**
     * Insertion order is kept, so toNbt writes members in join order and fromNbt restores that
     * same order.
     */
    private final Map<UUID, KingdomRole> members = new LinkedHashMap<>();

    public KingdomData(UUID id, UUID kingId, String name, OrderStyle mainOrder) {
        this.id = id;
        this.kingId = kingId;
        this.name = sanitizeName(name);
        // A null order becomes NONE, so toNbt's getSerializedName call never sees null.
        this.mainOrder = mainOrder == null ? OrderStyle.NONE : mainOrder;
        this.members.put(kingId, KingdomRole.KING);
    }

    public UUID getId() {
        return id;
    }

    public UUID getKingId() {
        return kingId;
    }

    public String getName() {
        return name;
    }

    public OrderStyle getMainOrder() {
        return mainOrder;
    }

    public boolean isOpenToJoin() {
        // Das Drachenritter-Königreich ist nie beitretbar, unabhängig vom
        // gespeicherten Wert.
        return this.openToJoin && !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(this.id);
    }

    /**
     * This is package-private, so only code in this package can change the flag.
     */
    void setOpenToJoin(boolean openToJoin) {
        this.openToJoin = openToJoin;
    }

    /**
     * Returns an unmodifiable snapshot: callers cannot change membership through it, and later
     * changes are not reflected in it.
     */
    public Map<UUID, KingdomRole> getMembers() {
        return Map.copyOf(this.members);
    }

    public void setName(String name) {
        this.name = sanitizeName(name);
    }

    public void setMainOrder(OrderStyle mainOrder) {
        this.mainOrder = mainOrder == null ? OrderStyle.NONE : mainOrder;
    }

    public boolean isMember(UUID playerId) {
        return this.members.containsKey(playerId);
    }

    @Nullable
    public KingdomRole getRole(UUID playerId) {
        return this.members.get(playerId);
    }

    /**
     * Duplicates are rejected, so an existing officer or the king keeps their role; a newly added
     * member always starts as MEMBER.
     */
    public boolean addMember(UUID playerId) {
        if (this.members.containsKey(playerId)) {
            return false;
        }
        this.members.put(playerId, KingdomRole.MEMBER);
        return true;
    }

    /**
     * The king can never be removed. The method also returns false when the player was not a
     * member.
     */
    public boolean removeMember(UUID playerId) {
        if (this.kingId.equals(playerId)) {
            return false;
        }
        return this.members.remove(playerId) != null;
    }

    /**
     * Rejects null arguments, the king, non-members and any promotion to KING, so this method can
     * neither demote the king nor create a new KING.
     */
    public boolean setRole(UUID playerId, KingdomRole role) {
        if (playerId == null || role == null || this.kingId.equals(playerId) || !this.members.containsKey(playerId)) {
            return false;
        }
        if (role == KingdomRole.KING) {
            return false;
        }
        this.members.put(playerId, role);
        return true;
    }

    /**
     * Non-members get nothing and the king gets everything. Officers get everything except
     * RENAME_KINGDOM and CHANGE_MAIN_ORDER. Any other role gets only MINT_SIGIL, ADMINISTER_CASTLE
     * and RECRUIT. Both switches have no default, so adding a permission constant will not compile
     * until it is handled in both.
     */
    public boolean hasPermission(UUID playerId, KingdomPermission permission) {
        KingdomRole role = this.members.get(playerId);
        if (role == null) {
            return false;
        }
        if (role == KingdomRole.KING) {
            return true;
        }
        if (role == KingdomRole.OFFICER) {
            return switch (permission) {
                case MANAGE_MEMBERS, MANAGE_DIPLOMACY, MINT_SIGIL, ADMINISTER_CASTLE, RECRUIT -> true;
                case RENAME_KINGDOM, CHANGE_MAIN_ORDER -> false;
            };
        }
        return switch (permission) {
            case MINT_SIGIL, ADMINISTER_CASTLE, RECRUIT -> true;
            case RENAME_KINGDOM, CHANGE_MAIN_ORDER, MANAGE_MEMBERS, MANAGE_DIPLOMACY -> false;
        };
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putUUID("Id", this.id);
        nbt.putUUID("King", this.kingId);
        nbt.putString("Name", this.name);
        nbt.putString("MainOrder", this.mainOrder.getSerializedName());
        // Writes the effective value, not the raw field, so the dragon-knight kingdom is always
        // saved as closed.
        nbt.putBoolean("OpenToJoin", isOpenToJoin());
        ListTag memberList = new ListTag();
        for (Map.Entry<UUID, KingdomRole> entry : this.members.entrySet()) {
            CompoundTag member = new CompoundTag();
            member.putUUID("Player", entry.getKey());
            member.putString("Role", entry.getValue().name());
            memberList.add(member);
        }
        nbt.put("Members", memberList);
        return nbt;
    }

    public static KingdomData fromNbt(CompoundTag nbt) {
        UUID id = nbt.getUUID("Id");
        UUID kingId = nbt.getUUID("King");
        // The constructor sanitizes the loaded name again. Its automatic KING entry is wiped by
        // the clear below.
        KingdomData data = new KingdomData(id, kingId, nbt.getString("Name"), OrderStyle.fromSerializedName(nbt.getString("MainOrder")));
        data.openToJoin = nbt.getBoolean("OpenToJoin");
        // Cleared so that only the saved list, plus the king re-added below, decides membership.
        data.members.clear();
        ListTag memberList = nbt.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag member = memberList.getCompound(i);
            // Entries without a Player UUID are skipped. A role name that KingdomRole.valueOf does
            // not recognise loads as MEMBER instead of failing the whole load.
            if (member.hasUUID("Player")) {
                KingdomRole role;
                try {
                    role = KingdomRole.valueOf(member.getString("Role"));
                } catch (IllegalArgumentException ignored) {
                    role = KingdomRole.MEMBER;
                }
                data.members.put(member.getUUID("Player"), role);
            }
        }
        // Re-asserts KING for kingId, even if the saved list omitted the king or gave them another
        // role.
        data.members.put(kingId, KingdomRole.KING);
        return data;
    }

    /**
     * A null or blank value falls back to the default name; any other value is trimmed and cut to
     * 48 characters. For example, a 60-character name keeps its first 48 characters.
     */
    private static String sanitizeName(String value) {
        if (value == null) {
            return "Königreich";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "Königreich";
        }
        return trimmed.length() > 48 ? trimmed.substring(0, 48) : trimmed;
    }
}
