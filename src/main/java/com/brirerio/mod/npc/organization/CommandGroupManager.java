/*
 * Stores the server's command groups as saved world data, keyed by group UUID, together with
 * aliases for merged groups, per-soldier pending transfers and the latest integrity quarantine.
 * All dimensions share one instance through the overworld's data storage, and every mutator calls
 * setDirty so save writes all four collections. Ownership changes, deletions and queued
 * assignments edit group membership at once but only record a PendingTransfer per soldier.
 * reconcileMembership later applies that transfer to the live entity, or, with none pending,
 * re-syncs the entity from its group using revision counters. auditIntegrity cross-checks group
 * membership against the soldier roster and loaded entities, repairs only cases all three confirm
 * and quarantines the rest.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * A single manager instance holds every owner's and castle's groups, so all lookups below filter
 * by owner and castle id instead of keeping separate maps.
 */
public final class CommandGroupManager extends SavedData {

    /**
     * Key under which the data storage files this data. Changing it makes computeIfAbsent find
     * nothing and start from an empty manager, leaving existing saved groups unread.
     */
    private static final String SAVE_ID = "medieval-machinery_command_groups";

    /**
     * A deferred change for one soldier. ownerId becomes the soldier's owner. A null groupId means
     * the soldier ends up in no group. captainId is the captain to record, null when the soldier
     * is itself the captain or there is none.
     */
    public record PendingTransfer(UUID ownerId, UUID groupId, @Nullable UUID captainId) {

        @Nullable
        public UUID captainId() {
            return captainId;
        }
    }

    /**
     * Insertion-ordered, so "first match" lookups such as findByName, ensureFixedGroup and the
     * singleton scan in getUiGroups return the earliest-created group when several qualify.
     */
    private final Map<UUID, CommandGroupData> groups = new LinkedHashMap<>();
    /**
     * Maps the id of a group merged away by transferGroup to the id that absorbed it, so stale
     * squad ids held by soldiers or the roster still resolve. Entries may chain.
     */
    private final Map<UUID, UUID> aliases = new LinkedHashMap<>();
    /**
     * Keyed by soldier UUID, so a later put replaces an earlier one and only the newest queued
     * change per soldier is ever applied.
     */
    private final Map<UUID, PendingTransfer> pendingTransfers = new LinkedHashMap<>();
    /**
     * Not saved: limits the unresolved-transfer warning in reconcileMembership to one per soldier
     * per load, and is cleared when the transfer applies or the soldier is removed.
     */
    private final Set<UUID> reportedUnresolvedTransfers = new HashSet<>();
    /**
     * Soldier UUID to reason from the most recent auditIntegrity pass. It is saved, and it is
     * replaced wholesale whenever a pass produces a different set.
     */
    private final Map<UUID, String> integrityQuarantine = new LinkedHashMap<>();

