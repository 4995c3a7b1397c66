/*
 * Drives the on-foot phases of a group castle transfer, one phase state per call to tick. tick
 * does nothing until every listed soldier is loaded, every member reports the given state and both
 * garrisons resolve. Gathering marches the column to the source rally point and hands out a shared
 * exit. Departing marches to that exit, sets every member to WAITING_GROUP_DEPARTURE and calls
 * GroupCastleTransferService.tryBeginTravel. Arriving marches to the target rally point, sets
 * WAITING_GROUP_COMMIT and calls tryCommit. Column slots are computed from the first member's
 * position and heading, so member order must stay stable between ticks.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcFormationLayout;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.transfer.CastleTransferController;
import com.brirerio.mod.npc.transfer.CastleTransferData;
import com.brirerio.mod.npc.transfer.CastleTransferState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves the members of a group castle transfer as a column through the
 * gathering, departing and arriving phases.
 *
 * The leader (captain first) heads for the phase target; followers are sent
 * to movement-formation slots behind the leader.
 */
public final class GroupCastleTransferMarchCoordinator {

    private GroupCastleTransferMarchCoordinator() {}

    /**
     * @return true when the group still requires transfer coordination.
     */
    public static boolean tick(ServerLevel world, @Nullable UUID groupId,
                               CastleTransferState state) {
        // Invalid input reports that no coordination is needed.
        if (world == null || groupId == null || state == null) {
            return false;
        }

        CommandGroupData group = CommandGroupManager.get(world).get(groupId);

        if (group == null || !group.isCastleTransferActive()) {
            return false;
        }

        // The travelling leg is not moved by this coordinator, so false is returned for it.
        if (state == CastleTransferState.TRAVELLING) {
            return false;
        }

        List<MedievalSoldierEntity> members = orderedLoadedMembers(world, group);

        // An unloaded or non-soldier member keeps the group waiting with nobody moved, because
        // slot offsets depend on the full member count.
        if (members.size() != group.getSoldierIds().size()) {
            return true;
        }

        // Members still in another state have not caught up, so the whole group waits instead of
        // marching a partial column.
        if (members.stream().anyMatch(s ->
                s.brireRio$getCastleTransferData().getState() != state)) {
            return true;
        }

        GarrisonManager garrisons = GarrisonManager.get(world);
        GarrisonData source = group.getCastleId() == null
                ? null
                : garrisons.get(group.getCastleId());
        GarrisonData target = group.getTransferTargetCastleId() == null
                ? null
                : garrisons.get(group.getTransferTargetCastleId());

        // A missing garrison neither moves nor cancels anyone; the transfer simply stays pending.
        if (source == null || target == null) {
            return true;
        }

        switch (state) {
            case GATHERING:
                return tickGathering(world, group, members, source);

            case DEPARTING:
                return tickDeparting(world, group, members, source, target);

            case ARRIVING:
                return tickArriving(world, group, members, target);

            // Any other state, including the waiting states set below, returns false.
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------
    // Phase coordinators
    // ------------------------------------------------------------------

    private static boolean tickGathering(ServerLevel world,
                                         CommandGroupData group,
                                         List<MedievalSoldierEntity> members,
                                         GarrisonData source) {
        // The rally point is preferred, with the castle center as fallback; if both are null the
        // group waits.
        BlockPos gather = source.getRallyPoint() != null
                ? source.getRallyPoint()
                : source.getCenter();

        if (gather == null) {
            return true;
        }

        moveColumn(world, members, Vec3.atBottomCenterOf(gather), false);

        // Gathering uses a 3-block tolerance, tighter than the 4.5 and 4.0 used for departing and
        // arriving.
        if (!allNearMarchSlots(members, Vec3.atBottomCenterOf(gather), 3.0)) {
            return true;
        }

        BlockPos exit = CastleTransferController.planDepartureTarget(
                world, source, gather);

        // With no exit, members are stopped and parked in WAITING_FOR_EXIT, but true is still
        // returned so the caller keeps coordinating.
        if (exit == null) {
            for (MedievalSoldierEntity soldier : members) {
                soldier.stopAdaptiveNavigation();
                soldier.setOrderType(NpcOrderType.IDLE);
                soldier.brireRio$getCastleTransferData()
                        .setState(CastleTransferState.WAITING_FOR_EXIT);
            }

            return true;
        }

        // Every member gets the same exit, which is why tickDeparting can read it from the leader
        // alone; the column is re-aimed at the exit in the same tick.
        for (MedievalSoldierEntity soldier : members) {
            CastleTransferData transfer =
                    soldier.brireRio$getCastleTransferData();

            transfer.setDepartureTarget(exit);
            transfer.setState(CastleTransferState.DEPARTING);
        }

        moveColumn(world, members, Vec3.atBottomCenterOf(exit), false);

        return true;
    }

    private static boolean tickDeparting(ServerLevel world,
                                         CommandGroupData group,
                                         List<MedievalSoldierEntity> members,
                                         GarrisonData source,
                                         GarrisonData target) {
        BlockPos exit = members.get(0)
                .brireRio$getCastleTransferData()
                .getDepartureTarget();

        if (exit == null) {
            return true;
        }

        Vec3 destination = Vec3.atBottomCenterOf(exit);

        moveColumn(world, members, destination, true);

        // Stragglers are held back here, so the leader can pause until the column closes up.
        if (!allNearMarchSlots(members, destination, 4.5)) {
            return true;
        }

        // Every member must be in WAITING_GROUP_DEPARTURE before tryBeginTravel, which checks that
        // state for each of them; reversing this order would make that call fail.
        for (MedievalSoldierEntity soldier : members) {
            soldier.stopAdaptiveNavigation();
            soldier.clearCommandDestination();
            soldier.setOrderType(NpcOrderType.IDLE);
            soldier.brireRio$getCastleTransferData()
                    .setState(CastleTransferState.WAITING_GROUP_DEPARTURE);
        }

        GroupCastleTransferService.tryBeginTravel(world, group.getId());

        return true;
    }

    private static boolean tickArriving(ServerLevel world,
                                        CommandGroupData group,
                                        List<MedievalSoldierEntity> members,
                                        GarrisonData target) {
        BlockPos rally = target.getRallyPoint() != null
                ? target.getRallyPoint()
                : target.getCenter();

        if (rally == null) {
            return true;
        }

        Vec3 destination = Vec3.atBottomCenterOf(rally);

        moveColumn(world, members, destination, true);

        if (!allNearMarchSlots(members, destination, 4.0)) {
            return true;
        }

        // The same order applies to the commit: tryCommit requires every member in
        // WAITING_GROUP_COMMIT.
        for (MedievalSoldierEntity soldier : members) {
            soldier.stopAdaptiveNavigation();
            soldier.clearCommandDestination();
            soldier.setOrderType(NpcOrderType.IDLE);
            soldier.brireRio$getCastleTransferData()
                    .setState(CastleTransferState.WAITING_GROUP_COMMIT);
        }

        GroupCastleTransferService.tryCommit(world, group.getId());

        return true;
    }

    // ------------------------------------------------------------------
    // Column movement
    // ------------------------------------------------------------------

    private static void moveColumn(ServerLevel world,
                                   List<MedievalSoldierEntity> members,
                                   Vec3 phaseTarget,
                                   boolean holdLeaderForStragglers) {
        if (members.isEmpty()) {
            return;
        }

        // The first member leads; orderedLoadedMembers puts the captain first when the captain is
        // loaded.
        MedievalSoldierEntity leader = members.get(0);
        Vec3 leaderPos = leader.position();

        double dx = phaseTarget.x - leaderPos.x;
        double dz = phaseTarget.z - leaderPos.z;
        double len = Math.sqrt((dx * dx) + (dz * dz));

        // Forward is the horizontal unit vector from the leader to the target. Within 0.05 blocks
        // it falls back to yaw as (-sin, cos); yaw 0 gives (0, 1), and the perpendicular computed
        // below is then (1, 0).
        double forwardX = len > 0.05
                ? dx / len
                : -Math.sin(Math.toRadians(leader.getYRot()));

        double forwardZ = len > 0.05
                ? dz / len
                : Math.cos(Math.toRadians(leader.getYRot()));

        double rightX = forwardZ;
        double rightZ = -forwardX;

        // With holding on, any follower more than 10 blocks away (squared distance over 100) makes
        // the leader target its own current block, so it stops until that follower closes in.
        boolean straggler = holdLeaderForStragglers
                && members.stream().skip(1)
                .anyMatch(s -> s.distanceToSqr(leader) > 10.0 * 10.0);

        BlockPos leaderTarget = BlockPos.containing(
                straggler ? leaderPos : phaseTarget);

        setDestinationIfChanged(leader, leaderTarget);

        double spacing = 2.0;

        // Follower slots are placed relative to the leader's current position, not the phase
        // target, so they trail the leader as it walks. For example, leader (0,64,0), forward
        // (1,0), back 2 and lateral 0 give the slot (-2,64,0).
        for (int i = 1; i < members.size(); i++) {
            MedievalSoldierEntity soldier = members.get(i);
            NpcFormationLayout.Offset off = NpcFormationLayout.offset(
                    NpcFormation.MOVEMENT,
                    i,
                    members.size(),
                    spacing
            );
            Vec3 slot = new Vec3(
                    leaderPos.x - forwardX * off.back() + rightX * off.lateral(),
                    leaderPos.y,
                    leaderPos.z - forwardZ * off.back() + rightZ * off.lateral()
            );

            setDestinationIfChanged(soldier, BlockPos.containing(slot));
        }
    }

    /**
     * The check places the slots around the anchor rather than the leader, with forward taken from
     * the leader toward the anchor, so it passes only when the whole formation has formed up at
     * the destination.
     */
    private static boolean allNearMarchSlots(List<MedievalSoldierEntity> members,
                                             Vec3 anchor,
                                             double tolerance) {
        if (members.isEmpty()) {
            return true;
        }

        MedievalSoldierEntity leader = members.get(0);
        Vec3 leaderPos = leader.position();

        double dx = anchor.x - leaderPos.x;
        double dz = anchor.z - leaderPos.z;
        double len = Math.sqrt((dx * dx) + (dz * dz));

        double forwardX = len > 0.05
                ? dx / len
                : -Math.sin(Math.toRadians(leader.getYRot()));

        double forwardZ = len > 0.05
                ? dz / len
                : Math.cos(Math.toRadians(leader.getYRot()));

        double rightX = forwardZ;
        double rightZ = -forwardX;
        double toleranceSq = tolerance * tolerance;

        // The leader is checked first against the squared tolerance, for example 3.0 gives 9.
        if (leader.position().distanceToSqr(anchor) > toleranceSq) {
            return false;
        }

        for (int i = 1; i < members.size(); i++) {
            // The 2.0 spacing is the same as in moveColumn, so these expected slots match where
            // followers are sent once the leader stands on the anchor.
            NpcFormationLayout.Offset off = NpcFormationLayout.offset(
                    NpcFormation.MOVEMENT,
                    i,
                    members.size(),
                    2.0
            );
            Vec3 expected = new Vec3(
                    anchor.x - forwardX * off.back() + rightX * off.lateral(),
                    anchor.y,
                    anchor.z - forwardZ * off.back() + rightZ * off.lateral()
            );

            if (members.get(i).position().distanceToSqr(expected) > toleranceSq) {
                return false;
            }
        }

        return true;
    }

    private static void setDestinationIfChanged(MedievalSoldierEntity soldier,
                                                BlockPos target) {
        BlockPos current = soldier.getCommandDestination();

        // A new destination is issued only when the target moves more than 1.5 blocks (distSqr
        // over 2.25). A one-block shift (distSqr 1) keeps the old destination; a two-block shift
        // (distSqr 4) replaces it.
        if (current == null || current.distSqr(target) > 1.5 * 1.5) {
            soldier.setCommandDestination(target);
        }
    }

    /**
     * Unloaded ids and non-soldier entities are dropped. Sorting puts the captain first and then
     * orders by UUID string, keeping leader and slot indices stable between ticks; if the captain
     * is absent, the lowest UUID string leads.
     */
    private static List<MedievalSoldierEntity> orderedLoadedMembers(
            ServerLevel world,
            CommandGroupData group) {
        List<MedievalSoldierEntity> result = new ArrayList<>();

        for (UUID id : group.getSoldierIds()) {
            Entity entity = world.getEntity(id);

            if (entity instanceof MedievalSoldierEntity soldier) {
                result.add(soldier);
            }
        }

        UUID captainId = group.getCaptainId();
        result.sort(Comparator
                .comparing((MedievalSoldierEntity s) ->
                        captainId != null && captainId.equals(s.getUUID()) ? 0 : 1)
                .thenComparing(s -> s.getUUID().toString()));

        return result;
    }
}
