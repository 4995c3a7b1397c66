/*
 * Holds one command group's persistent state: its identity, owning castle and player, a display
 * name, the standing orders for its soldiers, an optional captain and castle-transfer marker, and
 * the ordered set of soldier UUIDs. Each of the four order settings has its own revision counter.
 * Its setter bumps that counter on every call, so readers can detect a change by comparing
 * revisions. State round-trips through toNbt and fromNbt. Loading assigns fields directly, so it
 * restores the saved revisions instead of bumping them.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcShieldMode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public final class CommandGroupData {
    private final UUID id;
    @Nullable
    private UUID castleId;
    private UUID ownerId;
    private String name;
    private final CommandGroupType type;
    private NpcFormation formation = NpcFormation.FREE;
    private NpcShieldMode shieldMode = NpcShieldMode.AUTO;
    private NpcCombatStance combatStance = NpcCombatStance.NEUTRAL;
    private NpcOrderType orderType = NpcOrderType.HOLD_POSITION;
    private long orderRevision = 0L;
    private long formationRevision = 0L;
    private long shieldRevision = 0L;
    private long combatStanceRevision = 0L;
    @Nullable
    private UUID captainId;
    @Nullable
    private UUID transferTargetCastleId;
    /**
     * Long.MIN_VALUE marks that no transfer is running; clearCastleTransfer writes it back, and
     * fromNbt uses it when the key is absent.
     */
    private long transferStartedGameTime = Long.MIN_VALUE;
    /**
     * LinkedHashSet keeps insertion order, which memberIndex reads as each soldier's slot; adding
     * a UUID that is already present leaves its position unchanged.
     */
    private final Set<UUID> soldierIds = new LinkedHashSet<UUID>();

    /**
     * The name goes through sanitizeName and a null type becomes CUSTOM, so neither field is null
     * after construction; id and ownerId are stored as given.
     */
    public CommandGroupData(UUID id, @Nullable UUID castleId, UUID ownerId, String name, CommandGroupType type) {
        this.id = id;
        this.castleId = castleId;
        this.ownerId = ownerId;
        this.name = CommandGroupData.sanitizeName(name);
        this.type = type == null ? CommandGroupType.CUSTOM : type;
    }

    public UUID getId() {
        return this.id;
    }

    @Nullable
    public UUID getCastleId() {
        return this.castleId;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public String getName() {
        return this.name;
    }

    public CommandGroupType getType() {
        return this.type;
    }

    public NpcFormation getFormation() {
        return this.formation;
    }

    public NpcShieldMode getShieldMode() {
        return this.shieldMode;
    }

    public NpcCombatStance getCombatStance() {
        return this.combatStance;
    }

    public NpcOrderType getOrderType() {
        return this.orderType;
    }

    public long getOrderRevision() {
        return this.orderRevision;
    }

    public long getFormationRevision() {
        return this.formationRevision;
    }

    public long getShieldRevision() {
        return this.shieldRevision;
    }

    public long getCombatStanceRevision() {
        return this.combatStanceRevision;
    }

    @Nullable
    public UUID getCaptainId() {
        return this.captainId;
    }

    @Nullable
    public UUID getTransferTargetCastleId() {
        return this.transferTargetCastleId;
    }

    public long getTransferStartedGameTime() {
        return this.transferStartedGameTime;
    }

    /**
     * A transfer counts as active exactly while a target castle is set; the start time is not
     * consulted.
     */
    public boolean isCastleTransferActive() {
        return this.transferTargetCastleId != null;
    }

    /**
     * Like the three setters below, a null value falls back to the field's default, and the
     * matching revision is incremented on every call, even when the value does not change.
     */
    public void setFormation(NpcFormation value) {
        this.formation = value == null ? NpcFormation.FREE : value;
        ++this.formationRevision;
    }

    public void setShieldMode(NpcShieldMode value) {
        this.shieldMode = value == null ? NpcShieldMode.AUTO : value;
        ++this.shieldRevision;
    }

    public void setCombatStance(NpcCombatStance value) {
        this.combatStance = value == null ? NpcCombatStance.NEUTRAL : value;
        ++this.combatStanceRevision;
    }

    public void setOrderType(NpcOrderType value) {
        this.orderType = value == null ? NpcOrderType.HOLD_POSITION : value;
        ++this.orderRevision;
    }

    public void setCaptainId(@Nullable UUID value) {
        this.captainId = value;
    }

    /**
     * There is no check for a transfer already in progress; a second call overwrites both the
     * target and the start time.
     */
    public void beginCastleTransfer(UUID targetCastleId, long gameTime) {
        this.transferTargetCastleId = targetCastleId;
        this.transferStartedGameTime = gameTime;
    }

    public void clearCastleTransfer() {
        this.transferTargetCastleId = null;
        this.transferStartedGameTime = Long.MIN_VALUE;
    }

    /**
     * Returns an unmodifiable snapshot, so membership changes must go through addSoldier,
     * removeSoldier or addSoldiers; Set.copyOf does not promise to keep insertion order.
     */
    public Set<UUID> getSoldierIds() {
        return Set.copyOf(this.soldierIds);
    }

    /**
     * Returns the soldier's zero-based position in insertion order; a null id gives 0 and an id
     * not in the group gives the member count. Example: with members A, B and C, A gives 0, C
     * gives 2 and an unknown D gives 3.
     */
    public int memberIndex(UUID soldierId) {
        if (soldierId == null) {
            return 0;
        }
        int index = 0;
        for (UUID id : this.soldierIds) {
            if (soldierId.equals(id)) {
                return index;
            }
            ++index;
        }
        return Math.max(0, index);
    }

    public void setCastleId(@Nullable UUID castleId) {
        this.castleId = castleId;
    }

    /**
     * A null owner is ignored and the previous owner is kept.
     */
    public void setOwnerId(UUID ownerId) {
        if (ownerId != null) {
            this.ownerId = ownerId;
        }
    }

    public void setName(String value) {
        this.name = CommandGroupData.sanitizeName(value);
    }

    /**
     * Returns true only when the id is non-null and was not already a member; removeSoldier
     * mirrors this for removal.
     */
    public boolean addSoldier(UUID id) {
        return id != null && this.soldierIds.add(id);
    }

    public boolean removeSoldier(UUID id) {
        return id != null && this.soldierIds.remove(id);
    }

    /**
     * A null set is ignored; ids that are already present keep their original positions.
     */
    public void addSoldiers(Set<UUID> ids) {
        if (ids != null) {
            this.soldierIds.addAll(ids);
        }
    }

    /**
     * Optional UUIDs (castle, captain, transfer target) are written only when set, and fromNbt
     * tests them with hasUUID; the transfer start time is always written, including its
     * Long.MIN_VALUE sentinel.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putUUID("Id", this.id);
        if (this.castleId != null) {
            nbt.putUUID("CastleId", this.castleId);
        }
        nbt.putUUID("OwnerId", this.ownerId);
        nbt.putString("Name", this.name);
        nbt.putString("Type", this.type.serializedName());
        nbt.putString("Formation", this.formation.serializedName());
        nbt.putString("ShieldMode", this.shieldMode.serializedName());
        nbt.putString("CombatStance", this.combatStance.serializedName());
        nbt.putString("OrderType", this.orderType.serializedName());
        nbt.putLong("OrderRevision", this.orderRevision);
        nbt.putLong("FormationRevision", this.formationRevision);
        nbt.putLong("ShieldRevision", this.shieldRevision);
        nbt.putLong("CombatStanceRevision", this.combatStanceRevision);
        if (this.captainId != null) {
            nbt.putUUID("CaptainId", this.captainId);
        }
        if (this.transferTargetCastleId != null) {
            nbt.putUUID("TransferTargetCastleId", this.transferTargetCastleId);
        }
        nbt.putLong("TransferStartedGameTime", this.transferStartedGameTime);
        // Each soldier gets its own compound with an "Id" entry, written in set order, so member
        // positions survive a save and reload.
        ListTag members = new ListTag();
        for (UUID soldierId : this.soldierIds) {
            CompoundTag member = new CompoundTag();
            member.putUUID("Id", soldierId);
            members.add(member);
        }
        nbt.put("Soldiers", members);
        return nbt;
    }

    /**
     * Name and type pass through the constructor, so a saved name is sanitized again. The other
     * fields are assigned directly, so loading does not increment any revision. Stance and order
     * fall back to their defaults when their keys are missing.
     */
    public static CommandGroupData fromNbt(CompoundTag nbt) {
        CommandGroupData data = new CommandGroupData(nbt.getUUID("Id"), nbt.hasUUID("CastleId") ? nbt.getUUID("CastleId") : null, nbt.getUUID("OwnerId"), nbt.getString("Name"), CommandGroupType.fromSerializedName(nbt.getString("Type")));
        data.formation = NpcFormation.fromSerializedName(nbt.getString("Formation"));
        data.shieldMode = NpcShieldMode.fromSerializedName(nbt.getString("ShieldMode"));
        data.combatStance = nbt.contains("CombatStance") ? NpcCombatStance.fromSerializedName(nbt.getString("CombatStance")) : NpcCombatStance.NEUTRAL;
        data.orderType = nbt.contains("OrderType") ? NpcOrderType.fromSerializedName(nbt.getString("OrderType")) : NpcOrderType.HOLD_POSITION;
        data.orderRevision = nbt.contains("OrderRevision") ? nbt.getLong("OrderRevision") : 0L;
        // Unlike orderRevision, these three counters load as -1 when absent, one below the 0 that
        // a new group starts with.
        data.formationRevision = nbt.contains("FormationRevision") ? nbt.getLong("FormationRevision") : -1L;
        data.shieldRevision = nbt.contains("ShieldRevision") ? nbt.getLong("ShieldRevision") : -1L;
        data.combatStanceRevision = nbt.contains("CombatStanceRevision") ? nbt.getLong("CombatStanceRevision") : -1L;
        data.captainId = nbt.hasUUID("CaptainId") ? nbt.getUUID("CaptainId") : null;
        data.transferTargetCastleId = nbt.hasUUID("TransferTargetCastleId") ? nbt.getUUID("TransferTargetCastleId") : null;
        data.transferStartedGameTime = nbt.contains("TransferStartedGameTime") ? nbt.getLong("TransferStartedGameTime") : Long.MIN_VALUE;
        // Type 10 selects compound entries, matching what toNbt writes; entries without an "Id"
        // UUID are skipped, and duplicates collapse in the set.
        ListTag members = nbt.getList("Soldiers", 10);
        for (int i = 0; i < members.size(); ++i) {
            CompoundTag member = members.getCompound(i);
            if (!member.hasUUID("Id")) continue;
            data.soldierIds.add(member.getUUID("Id"));
        }
        return data;
    }

    /**
     * Null or whitespace-only input becomes the default group name; anything else is trimmed and
     * cut to its first 24 characters. Example: "  Archers of the North Gate Wall  " trims to 30
     * characters and is stored as "Archers of the North Gat".
     */
    private static String sanitizeName(String value) {
        if (value == null) {
            return "Gruppe";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "Gruppe";
        }
        return trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
    }
}