    /**
     * Always resolves through the server's overworld, so calling with any dimension's level
     * returns the same instance. The factory builds an empty manager for new worlds and uses
     * fromNbt (ignoring the registry lookup) for saved ones.
     */
    public static CommandGroupManager get(ServerLevel world) {
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        CommandGroupManager::new,
                        (nbt, registries) -> CommandGroupManager.fromNbt(nbt),
                        null
                ),
                SAVE_ID
        );
    }

    /**
     * Null-tolerant lookup that follows aliases, so the id of a group merged into another returns
     * the surviving group.
     */
    @Nullable
    public CommandGroupData get(UUID id) {
        if (id == null) {
            return null;
        }
        UUID resolved = resolveAlias(id);
        return this.groups.get(resolved);
    }

    /**
     * Follows alias links until an id has no alias, so A→B plus B→C turns A into C. The seen set
     * stops cycles: with A→B and B→A, the walk goes A, B, A and stops when A cannot be added
     * again, returning A. An id with no alias, or null, comes back unchanged.
     */
    public UUID resolveAlias(UUID id) {
        UUID current = id;
        Set<UUID> seen = new HashSet<>();
        while (current != null && this.aliases.containsKey(current) && seen.add(current)) {
            current = this.aliases.get(current);
        }
        return current == null ? id : current;
    }

    /**
     * Castle ids are compared with Objects.equals, so a null castleId selects the owner's
     * unassigned groups. The results are sorted by fixedOrder and then by name, ignoring case.
     */
    public List<CommandGroupData> getGroups(UUID castleId, UUID ownerId) {
        List<CommandGroupData> result = new ArrayList<>();
        for (CommandGroupData group : this.groups.values()) {
            if (Objects.equals(group.getCastleId(), castleId) && group.getOwnerId().equals(ownerId)) {
                result.add(group);
            }
        }
        result.sort(Comparator
                .comparing((CommandGroupData g) -> fixedOrder(g.getType()))
                .thenComparing(CommandGroupData::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Spans every castle, including unassigned groups, and keeps map insertion order without
     * sorting.
     */
    public List<CommandGroupData> getGroupsByOwner(UUID ownerId) {
        List<CommandGroupData> result = new ArrayList<>();
        for (CommandGroupData group : this.groups.values()) {
            if (group.getOwnerId().equals(ownerId)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * The result is built for display in three blocks. First come the five fixed roles, which are
     * created if missing, so this read can add groups and mark the data dirty. Next comes at most
     * one SCOUTS and one QUARTERMASTERS group, each included only if it already exists. Last come
     * the custom groups, sorted by name ignoring case.
     */
    public List<CommandGroupData> getUiGroups(UUID castleId, UUID ownerId) {
        List<CommandGroupData> result = new ArrayList<>();
        CommandGroupType[] fixedTypes = new CommandGroupType[] {
                CommandGroupType.INFANTRY,
                CommandGroupType.RANGED,
                CommandGroupType.KNIGHTS,
                CommandGroupType.MOUNTED,
                CommandGroupType.MACHINISTS
        };

        for (CommandGroupType type : fixedTypes) {
            result.add(ensureFixedGroup(castleId, ownerId, type));
        }

        CommandGroupType[] singletonTypes = new CommandGroupType[] {
                CommandGroupType.SCOUTS,
                CommandGroupType.QUARTERMASTERS
        };
        // Each singleton type takes the first matching group in insertion order. The break stops a
        // second group of the same type from being listed.
        for (CommandGroupType special : singletonTypes) {
            for (CommandGroupData group : this.groups.values()) {
                if (Objects.equals(group.getCastleId(), castleId)
                        && group.getOwnerId().equals(ownerId)
                        && group.getType() == special) {
                    result.add(group);
                    break;
                }
            }
        }

        List<CommandGroupData> custom = new ArrayList<>();
        for (CommandGroupData group : this.groups.values()) {
            if (Objects.equals(group.getCastleId(), castleId)
                    && group.getOwnerId().equals(ownerId)
                    && group.getType() == CommandGroupType.CUSTOM) {
                custom.add(group);
            }
        }
        custom.sort(Comparator.comparing(CommandGroupData::getName, String.CASE_INSENSITIVE_ORDER));
        result.addAll(custom);
        return result;
    }

    /**
     * Only the query is trimmed. Stored names are compared as saved, ignoring case, and the first
     * group in insertion order with that name is returned, whatever its type.
     */
    @Nullable
    public CommandGroupData findByName(UUID castleId, UUID ownerId, String name) {
        if (ownerId == null || name == null) {
            return null;
        }
        String wanted = name.trim();
        for (CommandGroupData group : this.groups.values()) {
            if (Objects.equals(group.getCastleId(), castleId)
                    && group.getOwnerId().equals(ownerId)
                    && group.getName().equalsIgnoreCase(wanted)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Get-or-create for one group per (castle, owner, type). CUSTOM and null are rejected with an
     * exception, because custom groups are identified by name rather than by type. SCOUTS and
     * QUARTERMASTERS are accepted here even though getUiGroups never creates them.
     */
    public CommandGroupData ensureFixedGroup(UUID castleId, UUID ownerId, CommandGroupType type) {
        if (type == null || type == CommandGroupType.CUSTOM) {
            throw new IllegalArgumentException("fixed group type required");
        }

        for (CommandGroupData group : this.groups.values()) {
            if (Objects.equals(group.getCastleId(), castleId)
                    && group.getOwnerId().equals(ownerId)
                    && group.getType() == type) {
                return group;
            }
        }

        // A new group gets a random id and the type's defaultName, and it is appended to the end
        // of the insertion order.
        CommandGroupData created = new CommandGroupData(UUID.randomUUID(), castleId, ownerId, defaultName(type), type);
        this.groups.put(created.getId(), created);
        setDirty();
        return created;
    }

    /**
     * Idempotent by name within the castle and owner. If any group already has that name ignoring
     * case, including a fixed group carrying a default name, that group is returned and no custom
     * group is created.
     */
    public CommandGroupData createCustomGroup(UUID castleId, UUID ownerId, String name) {
        CommandGroupData sameName = findByName(castleId, ownerId, name);
        if (sameName != null) {
            return sameName;
        }
        CommandGroupData created = new CommandGroupData(UUID.randomUUID(), castleId, ownerId, name, CommandGroupType.CUSTOM);
        this.groups.put(created.getId(), created);
        setDirty();
        return created;
    }

    /**
     * Only the owner may rename. The name must be free among the owner's groups in the same
     * castle, and a case-only change to the group's own name is allowed because the match is the
     * group itself.
     */
    public boolean rename(UUID groupId, UUID actorId, String name) {
        CommandGroupData group = get(groupId);
        if (group == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        CommandGroupData sameName = findByName(group.getCastleId(), actorId, name);
        if (sameName != null && !sameName.getId().equals(group.getId())) {
            return false;
        }
        group.setName(name);
        setDirty();
        return true;
    }

    /**
     * Puts a freshly recruited soldier into a group, or into none when groupId is null. Unlike
     * assignSoldier it always resets the order to IDLE and marks the group's order revision as
     * applied, so reconcileMembership does not later overwrite IDLE with the group's stored order.
     * Tactical settings are still copied from the group.
     */
    public void assignRecruit(MedievalSoldierEntity soldier, @Nullable UUID groupId) {
        // Only server-side entities are handled. A client-side soldier leaves both the entity and
        // the manager untouched.
        if (!(soldier.level() instanceof ServerLevel world)) {
            return;
        }
        UUID soldierId = soldier.getUUID();
        if (groupId == null) {
            // Passing null as the kept group strips the soldier from every group and clears any
            // captaincy it held.
            removeSoldierFromOtherGroups(soldierId, null);
            soldier.getNpcIdentity().setSquadId(null);
            soldier.getNpcIdentity().setCaptainId(null);
            soldier.setFormationSlot(-1);
            soldier.setOrderType(NpcOrderType.IDLE);
            soldier.markOrganizationDirty();
            setDirty();
            return;
        }

        CommandGroupData group = get(groupId);
        if (group == null) {
            return;
        }
        // A group in another castle or of another owner is silently ignored, leaving the soldier's
        // current membership intact.
        if (!Objects.equals(group.getCastleId(), soldier.getNpcIdentity().getCastleId())) {
            return;
        }
        if (!group.getOwnerId().equals(soldier.getNpcIdentity().getOwnerId())) {
            return;
        }

        // Removing from other groups before adding keeps a soldier in a single group. The kept id
        // is alias-resolved inside the helper.
        removeSoldierFromOtherGroups(soldierId, group.getId());
        group.addSoldier(soldierId);
        soldier.getNpcIdentity().setSquadId(group.getId());
        // A soldier never points to itself as captain. Other members point to the group's captain,
        // or to null if it has none.
        soldier.getNpcIdentity().setCaptainId(Objects.equals(group.getCaptainId(), soldierId) ? null : group.getCaptainId());
        applyJoinTacticalSettings(soldier, group);
        // The slot is read after addSoldier, so it reflects the soldier's position in the group's
        // member list.
        soldier.setFormationSlot(group.memberIndex(soldierId));
        soldier.setOrderType(NpcOrderType.IDLE);
        soldier.markGroupOrderRevisionApplied(group.getOrderRevision());
        soldier.markOrganizationDirty();
        setDirty();
    }

    /**
     * Same flow as assignRecruit, but it takes the group's order through applyJoinSettings rather
     * than forcing IDLE. When groupId is null it detaches the soldier without changing its order.
     */
    public void assignSoldier(MedievalSoldierEntity soldier, @Nullable UUID groupId) {
        if (!(soldier.level() instanceof ServerLevel world)) {
            return;
        }
        UUID soldierId = soldier.getUUID();
        if (groupId == null) {
            removeSoldierFromOtherGroups(soldierId, null);
            soldier.getNpcIdentity().setSquadId(null);
            soldier.getNpcIdentity().setCaptainId(null);
            soldier.setFormationSlot(-1);
            soldier.markOrganizationDirty();
            setDirty();
            return;
        }

        CommandGroupData group = get(groupId);
        if (group == null) {
            return;
        }
        if (!Objects.equals(group.getCastleId(), soldier.getNpcIdentity().getCastleId())) {
            return;
        }
        if (!group.getOwnerId().equals(soldier.getNpcIdentity().getOwnerId())) {
            return;
        }

        removeSoldierFromOtherGroups(soldierId, group.getId());
        group.addSoldier(soldierId);
        soldier.getNpcIdentity().setSquadId(group.getId());
        soldier.getNpcIdentity().setCaptainId(Objects.equals(group.getCaptainId(), soldierId) ? null : group.getCaptainId());
        applyJoinSettings(soldier, group);
        soldier.setFormationSlot(group.memberIndex(soldierId));
        soldier.markOrganizationDirty();
        setDirty();
    }

    /**
     * Only the owner may set a captain, and the new captain must already be a member, while null
     * clears it. Setting the current captain again returns true without dirtying. Members' stored
     * captain ids are not changed here; reconcileMembership rewrites them from the group's
     * captain.
     */
    public boolean setCaptain(UUID groupId, UUID actorId, @Nullable UUID captainId) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        if (captainId != null && !group.getSoldierIds().contains(captainId)) {
            return false;
        }
        if (Objects.equals(group.getCaptainId(), captainId)) {
            return true;
        }
        group.setCaptainId(captainId);
        setDirty();
        return true;
    }

    @Nullable
    public UUID getCaptain(UUID groupId) {
        CommandGroupData group = get(groupId);
        return group == null ? null : group.getCaptainId();
    }

    /**
     * Owner-only. Soldiers are not touched here; reconcileMembership copies the group's formation
     * to a soldier only when the group's formation revision is higher than the one that soldier
     * last applied.
     */
    public boolean setFormation(UUID groupId, UUID actorId, NpcFormation formation) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        group.setFormation(formation);
        setDirty();
        return true;
    }

    /**
     * Owner-only. Same deferred pattern as setFormation, driven by the shield revision comparison
     * in reconcileMembership.
     */
    public boolean setShieldMode(UUID groupId, UUID actorId, NpcShieldMode mode) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        group.setShieldMode(mode);
        setDirty();
        return true;
    }

    /**
     * Owner-only. Same deferred pattern, driven by the combat stance revision.
     */
    public boolean setCombatStance(UUID groupId, UUID actorId, NpcCombatStance stance) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        group.setCombatStance(stance);
        setDirty();
        return true;
    }

    /**
     * Owner-only. Members adopt the order later through the order revision check in
     * reconcileMembership, with PATROL and MOVE_TO_POSITION substituted there.
     */
    public boolean setOrderType(UUID groupId, UUID actorId, NpcOrderType order) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !group.getOwnerId().equals(actorId)) {
            return false;
        }
        group.setOrderType(order);
        setDirty();
        return true;
    }

    /**
     * Copies formation, shield mode and stance, and records each revision as applied. Without the
     * marks, the next reconcileMembership would see older revisions and apply the same values
     * again.
     */
    private static void applyJoinTacticalSettings(MedievalSoldierEntity soldier, CommandGroupData group) {
        soldier.setFormation(group.getFormation());
        soldier.setShieldMode(group.getShieldMode());
        soldier.setCombatStance(group.getCombatStance());
        soldier.markGroupFormationRevisionApplied(group.getFormationRevision());
        soldier.markGroupShieldRevisionApplied(group.getShieldRevision());
        soldier.markGroupCombatStanceRevisionApplied(group.getCombatStanceRevision());
    }

    /**
     * Adds the order on top of the tactical settings. PATROL becomes HOLD_POSITION for a soldier
     * with no patrol route, and MOVE_TO_POSITION always becomes HOLD_POSITION. So a group ordered
     * to MOVE_TO_POSITION gives a joining soldier HOLD_POSITION.
     */
    private static void applyJoinSettings(MedievalSoldierEntity soldier, CommandGroupData group) {
        applyJoinTacticalSettings(soldier, group);
        NpcOrderType order = group.getOrderType();
        if (order == NpcOrderType.PATROL && !soldier.hasPatrolRoute()) {
            order = NpcOrderType.HOLD_POSITION;
        }
        if (order == NpcOrderType.MOVE_TO_POSITION) {
            order = NpcOrderType.HOLD_POSITION;
        }
        soldier.setOrderType(order);
        soldier.markGroupOrderRevisionApplied(group.getOrderRevision());
    }

    /**
     * Returns true if any membership or captaincy changed, which lets callers skip setDirty. The
     * kept group's membership and captaincy are left alone, and its id is alias-resolved first so
     * a stale id still protects the right group.
     */
    private boolean removeSoldierFromOtherGroups(UUID soldierId, @Nullable UUID keepGroupId) {
        boolean changed = false;
        UUID keep = keepGroupId == null ? null : resolveAlias(keepGroupId);
        for (CommandGroupData candidate : this.groups.values()) {
            if (keep != null && candidate.getId().equals(keep)) {
                continue;
            }
            changed |= candidate.removeSoldier(soldierId);
            if (soldierId.equals(candidate.getCaptainId())) {
                candidate.setCaptainId(null);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Points the soldier's home at the castle garrison's center and shows that garrison's name.
     * With no castle or no garrison record, the home becomes null and the name "-".
     */
    private static void synchronizeCastleHome(MedievalSoldierEntity soldier, ServerLevel world, @Nullable UUID castleId) {
        GarrisonData garrison = castleId == null ? null : GarrisonManager.get(world).get(castleId);
        soldier.setHomePosition(garrison == null ? null : garrison.getCenter());
        soldier.applyCastleDisplayName(garrison == null ? "-" : garrison.getName());
    }

    /**
     * A null id counts as having no pending transfer.
     */
    public boolean hasPendingTransfer(UUID soldierId) {
        return soldierId != null && this.pendingTransfers.containsKey(soldierId);
    }

    // Keep group transfers and garrison registrations moving together.
    private static void synchronizeGarrisonMembership(MedievalSoldierEntity soldier, ServerLevel world, @Nullable UUID previousCastleId, @Nullable UUID newCastleId) {
        // No-op when the castle is unchanged. If the new castle has no garrison record, nothing is
        // unregistered or registered at all, so the soldier stays on its previous garrison's list.
        if (Objects.equals(previousCastleId, newCastleId)) {
            return;
        }
        GarrisonManager manager = GarrisonManager.get(world);
        if (newCastleId != null && manager.get(newCastleId) == null) {
            return;
        }
        UUID soldierId = soldier.getUUID();
        if (previousCastleId != null) {
            manager.unregisterSoldier(previousCastleId, soldierId);
        }
        if (newCastleId != null) {
            manager.registerSoldier(newCastleId, soldierId);
        }
    }

    /**
     * Brings one live soldier in line with the manager, with two paths. A pending transfer is
     * applied in full and then removed. Otherwise the soldier's squad id is re-validated and it is
     * re-added to that group, picking up castle, captain, slot and any newer group settings.
     * Client-side entities are ignored.
     */
    public void reconcileMembership(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world)) {
            return;
        }
        PendingTransfer pending = this.pendingTransfers.get(soldier.getUUID());
        if (pending != null) {
            CommandGroupData target = pending.groupId() == null ? null : get(pending.groupId());
            // A transfer to a group is held back when the target group is gone, belongs to another
            // owner than the transfer names, or sits in a castle with no garrison record. A
            // transfer with a null group is always applied.
            if (pending.groupId() != null
                    && (target == null || !pending.ownerId().equals(target.getOwnerId())
                    || (target.getCastleId() != null && GarrisonManager.get(world).get(target.getCastleId()) == null))) {
                // The transfer stays queued so a later reconcile can retry it. Because the set is
                // not saved, the warning repeats once after each reload.
                if (this.reportedUnresolvedTransfers.add(soldier.getUUID())) {
                    BrireRioCore.LOGGER.warn(
                            "Deferred NPC group transfer preserved: soldier={}, targetGroup={} (missing or owner mismatch)",
                            soldier.getUUID(), pending.groupId());
                }
                return;
            }
            UUID previousCastleId = soldier.getNpcIdentity().getCastleId();
            // Old memberships and captaincies are cleared before the owner changes, keeping only
            // the target group, if any.
            removeSoldierFromOtherGroups(soldier.getUUID(), target == null ? null : target.getId());
            soldier.getNpcIdentity().setOwnerId(pending.ownerId());
            // For a null target this pending captain is final. With a target, it is overwritten
            // below from the target's current captain.
            soldier.getNpcIdentity().setCaptainId(pending.captainId());
            // The kingdom follows the new owner's membership, and becomes null if that owner is in
            // no kingdom.
            KingdomData pendingOwnerKingdom = KingdomManager.get(world).findByMember(pending.ownerId());
            soldier.getNpcIdentity().setKingdomId(pendingOwnerKingdom == null ? null : pendingOwnerKingdom.getId());
            // A detachment leaves the soldier's castle id as it was and only drops the squad and
            // formation slot.
            if (target == null) {
                soldier.getNpcIdentity().setSquadId(null);
                soldier.setFormationSlot(-1);
            } else {
                soldier.getNpcIdentity().setSquadId(target.getId());
                soldier.getNpcIdentity().setCastleId(target.getCastleId());
                // Garrison registration and home are touched only when the castle actually
                // changes, which avoids re-registering on every same-castle transfer.
                if (!Objects.equals(previousCastleId, target.getCastleId())) {
                    synchronizeGarrisonMembership(soldier, world, previousCastleId, target.getCastleId());
                    synchronizeCastleHome(soldier, world, target.getCastleId());
                }
                target.addSoldier(soldier.getUUID());
                soldier.getNpcIdentity().setCaptainId(Objects.equals(target.getCaptainId(), soldier.getUUID()) ? null : target.getCaptainId());
                applyJoinSettings(soldier, target);
                soldier.setFormationSlot(target.memberIndex(soldier.getUUID()));
            }
            // The transfer and its warning flag are dropped only after everything is applied, so
            // an early return above keeps the transfer for the next attempt.
            this.pendingTransfers.remove(soldier.getUUID());
            this.reportedUnresolvedTransfers.remove(soldier.getUUID());
            setDirty();
            soldier.markGroupMembershipChanged();
            return;
        }
        // With no pending transfer, the soldier's own squad id drives reconciliation. A soldier
        // with no squad is left untouched.
        UUID existingId = soldier.getNpcIdentity().getSquadId();
        if (existingId == null) {
            return;
        }
        UUID resolved = resolveAlias(existingId);
        CommandGroupData existing = this.groups.get(resolved);
        // A missing group or an owner mismatch leaves the soldier unchanged, including its
        // possibly stale squad id. Nothing is detached here.
        if (existing == null || !existing.getOwnerId().equals(soldier.getNpcIdentity().getOwnerId())) {
            return;
        }
        // Skipped while the group's castle has no garrison record, so the soldier is not moved to
        // a castle that cannot register it.
        if (existing.getCastleId() != null
                && GarrisonManager.get(world).get(existing.getCastleId()) == null) {
            return;
        }
        UUID previousCastleId = soldier.getNpcIdentity().getCastleId();
        // The soldier's castle always follows the group's castle, which can be null for groups
        // detached by detachCastle or transferCaptainGroupDetached.
        soldier.getNpcIdentity().setCastleId(existing.getCastleId());
        if (!Objects.equals(previousCastleId, existing.getCastleId())) {
            synchronizeGarrisonMembership(soldier, world, previousCastleId, existing.getCastleId());
            synchronizeCastleHome(soldier, world, existing.getCastleId());
        }
        boolean changed = removeSoldierFromOtherGroups(soldier.getUUID(), resolved);
        // Rewrites a squad id that pointed at a merged-away group to the surviving group's id.
        if (!resolved.equals(existingId)) {
            soldier.getNpcIdentity().setSquadId(resolved);
        }
        changed |= existing.addSoldier(soldier.getUUID());
        soldier.getNpcIdentity().setCaptainId(Objects.equals(existing.getCaptainId(), soldier.getUUID()) ? null : existing.getCaptainId());
        // Dirty only when group membership changed. The soldier's own fields live on the entity
        // and are not part of this saved data.
        if (changed) {
            setDirty();
        }
        soldier.setFormationSlot(existing.memberIndex(soldier.getUUID()));
        // Each setting is copied only when the group's revision is higher than the soldier's last
        // applied one. With a group formation revision of 3 and a soldier at 2, the formation is
        // copied and 3 recorded. At 3, nothing happens, so a soldier's own later formation change
        // is kept until the group changes again.
        if (existing.getFormationRevision() > soldier.getLastAppliedGroupFormationRevision()) {
            soldier.setFormation(existing.getFormation());
            soldier.markGroupFormationRevisionApplied(existing.getFormationRevision());
        }
        if (existing.getShieldRevision() > soldier.getLastAppliedGroupShieldRevision()) {
            soldier.setShieldMode(existing.getShieldMode());
            soldier.markGroupShieldRevisionApplied(existing.getShieldRevision());
        }
        if (existing.getCombatStanceRevision() > soldier.getLastAppliedGroupCombatStanceRevision()) {
            soldier.setCombatStance(existing.getCombatStance());
            soldier.markGroupCombatStanceRevisionApplied(existing.getCombatStanceRevision());
        }
        if (existing.getOrderRevision() > soldier.getLastAppliedGroupOrderRevision()) {
            // General bodyguards keep their own order, but the revision is still marked so the
            // same group order is not reconsidered on every reconcile.
            if (!soldier.isGeneralBodyguard()) {
                NpcOrderType persistedOrder = existing.getOrderType();
                if (persistedOrder == NpcOrderType.PATROL && !soldier.hasPatrolRoute()) {
                    persistedOrder = NpcOrderType.HOLD_POSITION;
                }
                if (persistedOrder == NpcOrderType.MOVE_TO_POSITION) {
                    persistedOrder = NpcOrderType.HOLD_POSITION;
                }
                soldier.setOrderType(persistedOrder);
            }
            soldier.markGroupOrderRevisionApplied(existing.getOrderRevision());
        }
    }

    /**
     * Only the owner can delete, and only CUSTOM groups. The group leaves the map at once, while
     * each former member gets a null-group transfer under the same owner, so reconcileMembership
     * detaches it later. Returns the removed id, or null when refused.
     */
    @Nullable
    public UUID deleteGroup(UUID groupId, UUID actorId) {
        CommandGroupData group = get(groupId);
        if (group == null || !group.getOwnerId().equals(actorId) || group.getType() != CommandGroupType.CUSTOM) {
            return null;
        }
        this.groups.remove(group.getId());
        for (UUID soldierId : group.getSoldierIds()) {
            this.pendingTransfers.put(soldierId, new PendingTransfer(actorId, null, null));
        }
        setDirty();
        return group.getId();
    }

    /**
     * Hands a group to another owner. The target is a group of the new owner in the same castle
     * with the same name, or for fixed types one of the same type. If one exists, the source's
     * members merge into it, the source id is aliased to it and the source is removed. Otherwise
     * the source simply changes owner. Returns the id the members end up in.
     */
    @Nullable
    public UUID transferGroup(UUID groupId, UUID actorId, UUID targetOwnerId) {
        CommandGroupData source = get(groupId);
        if (source == null || !source.getOwnerId().equals(actorId) || targetOwnerId == null || actorId.equals(targetOwnerId)) {
            return null;
        }
        // Name lookup runs first. For example, a custom group named like the new owner's fixed
        // infantry group merges into that infantry group.
        CommandGroupData target = findByName(source.getCastleId(), targetOwnerId, source.getName());
        if (target == null && source.getType() != CommandGroupType.CUSTOM) {
            for (CommandGroupData candidate : getGroups(source.getCastleId(), targetOwnerId)) {
                if (candidate.getType() == source.getType()) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target == null) {
            source.setOwnerId(targetOwnerId);
            target = source;
        } else if (!target.getId().equals(source.getId())) {
            // The source keeps its member list after removal from the map, so the loop below can
            // still queue each former member.
            target.addSoldiers(source.getSoldierIds());
            this.aliases.put(source.getId(), target.getId());
            this.groups.remove(source.getId());
        }
        // Every moved soldier gets a transfer to the new owner and the resulting group, with the
        // target's captain unless that soldier is the captain.
        for (UUID soldierId : source.getSoldierIds()) {
            this.pendingTransfers.put(soldierId, new PendingTransfer(targetOwnerId, target.getId(), Objects.equals(target.getCaptainId(), soldierId) ? null : target.getCaptainId()));
        }
        setDirty();
        return target.getId();
    }

    /**
     * Moves a whole group intact to another owner with a named member as captain and no castle.
     * There is no merging or alias. Each member, the captain included, gets a transfer to the same
     * group; the captain's own captain id is null.
     */
    @Nullable
    public UUID transferCaptainGroupDetached(UUID groupId, UUID actorId, UUID targetOwnerId, UUID captainId) {
        CommandGroupData source = get(groupId);
        if (source == null || actorId == null || targetOwnerId == null || captainId == null
                || actorId.equals(targetOwnerId) || !source.getOwnerId().equals(actorId)
                || !source.getSoldierIds().contains(captainId)) {
            return null;
        }
        source.setOwnerId(targetOwnerId);
        source.setCastleId(null);
        source.setCaptainId(captainId);
        for (UUID soldierId : source.getSoldierIds()) {
            this.pendingTransfers.put(soldierId, new PendingTransfer(
                    targetOwnerId, source.getId(), soldierId.equals(captainId) ? null : captainId));
        }
        setDirty();
        return source.getId();
    }

    /**
     * Membership changes in the manager at once: the soldier is removed elsewhere and added to the
     * target. Owner and squad on the entity follow later via reconcileMembership. A non-null group
     * must match the given owner and castle exactly, or nothing is queued. A null group queues a
     * detachment.
     */
    public void queueAssignment(UUID soldierId, UUID ownerId, UUID castleId, @Nullable UUID groupId) {
        if (soldierId == null || ownerId == null) {
            return;
        }
        UUID resolved = groupId == null ? null : resolveAlias(groupId);
        CommandGroupData target = resolved == null ? null : this.groups.get(resolved);
        if (groupId != null && (target == null || !ownerId.equals(target.getOwnerId())
                || !Objects.equals(castleId, target.getCastleId()))) {
            return;
        }
        removeSoldierFromOtherGroups(soldierId, resolved);
        if (target != null) {
            target.addSoldier(soldierId);
        }
        this.pendingTransfers.put(soldierId, new PendingTransfer(ownerId, resolved, null));
        setDirty();
    }

    /**
     * Detaches every owner's groups from the castle.
     */
    public Set<UUID> detachCastle(UUID castleId) {
        return detachCastle(castleId, null);
    }

    public Set<UUID> detachCastleForOwner(UUID castleId, UUID ownerId) {
        // A missing owner must not widen the teardown to the whole castle.
        if (ownerId == null) {
            return Set.of();
        }
        return detachCastle(castleId, ownerId);
    }

    /**
     * For each group, optionally limited to one owner, any transfer heading to this castle is
     * cancelled. Groups located in the castle are then handled: empty fixed groups are deleted
     * outright, and all others, custom groups included even when empty, lose their castle and any
     * transfer. Returns the members of detached groups so the caller can update those soldiers;
     * their entities are not changed here.
     */
    private Set<UUID> detachCastle(UUID castleId, @Nullable UUID ownerFilter) {
        if (castleId == null) {
            return Set.of();
        }
        Set<UUID> affectedSoldiers = new LinkedHashSet<>();
        boolean changed = false;
        // Keep one iterator so removing fixed groups cannot invalidate the traversal.
        for (Iterator<Map.Entry<UUID, CommandGroupData>> iterator = this.groups.entrySet().iterator();
                iterator.hasNext(); ) {
            CommandGroupData group = iterator.next().getValue();
            if (ownerFilter != null && !ownerFilter.equals(group.getOwnerId())) {
                continue;
            }
            if (castleId.equals(group.getTransferTargetCastleId())) {
                group.clearCastleTransfer();
                changed = true;
            }
            if (!castleId.equals(group.getCastleId())) {
                continue;
            }
            if (group.getSoldierIds().isEmpty() && group.getType() != CommandGroupType.CUSTOM) {
                iterator.remove();
                changed = true;
                continue;
            }
            group.setCastleId(null);
            group.clearCastleTransfer();
            affectedSoldiers.addAll(group.getSoldierIds());
            changed = true;
        }
        if (changed) {
            setDirty();
        }
        return affectedSoldiers;
    }

    /**
     * Groups with a null castle, which includes those detached by detachCastle or
     * transferCaptainGroupDetached.
     */
    public List<CommandGroupData> getUnassignedGroups(UUID ownerId) {
        List<CommandGroupData> result = new ArrayList<>();
        for (CommandGroupData group : this.groups.values()) {
            if (group.getCastleId() == null && group.getOwnerId().equals(ownerId)) {
                result.add(group);
            }
        }
        // Fixed roles first, then by name.
        result.sort(Comparator
                .comparing((CommandGroupData g) -> fixedOrder(g.getType()))
                .thenComparing(CommandGroupData::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Starts a move for an owned group that has a castle, is not already in that target and has no
     * active transfer. The castle id stays unchanged until completeGroupCastleTransfer, and
     * gameTime is handed to the group as the start time.
     */
    public boolean beginGroupCastleTransfer(UUID groupId, UUID actorId, UUID targetCastleId, long gameTime) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || targetCastleId == null || !actorId.equals(group.getOwnerId())) {
            return false;
        }
        if (group.getCastleId() == null || group.getCastleId().equals(targetCastleId) || group.isCastleTransferActive()) {
            return false;
        }
        group.beginCastleTransfer(targetCastleId, gameTime);
        setDirty();
        return true;
    }

    /**
     * Owner-only and only while a transfer is active. The group takes the recorded target castle,
     * and each member's castle then follows on its next reconcileMembership.
     */
    public boolean completeGroupCastleTransfer(UUID groupId, UUID actorId) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !actorId.equals(group.getOwnerId())
                || !group.isCastleTransferActive()) {
            return false;
        }
        UUID target = group.getTransferTargetCastleId();
        if (target == null) {
            return false;
        }
        group.setCastleId(target);
        group.clearCastleTransfer();
        setDirty();
        return true;
    }

    // Lets the group owner abandon an active castle transfer.
    public void cancelGroupCastleTransfer(UUID groupId, UUID actorId) {
        // Non-owners and groups with no active transfer are ignored silently, without dirtying.
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !actorId.equals(group.getOwnerId())) {
            return;
        }
        if (!group.isCastleTransferActive()) {
            return;
        }
        group.clearCastleTransfer();
        setDirty();
    }

    /**
     * Directly sets or clears the castle. Reporting the current castle returns true even during a
     * transfer. Any other change is refused while a transfer is active, so it cannot race the
     * transfer's target.
     */
    public boolean assignGroupToCastle(UUID groupId, UUID actorId, @Nullable UUID castleId) {
        CommandGroupData group = get(groupId);
        if (group == null || actorId == null || !actorId.equals(group.getOwnerId())) {
            return false;
        }
        if (Objects.equals(group.getCastleId(), castleId)) {
            return true;
        }
        if (group.isCastleTransferActive()) {
            return false;
        }
        group.setCastleId(castleId);
        setDirty();
        return true;
    }

    /**
     * Walks every soldier that is in any group or listed in the roster's unsorted records,
     * skipping those with pending transfers. For each, it looks for a loaded entity in every
     * level, then repairs only cases where group, roster and entity agree, and collects the rest
     * as problems. Unloaded soldiers cannot confirm anything, so they end up quarantined rather
     * than changed.
     */
    public void auditIntegrity(MinecraftServer server) {
        if (server == null) {
            return;
        }
        SoldierRegistryManager registry = SoldierRegistryManager.get(server.overworld());
        // Soldier to every group listing it. More than one entry means duplicate membership.
        Map<UUID, List<CommandGroupData>> memberships = new LinkedHashMap<>();
        for (CommandGroupData group : this.groups.values()) {
            for (UUID soldierId : group.getSoldierIds()) {
                memberships.computeIfAbsent(soldierId, ignored -> new ArrayList<>()).add(group);
            }
        }

        Map<UUID, String> problems = new LinkedHashMap<>();
        boolean changed = false;
        Set<UUID> ids = new LinkedHashSet<>(memberships.keySet());
        for (SoldierRegistryData record : registry.getUnsortedRecordsForAudit()) {
            ids.add(record.getSoldierId());
        }

        for (UUID soldierId : ids) {
            if (this.pendingTransfers.containsKey(soldierId)) {
                continue;
            }
            SoldierRegistryData record = registry.get(soldierId);
            List<CommandGroupData> membershipsForSoldier = memberships.getOrDefault(soldierId, List.of());
            MedievalSoldierEntity live = null;
            for (ServerLevel world : server.getAllLevels()) {
                if (world.getEntity(soldierId) instanceof MedievalSoldierEntity found) {
                    live = found;
                    break;
                }
            }
            UUID liveGroupId = live == null ? null : live.getNpcIdentity().getSquadId();
            UUID recordGroupId = record == null ? null : record.getGroupId();

            // With duplicates, one group is confirmed only if the live entity and the roster name
            // the same group after alias resolution and matchesSoldier agrees. The soldier is then
            // removed from the other groups, except groups mid castle transfer, which are left
            // alone and flagged instead.
            if (membershipsForSoldier.size() > 1) {
                CommandGroupData confirmed = null;
                if (live != null && record != null && liveGroupId != null
                        && Objects.equals(resolveAlias(liveGroupId), resolveAlias(recordGroupId))) {
                    CommandGroupData candidate = get(liveGroupId);
                    if (candidate != null && membershipsForSoldier.contains(candidate) && matchesSoldier(candidate, record, live)) {
                        confirmed = candidate;
                    }
                }
                if (confirmed == null) {
                    problems.put(soldierId, "Duplicate group membership; no verified live majority");
                    continue;
                }
                for (CommandGroupData group : membershipsForSoldier) {
                    if (group != confirmed && !group.isCastleTransferActive()) {
                        if (group.removeSoldier(soldierId)) {
                            changed = true;
                        }
                        if (soldierId.equals(group.getCaptainId())) {
                            group.setCaptainId(null);
                            changed = true;
                        }
                    }
                }
                for (CommandGroupData group : membershipsForSoldier) {
                    if (group != confirmed && group.isCastleTransferActive()) {
                        problems.put(soldierId, "Duplicate membership includes active castle transfer");
                        break;
                    }
                }
            } else if (membershipsForSoldier.size() == 1) {
                CommandGroupData group = membershipsForSoldier.get(0);
                if (group.isCastleTransferActive()) {
                    continue;
                }
                if (record == null) {
                    problems.put(soldierId, "Group references soldier absent from persistent roster");
                    continue;
                }
                if (Objects.equals(resolveAlias(recordGroupId), group.getId())
                        && Objects.equals(record.getOwnerId(), group.getOwnerId())
                        && Objects.equals(record.getCastleId(), group.getCastleId())) {
                    continue;
                }
                if (live != null && Objects.equals(resolveAlias(liveGroupId), group.getId()) && matchesSoldier(group, record, live)) {
                    registry.updateMembership(soldierId, group.getOwnerId(), group.getCastleId(), group.getId());
                } else {
                    problems.put(soldierId, "Group/roster identity mismatch; preserved for review");
                }
            } else if (recordGroupId != null) {
                CommandGroupData target = get(recordGroupId);
                if (target != null && !target.isCastleTransferActive()
                        && live != null && Objects.equals(resolveAlias(liveGroupId), target.getId())
                        && matchesSoldier(target, record, live)) {
                    changed |= target.addSoldier(soldierId);
                } else {
                    problems.put(soldierId, "Roster group has no verified membership; kept unchanged");
                }
            }
        }
        if (changed) {
            setDirty();
        }
        // The quarantine is replaced wholesale by this pass's problems. Only new entries or
        // entries with a changed reason are logged, so a stable problem is not logged again on
        // every audit.
        if (!this.integrityQuarantine.equals(problems)) {
            for (Map.Entry<UUID, String> entry : problems.entrySet()) {
                if (!entry.getValue().equals(this.integrityQuarantine.get(entry.getKey()))) {
                    BrireRioCore.LOGGER.warn("NPC group integrity quarantined: soldier={} reason={}",
                            entry.getKey(), entry.getValue());
                }
            }
            this.integrityQuarantine.clear();
            this.integrityQuarantine.putAll(problems);
            setDirty();
        }
    }

    /**
     * Immutable snapshot, so callers cannot edit the quarantine.
     */
    public Map<UUID, String> getIntegrityQuarantine() {
        return Map.copyOf(this.integrityQuarantine);
    }

    /**
     * Owner and castle must agree across the group, the roster record and the live entity. Squad
     * ids are checked separately by the callers.
     */
    private static boolean matchesSoldier(CommandGroupData group, SoldierRegistryData roster, MedievalSoldierEntity live) {
        return group.getOwnerId().equals(roster.getOwnerId())
                && group.getOwnerId().equals(live.getNpcIdentity().getOwnerId())
                && Objects.equals(group.getCastleId(), roster.getCastleId())
                && Objects.equals(group.getCastleId(), live.getNpcIdentity().getCastleId());
    }

    /**
     * Clears membership, captaincy and any pending transfer for the soldier, and dirties only if
     * something was actually there. Aliases and the roster are not touched.
     */
    public void removeSoldierEverywhere(UUID soldierId) {
        if (soldierId == null) {
            return;
        }
        boolean changed = false;
        for (CommandGroupData group : this.groups.values()) {
            changed |= group.removeSoldier(soldierId);
            if (soldierId.equals(group.getCaptainId())) {
                group.setCaptainId(null);
                changed = true;
            }
        }
        changed |= this.pendingTransfers.remove(soldierId) != null;
        this.reportedUnresolvedTransfers.remove(soldierId);
        if (changed) {
            setDirty();
        }
    }

    /**
     * Display name given to newly created fixed groups. The CUSTOM entry is not used by creation
     * here, because createCustomGroup takes its name from the caller.
     */
    public static String defaultName(CommandGroupType type) {
        return switch (type) {
            case INFANTRY -> "Infanterie";
            case RANGED -> "Schützen";
            case KNIGHTS -> "Ritter";
            case MOUNTED -> "Berittene";
            case MACHINISTS -> "Maschinisten";
            case SCOUTS -> "Späher";
            case QUARTERMASTERS -> "Versorger";
            case CUSTOM -> "Gruppe";
        };
    }

    /**
     * Sort key putting the fixed roles first and CUSTOM last. A RANGED group named "a" sorts after
     * an INFANTRY group named "z", since 1 < 2 is compared before names.
     */
    private static int fixedOrder(CommandGroupType type) {
        return switch (type) {
            case INFANTRY -> 1;
            case RANGED -> 2;
            case KNIGHTS -> 3;
            case MOUNTED -> 4;
            case MACHINISTS -> 5;
            case SCOUTS -> 6;
            case QUARTERMASTERS -> 7;
            case CUSTOM -> 8;
        };
    }

    /**
     * Writes groups, aliases, pending transfers and quarantine as separate lists, in map order. A
     * transfer's Group and Captain keys are omitted when null, which fromNbt reads back as null.
     */
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag groupList = new ListTag();
        for (CommandGroupData group : this.groups.values()) {
            groupList.add(group.toNbt());
        }
        nbt.put("Groups", groupList);

        ListTag aliasList = new ListTag();
        for (Map.Entry<UUID, UUID> entry : this.aliases.entrySet()) {
            CompoundTag alias = new CompoundTag();
            alias.putUUID("From", entry.getKey());
            alias.putUUID("To", entry.getValue());
            aliasList.add(alias);
        }
        nbt.put("Aliases", aliasList);

        ListTag transferList = new ListTag();
        for (Map.Entry<UUID, PendingTransfer> entry : this.pendingTransfers.entrySet()) {
            CompoundTag transfer = new CompoundTag();
            transfer.putUUID("Soldier", entry.getKey());
            transfer.putUUID("Owner", entry.getValue().ownerId());
            if (entry.getValue().groupId() != null) {
                transfer.putUUID("Group", entry.getValue().groupId());
            }
            if (entry.getValue().captainId() != null) {
                transfer.putUUID("Captain", entry.getValue().captainId());
            }
            transferList.add(transfer);
        }
        nbt.put("PendingTransfers", transferList);

        ListTag quarantined = new ListTag();
        for (Map.Entry<UUID, String> entry : this.integrityQuarantine.entrySet()) {
            CompoundTag quarantineTag = new CompoundTag();
            quarantineTag.putUUID("Soldier", entry.getKey());
            quarantineTag.putString("Reason", entry.getValue());
            quarantined.add(quarantineTag);
        }
        nbt.put("IntegrityQuarantine", quarantined);
        return nbt;
    }

    /**
     * Rebuilds the four collections from the lists written by save. Alias, transfer and quarantine
     * entries missing a required UUID are dropped. The unsaved warning set starts empty, so
     * unresolved transfers warn again after loading.
     */
    private static CommandGroupManager fromNbt(CompoundTag nbt) {
        CommandGroupManager manager = new CommandGroupManager();
        ListTag groupList = nbt.getList("Groups", 10);
        for (int i = 0; i < groupList.size(); i++) {
            CommandGroupData group = CommandGroupData.fromNbt(groupList.getCompound(i));
            manager.groups.put(group.getId(), group);
        }
        ListTag aliasList = nbt.getList("Aliases", 10);
        for (int i = 0; i < aliasList.size(); i++) {
            CompoundTag alias = aliasList.getCompound(i);
            if (alias.hasUUID("From") && alias.hasUUID("To")) {
                manager.aliases.put(alias.getUUID("From"), alias.getUUID("To"));
            }
        }
        ListTag transferList = nbt.getList("PendingTransfers", 10);
        for (int i = 0; i < transferList.size(); i++) {
            CompoundTag transfer = transferList.getCompound(i);
            if (transfer.hasUUID("Soldier") && transfer.hasUUID("Owner")) {
                UUID group = transfer.hasUUID("Group") ? transfer.getUUID("Group") : null;
                UUID captain = transfer.hasUUID("Captain") ? transfer.getUUID("Captain") : null;
                manager.pendingTransfers.put(transfer.getUUID("Soldier"), new PendingTransfer(transfer.getUUID("Owner"), group, captain));
            }
        }
        ListTag quarantined = nbt.getList("IntegrityQuarantine", 10);
        for (int i = 0; i < quarantined.size(); i++) {
            CompoundTag tag = quarantined.getCompound(i);
            if (tag.hasUUID("Soldier")) {
                manager.integrityQuarantine.put(tag.getUUID("Soldier"), tag.getString("Reason"));
            }
        }
        return manager;
    }

}
