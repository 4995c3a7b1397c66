/*
 * Starts, advances and completes a marched relocation of a command group from its castle to
 * another castle in the same level. request validates the group, both garrisons and every loaded
 * member, marks the group as transferring, then starts each member's own transfer and rolls back
 * on any failure. The march coordinator calls tryBeginTravel once all members wait for departure;
 * it plans every arrival target before starting strategic travel. tryCommit runs once all members
 * wait for the commit, completes the group transfer and rewrites each soldier's castle membership.
 * All three do nothing unless every listed soldier is loaded in this level.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.transfer.CastleTransferController;
import com.brirerio.mod.npc.transfer.CastleTransferData;
import com.brirerio.mod.npc.transfer.CastleTransferState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Starts and commits a group castle relocation. */
public final class GroupCastleTransferService {

    private GroupCastleTransferService() {}

    /**
     * MEMBERS_NOT_LOADED and ALREADY_ACTIVE are the only specific refusals; every other failure,
     * including one after the group transfer began, is INVALID.
     */
    public enum StartResult {
        STARTED,
        INVALID,
        ALREADY_ACTIVE,
        MEMBERS_NOT_LOADED
    }

    public static StartResult request(ServerLevel world,
                                      CommandGroupData group,
                                      UUID actorId,
                                      UUID targetCastleId) {
        if (world == null || group == null || actorId == null || targetCastleId == null) {
            return StartResult.INVALID;
        }
        // The actor must own the group, the group must already belong to a castle, and the target
        // must differ from it.
        if (!actorId.equals(group.getOwnerId())
                || group.getCastleId() == null
                || group.getCastleId().equals(targetCastleId)) {
            return StartResult.INVALID;
        }
        if (group.isCastleTransferActive()) {
            return StartResult.ALREADY_ACTIVE;
        }

        GarrisonManager garrisons = GarrisonManager.get(world);
        GarrisonData source = garrisons.get(group.getCastleId());
        GarrisonData target = garrisons.get(targetCastleId);
        if (source == null || target == null || !sameWorld(world, source, target)) {
            return StartResult.INVALID;
        }
        // Both castles must share a kingdom id, and two null ids also match; castles with no
        // kingdom must additionally share an owner.
        if (!Objects.equals(source.getKingdomId(), target.getKingdomId())) return StartResult.INVALID;
        if (source.getKingdomId() == null && !source.getOwnerId().equals(target.getOwnerId())) {
            return StartResult.INVALID;
        }

        List<MedievalSoldierEntity> members = loadedMembers(world, group);
        if (members.size() != group.getSoldierIds().size()) return StartResult.MEMBERS_NOT_LOADED;
        for (MedievalSoldierEntity soldier : members) {
            // Each member must be alive, carry this group and source castle in its own identity,
            // and have no transfer of its own in progress.
            if (!soldier.isAlive() || !group.getId().equals(soldier.getNpcIdentity().getSquadId())
                    || !group.getCastleId().equals(soldier.getNpcIdentity().getCastleId())
                    || soldier.brireRio$getCastleTransferData().isActive()) {
                return StartResult.INVALID;
            }
        }

        CommandGroupManager groups = CommandGroupManager.get(world);
        // The group is marked first, stamped with the current game time; a refusal here leaves the
        // members untouched.
        if (!groups.beginGroupCastleTransfer(group.getId(), actorId, targetCastleId, world.getGameTime())) {
            return StartResult.INVALID;
        }

        // Only successfully started members go into this list, so the member that fails is not
        // passed to cancel.
        List<MedievalSoldierEntity> started = new ArrayList<>();
        // Start every member; if one fails, cancel the members already started
        // and the group transfer itself.
        for (MedievalSoldierEntity soldier : members) {
            if (!CastleTransferController.requestGroupMember(
                    world, soldier, targetCastleId, group.getId())) {
                for (MedievalSoldierEntity rollback : started) {
                    CastleTransferController.cancel(rollback);
                }
                groups.cancelGroupCastleTransfer(group.getId(), actorId);
                return StartResult.INVALID;
            }
            started.add(soldier);
        }
        return StartResult.STARTED;
    }

    /** Starts strategic travel once every member is waiting for the group departure. */
    public static boolean tryBeginTravel(ServerLevel world, @Nullable UUID groupId) {
        if (world == null || groupId == null) return false;
        CommandGroupManager groups = CommandGroupManager.get(world);
        CommandGroupData group = groups.get(groupId);
        if (group == null || !group.isCastleTransferActive()) return false;
        UUID sourceCastleId = group.getCastleId();
        UUID targetCastleId = group.getTransferTargetCastleId();
        if (sourceCastleId == null || targetCastleId == null) return false;

        GarrisonManager garrisons = GarrisonManager.get(world);
        GarrisonData source = garrisons.get(sourceCastleId);
        GarrisonData target = garrisons.get(targetCastleId);
        if (source == null || target == null) return false;

        List<MedievalSoldierEntity> members = loadedMembers(world, group);
        // The same full-load and per-member state checks as request, here requiring
        // WAITING_GROUP_DEPARTURE, the same group id and the same target.
        if (members.size() != group.getSoldierIds().size()) return false;
        for (MedievalSoldierEntity soldier : members) {
            CastleTransferData data = soldier.brireRio$getCastleTransferData();
            if (data.getState() != CastleTransferState.WAITING_GROUP_DEPARTURE
                    || !groupId.equals(data.getTransferGroupId())
                    || !targetCastleId.equals(data.getTargetCastleId())) {
                return false;
            }
        }

        long departure = world.getGameTime();
        // All members share one departure tick and one arrival tick, which is the departure plus
        // the controller's travel duration between the two garrisons.
        long arrival = departure + CastleTransferController.travelDurationTicks(source, target);
        // All arrival targets are planned before anyone starts travelling, so a null plan returns
        // false with every member still waiting and nothing started.
        List<BlockPos> arrivalTargets = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            BlockPos planned = CastleTransferController.planArrivalTarget(world, source, target, i, members.get(i));
            if (planned == null) return false;
            arrivalTargets.add(planned);
        }

        for (int i = 0; i < members.size(); i++) {
            MedievalSoldierEntity soldier = members.get(i);
            CastleTransferData data = soldier.brireRio$getCastleTransferData();
            data.setArrivalTarget(arrivalTargets.get(i));
            if (!CastleTransferController.beginStrategicTravel(
                    world, soldier, source, target, data, departure, arrival, i)) {
                // A failed start cancels every member, including ones not yet reached, and then
                // cancels the group transfer under the owner's id.
                for (MedievalSoldierEntity rollback : members) {
                    CastleTransferController.cancel(rollback);
                }
                groups.cancelGroupCastleTransfer(groupId, group.getOwnerId());
                return false;
            }
        }
        return true;
    }

    public static boolean tryCommit(ServerLevel world, @Nullable UUID groupId) {
        if (world == null || groupId == null) return false;
        CommandGroupManager groups = CommandGroupManager.get(world);
        CommandGroupData group = groups.get(groupId);
        if (group == null || !group.isCastleTransferActive()) return false;
        UUID sourceCastleId = group.getCastleId();
        UUID targetCastleId = group.getTransferTargetCastleId();
        if (sourceCastleId == null || targetCastleId == null) return false;

        GarrisonManager garrisons = GarrisonManager.get(world);
        GarrisonData target = garrisons.get(targetCastleId);
        if (target == null) return false;

        List<MedievalSoldierEntity> members = loadedMembers(world, group);
        if (members.size() != group.getSoldierIds().size()) return false;
        for (MedievalSoldierEntity soldier : members) {
            CastleTransferData data = soldier.brireRio$getCastleTransferData();
            if (data.getState() != CastleTransferState.WAITING_GROUP_COMMIT
                    || !groupId.equals(data.getTransferGroupId())
                    || !targetCastleId.equals(data.getTargetCastleId())) {
                return false;
            }
        }

        // The group transfer is completed before any member changes, so a refusal leaves every
        // soldier untouched and still waiting.
        if (!groups.completeGroupCastleTransfer(groupId, group.getOwnerId())) return false;
        SoldierRegistryManager registry = SoldierRegistryManager.get(world);
        for (MedievalSoldierEntity soldier : members) {
            UUID soldierId = soldier.getUUID();
            // Garrison registration moves from source to target before the identity and registry
            // are rewritten; the transfer data is cleared last.
            garrisons.reassignSoldier(soldierId, sourceCastleId, targetCastleId);
            soldier.getNpcIdentity().setCastleId(targetCastleId);
            soldier.getNpcIdentity().setSquadId(groupId);
            soldier.setHomePosition(target.getCenter());
            soldier.applyCastleDisplayName(target.getName());
            soldier.clearCommandDestination();
            soldier.setOrderType(NpcOrderType.IDLE);
            soldier.stopAdaptiveNavigation();
            soldier.markOrganizationDirty();
            registry.updateMembership(soldierId, group.getOwnerId(), targetCastleId, groupId);
            registry.update(soldier);
            soldier.brireRio$getCastleTransferData().clear();
        }
        return true;
    }

    private static List<MedievalSoldierEntity> loadedMembers(ServerLevel world, CommandGroupData group) {
        List<MedievalSoldierEntity> result = new ArrayList<>();
        for (UUID soldierId : group.getSoldierIds()) {
            Entity entity = world.getEntity(soldierId);
            if (entity instanceof MedievalSoldierEntity soldier) result.add(soldier);
        }
        return result;
    }

    private static boolean sameWorld(ServerLevel world, GarrisonData source, GarrisonData target) {
        // Castles whose center dimension is null count as being in this level; otherwise the
        // stored string must equal this level's dimension id, such as "minecraft:overworld".
        String dimension = world.dimension().location().toString();
        return (source.getCenterDimension() == null || source.getCenterDimension().equals(dimension))
                && (target.getCenterDimension() == null || target.getCenterDimension().equals(dimension));
    }
}
