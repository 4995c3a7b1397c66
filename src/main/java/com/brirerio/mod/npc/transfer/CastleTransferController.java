/*
 * Moves one garrison soldier from its castle to another castle of the same kingdom or owner, as a
 * state machine whose state lives in the soldier's CastleTransferData. `request` or
 * `requestGroupMember` validates the move and starts it, and each call to `tick` advances one
 * step. The soldier gathers at the source rally point, walks to an exit outside the walls, and is
 * then teleported next to the target castle. It waits there, hidden and frozen with its horse,
 * until the arrival game time, then walks to the target rally point and is reassigned. Group
 * transfers hand departure and the final commit to GroupCastleTransferService.
 */
package com.brirerio.mod.npc.transfer;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GroupCastleTransferMarchCoordinator;
import com.brirerio.mod.npc.organization.GroupCastleTransferService;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Static entry points only; every piece of per-soldier state is read from and written to the
 * soldier's CastleTransferData, so no instance is ever created.
 */
public final class CastleTransferController {
    private CastleTransferController() {
    }

    /**
     * Starts a solo transfer; with no group id the soldier is removed from its command groups when
     * it starts gathering.
     */
    public static boolean request(ServerLevel world, MedievalSoldierEntity soldier, UUID targetCastleId) {
        return requestInternal(world, soldier, targetCastleId, null);
    }

    public static boolean requestGroupMember(ServerLevel world, MedievalSoldierEntity soldier,
                                             UUID targetCastleId, UUID groupId) {
        // A group id is accepted only if it matches the soldier's current squad, because that
        // squad membership is kept for the whole transfer.
        if (groupId == null || !groupId.equals(soldier.getNpcIdentity().getSquadId())) {
            return false;
        }
        return requestInternal(world, soldier, targetCastleId, groupId);
    }

    private static boolean requestInternal(ServerLevel world, MedievalSoldierEntity soldier,
                                           UUID targetCastleId, @Nullable UUID transferGroupId) {
        // A dead soldier or any missing argument is refused before anything is changed.
        if (world == null || soldier == null || targetCastleId == null || !soldier.isAlive()) {
            return false;
        }
        CastleTransferData transfer = soldier.brireRio$getCastleTransferData();
        // Only one transfer per soldier at a time; an active one must be cancelled before a new
        // request succeeds.
        if (transfer.isActive()) {
            return false;
        }
        UUID sourceCastleId = soldier.getNpcIdentity().getCastleId();
        // A soldier with no home castle, or a request to move to the castle it already belongs to,
        // is rejected.
        if (sourceCastleId == null || sourceCastleId.equals(targetCastleId)) {
            return false;
        }

        GarrisonManager garrisons = GarrisonManager.get(world);
        GarrisonData source = garrisons.get(sourceCastleId);
        GarrisonData target = garrisons.get(targetCastleId);
        // Both garrisons must exist, pass the kingdom or owner check and lie in this dimension, or
        // have no recorded dimension.
        if (!isValidTargetForSoldier(soldier, source, target) || !sameWorld(world, source, target)) {
            return false;
        }
        // A soldier with a living target starts in BLOCKED_IN_COMBAT; the departure cleanup is
        // then deferred until tickBlockedInCombat sees the fight end.
        CastleTransferState state = hasActiveCombat(soldier)
                ? CastleTransferState.BLOCKED_IN_COMBAT
                : CastleTransferState.GATHERING;
        transfer.begin(sourceCastleId, targetCastleId, world.getGameTime(), state, transferGroupId);
        if (state == CastleTransferState.GATHERING) {
            prepareForDeparture(world, soldier, transferGroupId != null);
        }
        return true;
    }

    /**
     * Unparking happens only for TRAVELLING, the one state in which the soldier is hidden and
     * frozen. A MOVE_TO_POSITION order is reset to IDLE, and other orders are left as they are.
     */
    public static void cancel(MedievalSoldierEntity soldier) {
        if (soldier == null) {
            return;
        }
        CastleTransferData transfer = soldier.brireRio$getCastleTransferData();
        if (transfer.getState() == CastleTransferState.TRAVELLING) {
            restoreAfterStrategicTravel(soldier);
        }
        transfer.clear();
        soldier.stopAdaptiveNavigation();
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION) {
            soldier.setOrderType(NpcOrderType.IDLE);
        }
    }

    /**
     * Checks the source and target again on every call, lets the group march coordinator take the
     * step if it wants to, then runs one handler for the current state.
     */
    public static void tick(ServerLevel world, MedievalSoldierEntity soldier) {
        CastleTransferData transfer = soldier.brireRio$getCastleTransferData();
        if (!transfer.isActive()) {
            return;
        }
        GarrisonManager garrisons = GarrisonManager.get(world);
        // A missing castle id yields a null garrison, which fails the validity check below.
        GarrisonData source = transfer.getSourceCastleId() == null
                ? null
                : garrisons.get(transfer.getSourceCastleId());
        GarrisonData target = transfer.getTargetCastleId() == null
                ? null
                : garrisons.get(transfer.getTargetCastleId());
        // If either castle has vanished, changed kingdom or owner, or moved dimension
        // mid-transfer, the soldier stops in NEEDS_DESTINATION rather than having its data
        // cleared.
        if (!isValidTargetForSoldier(soldier, source, target) || !sameWorld(world, source, target)) {
            // The soldier must be unparked first, or it would stay invisible, invulnerable and
            // without AI.
            if (transfer.getState() == CastleTransferState.TRAVELLING) {
                restoreAfterStrategicTravel(soldier);
            }
            transfer.setState(CastleTransferState.NEEDS_DESTINATION);
            soldier.stopAdaptiveNavigation();
            if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION) {
                soldier.setOrderType(NpcOrderType.IDLE);
            }
            return;
        }

        // When the coordinator returns true it has handled this tick, and the per-state step is
        // skipped.
        if (transfer.getTransferGroupId() != null
                && GroupCastleTransferMarchCoordinator.tick(world, transfer.getTransferGroupId(), transfer.getState())) {
            return;
        }

        switch (transfer.getState()) {
            case BLOCKED_IN_COMBAT -> tickBlockedInCombat(world, soldier, transfer);
            case GATHERING -> tickGathering(world, soldier, source, transfer);
            case WAITING_FOR_EXIT -> tickWaitingForExit(world, soldier, source, transfer);
            case DEPARTING -> tickDeparting(world, soldier, source, target, transfer);
            // The group states only retry the group service each tick; that service decides when
            // the whole group moves on.
            case WAITING_GROUP_DEPARTURE -> GroupCastleTransferService.tryBeginTravel(world, transfer.getTransferGroupId());
            case TRAVELLING -> tickTravelling(world, soldier, source, target, transfer);
            case ARRIVING -> tickArriving(world, soldier, source, target, transfer);
            case WAITING_GROUP_COMMIT -> GroupCastleTransferService.tryCommit(world, transfer.getTransferGroupId());
            // No branch in this class moves a soldier out of NEEDS_DESTINATION; cancel clears it.
            case NEEDS_DESTINATION -> soldier.stopAdaptiveNavigation();
            default -> {
            }
        }
    }

    /**
     * Polls until the soldier has no living target, then does the cleanup that request skipped and
     * begins gathering.
     */
    private static void tickBlockedInCombat(ServerLevel world, MedievalSoldierEntity soldier, CastleTransferData transfer) {
        if (hasActiveCombat(soldier)) {
            return;
        }
        prepareForDeparture(world, soldier, transfer.getTransferGroupId() != null);
        transfer.setState(CastleTransferState.GATHERING);
    }

    /**
     * Walks to the source rally point, or the centre if there is none, until within 5 blocks (25
     * is 5 squared). It then looks for an exit 20 to 28 blocks out from the castle centre.
     */
    private static void tickGathering(ServerLevel world, MedievalSoldierEntity soldier,
                                      GarrisonData source, CastleTransferData transfer) {
        BlockPos gather = source.getRallyPoint() != null ? source.getRallyPoint() : source.getCenter();
        // With no gather point at all, gathering is skipped and the exit search is retried later.
        if (gather == null) {
            transfer.setState(CastleTransferState.WAITING_FOR_EXIT);
            return;
        }
        if (soldier.position().distanceToSqr(Vec3.atCenterOf(gather)) > 25.0D) {
            // The destination is set only when it differs, so the same order is not sent again on
            // every tick.
            if (!gather.equals(soldier.getCommandDestination())) {
                soldier.setCommandDestination(gather);
            }
            return;
        }
        // The search starts from the soldier's block, so the first direction tried is the side of
        // the castle the soldier stands on.
        BlockPos exit = findExteriorTarget(world, source, soldier.blockPosition(), 20, 28);
        if (exit == null) {
            soldier.stopAdaptiveNavigation();
            soldier.setOrderType(NpcOrderType.IDLE);
            transfer.setState(CastleTransferState.WAITING_FOR_EXIT);
            return;
        }
        transfer.setDepartureTarget(exit);
        transfer.setState(CastleTransferState.DEPARTING);
        soldier.setCommandDestination(exit);
    }

    /**
     * Counts calls and does nothing until 40 have passed; nothing here resets the count, so from
     * then on the exit search runs on every call until it finds a spot.
     */
    private static void tickWaitingForExit(ServerLevel world, MedievalSoldierEntity soldier,
                                           GarrisonData source, CastleTransferData transfer) {
        transfer.incrementBlockedTicks();
        if (transfer.getBlockedTicks() < 40) {
            return;
        }
        BlockPos exit = findExteriorTarget(world, source, soldier.blockPosition(), 20, 28);
        if (exit == null) {
            return;
        }
        transfer.setDepartureTarget(exit);
        transfer.setState(CastleTransferState.DEPARTING);
        soldier.setCommandDestination(exit);
    }

    /**
     * Once the soldier is within 3 blocks of the exit (9 is 3 squared), a solo soldier starts
     * strategic travel at once, and a group member waits for the group to leave together.
     */
    private static void tickDeparting(ServerLevel world, MedievalSoldierEntity soldier,
                                      GarrisonData source, GarrisonData target, CastleTransferData transfer) {
        BlockPos exit = transfer.getDepartureTarget();
        // A missing exit sends the soldier back to retry the exit search.
        if (exit == null) {
            transfer.setState(CastleTransferState.WAITING_FOR_EXIT);
            return;
        }
        if (!exit.equals(soldier.getCommandDestination())) {
            soldier.setCommandDestination(exit);
        }
        double reachedSq = 9.0D;
        if (soldier.position().distanceToSqr(Vec3.atCenterOf(exit)) <= reachedSq) {
            soldier.stopAdaptiveNavigation();
            soldier.setOrderType(NpcOrderType.IDLE);
            if (transfer.getTransferGroupId() != null) {
                transfer.setState(CastleTransferState.WAITING_GROUP_DEPARTURE);
                GroupCastleTransferService.tryBeginTravel(world, transfer.getTransferGroupId());
            } else if (!beginStrategicTravel(world, soldier, source, target, transfer)) {
                transfer.setState(CastleTransferState.NEEDS_DESTINATION);
            }
        }
    }

    private static void tickTravelling(ServerLevel world, MedievalSoldierEntity soldier,
                                       GarrisonData source, GarrisonData target, CastleTransferData transfer) {
        // Handles a soldier that was mounted only after travel began. The arrival spot must fit
        // the horse; if it does, the horse's flags are saved and the pair is teleported again so
        // that the horse is parked too.
        if (transfer.getTravellingHorseId() == null
                && soldier.getVehicle() instanceof AbstractHorse horse
                && transfer.getArrivalTarget() != null) {
            if (!isMountedArrivalSpace(world, transfer.getArrivalTarget(), soldier)) {
                restoreAfterStrategicTravel(soldier);
                transfer.setState(CastleTransferState.NEEDS_DESTINATION);
                return;
            }
            rememberHorse(transfer, horse);
            relocateTravelUnit(soldier, transfer.getArrivalTarget());
        }
        // Parking is applied again on every tick, so velocity or flags changed by anything else
        // are undone for as long as travel lasts.
        parkForStrategicTravel(soldier);
        // Until the arrival game time the soldier just stays parked at the arrival point.
        if (world.getGameTime() < transfer.getArrivalGameTime()) {
            return;
        }
        BlockPos arrival = transfer.getArrivalTarget();
        if (arrival == null) {
            restoreAfterStrategicTravel(soldier);
            transfer.setState(CastleTransferState.NEEDS_DESTINATION);
            return;
        }
        if (soldier.getVehicle() instanceof AbstractHorse
                && !isMountedArrivalSpace(world, arrival, soldier)) {
            // A mounted soldier whose arrival spot is now blocked plans a new spot only once every
            // 40 game ticks, staying parked in between.
            if (world.getGameTime() % 40L != 0L) {
                return;
            }
            arrival = planArrivalTarget(world, source, target, 0, soldier);
            if (arrival == null) {
                return;
            }
            transfer.setArrivalTarget(arrival);
        }
        // The unit is moved before being unparked, so it becomes visible and gets gravity back
        // already standing at the arrival point.
        relocateTravelUnit(soldier, arrival);
        restoreAfterStrategicTravel(soldier);
        transfer.setState(CastleTransferState.ARRIVING);
        // After arrival the soldier walks on foot or on its horse to the target rally point, or to
        // the centre if there is no rally point.
        BlockPos destination = target.getRallyPoint() != null ? target.getRallyPoint() : target.getCenter();
        if (destination != null) {
            soldier.setCommandDestination(destination);
        }
    }

    /**
     * Within 4 blocks of the target rally point or centre (16 is 4 squared), a group member waits
     * for the group commit, and a solo soldier is reassigned straight away.
     */
    private static void tickArriving(ServerLevel world, MedievalSoldierEntity soldier,
                                     GarrisonData source, GarrisonData target, CastleTransferData transfer) {
        BlockPos destination = target.getRallyPoint() != null ? target.getRallyPoint() : target.getCenter();
        if (destination == null) {
            transfer.setState(CastleTransferState.NEEDS_DESTINATION);
            soldier.stopAdaptiveNavigation();
            return;
        }
        if (!destination.equals(soldier.getCommandDestination())) {
            soldier.setCommandDestination(destination);
        }
        double reachedSq = 16.0D;
        if (soldier.position().distanceToSqr(Vec3.atCenterOf(destination)) > reachedSq) {
            return;
        }

        if (transfer.getTransferGroupId() != null) {
            soldier.stopAdaptiveNavigation();
            soldier.clearCommandDestination();
            soldier.setOrderType(NpcOrderType.IDLE);
            transfer.setState(CastleTransferState.WAITING_GROUP_COMMIT);
            GroupCastleTransferService.tryCommit(world, transfer.getTransferGroupId());
            return;
        }

        UUID sourceCastleId = transfer.getSourceCastleId();
        UUID targetCastleId = transfer.getTargetCastleId();
        // Java parses this as (target id present and reassignSoldier succeeds) or the target
        // garrison exists. So the identity, home, name and registry entry switch whenever the
        // target garrison is found.
        if (targetCastleId != null && GarrisonManager.get(world).reassignSoldier(
                soldier.getUUID(), sourceCastleId, targetCastleId)
                || GarrisonManager.get(world).get(targetCastleId) != null) {
            soldier.getNpcIdentity().setCastleId(targetCastleId);
            soldier.setHomePosition(target.getCenter());
            soldier.applyCastleDisplayName(target.getName());
            soldier.clearCommandDestination();
            soldier.setOrderType(NpcOrderType.IDLE);
            soldier.markOrganizationDirty();
            SoldierRegistryManager.get(world).update(soldier);
            transfer.setState(CastleTransferState.COMPLETE);
            transfer.clear();
        } else {
            transfer.setState(CastleTransferState.NEEDS_DESTINATION);
        }
    }

    /**
     * Used with departure and arrival times and a slot chosen by the caller. It reuses an arrival
     * spot already stored in the transfer, or plans one for the slot, and checks that it fits the
     * mount. It then clears orders, records the times, saves the horse, teleports the unit and
     * parks it. The teleport happens at departure; the travel time is spent parked at the
     * destination.
     */
    public static boolean beginStrategicTravel(ServerLevel world, MedievalSoldierEntity soldier,
                                               GarrisonData source, GarrisonData target,
                                               CastleTransferData transfer,
                                               long departureGameTime, long arrivalGameTime, int arrivalSlot) {
        if (world == null || soldier == null || source == null || target == null || transfer == null) {
            return false;
        }
        BlockPos arrival = transfer.getArrivalTarget();
        if (arrival == null) {
            arrival = planArrivalTarget(world, source, target, arrivalSlot, soldier);
        }
        if (arrival == null || !isMountedArrivalSpace(world, arrival, soldier)) {
            return false;
        }
        soldier.stopAdaptiveNavigation();
        soldier.clearCommandDestination();
        soldier.setOrderType(NpcOrderType.IDLE);
        soldier.forgetCurrentTarget();
        transfer.setArrivalTarget(arrival);
        transfer.markTravelling(departureGameTime, arrivalGameTime);
        // The horse must be saved before parking, because parkForStrategicTravel freezes only the
        // horse whose UUID was saved, and its original flags have to be read before they are
        // overwritten.
        if (soldier.getVehicle() instanceof AbstractHorse horse) {
            rememberHorse(transfer, horse);
        }
        relocateTravelUnit(soldier, arrival);
        parkForStrategicTravel(soldier);
        return true;
    }

    /**
     * Solo form: it leaves now, arrives after a time based on distance, and uses slot 0, the base
     * point.
     */
    private static boolean beginStrategicTravel(ServerLevel world, MedievalSoldierEntity soldier,
                                                GarrisonData source, GarrisonData target, CastleTransferData transfer) {
        long departureGameTime = world.getGameTime();
        long arrivalGameTime = departureGameTime + travelDurationTicks(source, target);
        return beginStrategicTravel(world, soldier, source, target, transfer,
                departureGameTime, arrivalGameTime, 0);
    }

    /**
     * Finds an exit point outside the source castle by the same ring search that solo soldiers
     * use.
     */
    @Nullable
    public static BlockPos planDepartureTarget(ServerLevel world, GarrisonData source, BlockPos preferredFrom) {
        return findExteriorTarget(world, source, preferredFrom, 20, 28);
    }

    @Nullable
    public static BlockPos planArrivalTarget(ServerLevel world, GarrisonData source, GarrisonData target, int slot) {
        return planArrivalTarget(world, source, target, slot, null);
    }

    /**
     * Picks a base point 20 to 28 blocks from the target castle, on the side facing the source
     * castle's centre, and returns it for slot 0 or below. A positive slot walks the offset list
     * (eight per radius, radius 1 to 6): slot 3 skips offsets one and two and tries {0, 1} first.
     * An unusable candidate resets the counter to 1, so the very next offset is tried. If all 48
     * fail, the base point is returned.
     */
    @Nullable
    public static BlockPos planArrivalTarget(ServerLevel world, GarrisonData source, GarrisonData target, int slot, @Nullable MedievalSoldierEntity soldier) {
        Predicate<BlockPos> safe = pos -> isMountedArrivalSpace(world, pos, soldier);
        BlockPos preferredFrom = source.getCenter() != null ? source.getCenter() : target.getCenter();
        if (preferredFrom == null) {
            return null;
        }
        BlockPos base = findExteriorTarget(world, target, preferredFrom, 20, 28, safe);
        if (base == null || slot <= 0) {
            return base;
        }
        // Spread group members around the base point: skip ahead to the slot-th offset, then take the next usable one.
        int desired = Math.max(1, slot);
        for (int radius = 1; radius <= 6; radius++) {
            int[][] offsets = new int[][]{
                    {radius, 0}, {-radius, 0}, {0, radius}, {0, -radius},
                    {radius, radius}, {radius, -radius}, {-radius, radius}, {-radius, -radius}
            };
            for (int[] offset : offsets) {
                if (--desired > 0) {
                    continue;
                }
                BlockPos candidate = base.offset(offset[0], 0, offset[1]);
                // The candidate is snapped to the top of the column, and the block under it is
                // also tried, as in findExteriorTarget.
                candidate = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
                if (isStandingSpace(world, candidate) && safe.test(candidate)) {
                    return candidate.immutable();
                }
                if (isStandingSpace(world, candidate.below()) && safe.test(candidate.below())) {
                    return candidate.below().immutable();
                }
                desired = 1;
            }
        }
        return base;
    }

    /**
     * Uses the horizontal distance between the two centres, with Y ignored; for example, 300 east
     * and 400 south gives 500 blocks for CastleTransferPolicy. If either centre is unknown it
     * returns a fixed 200 ticks.
     */
    public static long travelDurationTicks(GarrisonData source, GarrisonData target) {
        BlockPos sourceCenter = source == null ? null : source.getCenter();
        BlockPos targetCenter = target == null ? null : target.getCenter();
        if (sourceCenter == null || targetCenter == null) {
            return 200L;
        }
        double dx = targetCenter.getX() - sourceCenter.getX();
        double dz = targetCenter.getZ() - sourceCenter.getZ();
        return CastleTransferPolicy.travelTicks(Math.sqrt(dx * dx + dz * dz));
    }

    /**
     * Hides and freezes the soldier. Its horse is frozen only when its UUID matches the saved
     * horse, so a mount whose flags were never saved is not changed.
     */
    private static void parkForStrategicTravel(MedievalSoldierEntity soldier) {
        soldier.stopAdaptiveNavigation();
        soldier.clearCommandDestination();
        soldier.setDeltaMovement(Vec3.ZERO);
        soldier.setInvisible(true);
        soldier.setInvulnerable(true);
        soldier.setNoGravity(true);
        soldier.setNoAi(true);
        CastleTransferData transfer = soldier.brireRio$getCastleTransferData();
        if (soldier.getVehicle() instanceof AbstractHorse horse
                && horse.getUUID().equals(transfer.getTravellingHorseId())) {
            horse.getNavigation().stop();
            horse.setDeltaMovement(Vec3.ZERO);
            horse.setInvisible(true);
            horse.setInvulnerable(true);
            horse.setNoGravity(true);
            horse.setNoAi(true);
        }
    }

    // Bit flags: 1 = invisible, 2 = invulnerable, 4 = no gravity, 8 = no AI.
    private static void rememberHorse(CastleTransferData transfer, AbstractHorse horse) {
        // Packs the horse's current state so that restoring gives back its own earlier values; a
        // horse that was already invulnerable and had no AI stores 2 | 8 = 10.
        int flags = (horse.isInvisible() ? 1 : 0)
                | (horse.isInvulnerable() ? 2 : 0)
                | (horse.isNoGravity() ? 4 : 0)
                | (horse.isNoAi() ? 8 : 0);
        transfer.rememberTravellingHorse(horse.getUUID(), flags);
    }

    /**
     * Places the unit on the centre of the arrival block with its facing kept. When mounted, the
     * horse is moved and the rider placed on it again so that the pair stays together.
     */
    private static void relocateTravelUnit(MedievalSoldierEntity soldier, BlockPos arrival) {
        double x = arrival.getX() + 0.5D;
        double y = arrival.getY();
        double z = arrival.getZ() + 0.5D;
        if (soldier.getVehicle() instanceof AbstractHorse horse) {
            horse.getNavigation().stop();
            horse.setDeltaMovement(Vec3.ZERO);
            horse.moveTo(x, y, z, horse.getYRot(), horse.getXRot());
            horse.positionRider(soldier);
        } else {
            soldier.moveTo(x, y, z, soldier.getYRot(), soldier.getXRot());
        }
    }

    /**
     * The soldier's four flags are always set to false, since only the horse's earlier values are
     * saved. The horse is looked up by UUID in the soldier's current level; if it is not found
     * there, its saved bits are discarded along with the id.
     */
    private static void restoreAfterStrategicTravel(MedievalSoldierEntity soldier) {
        soldier.setInvisible(false);
        soldier.setInvulnerable(false);
        soldier.setNoGravity(false);
        soldier.setNoAi(false);
        soldier.setDeltaMovement(Vec3.ZERO);
        CastleTransferData transfer = soldier.brireRio$getCastleTransferData();
        UUID horseId = transfer.getTravellingHorseId();
        if (horseId != null && soldier.level() instanceof ServerLevel world) {
            if (world.getEntity(horseId) instanceof AbstractHorse horse) {
                int flags = transfer.getTravellingHorseFlags();
                horse.setInvisible((flags & 1) != 0);
                horse.setInvulnerable((flags & 2) != 0);
                horse.setNoGravity((flags & 4) != 0);
                horse.setNoAi((flags & 8) != 0);
                horse.setDeltaMovement(Vec3.ZERO);
            }
            transfer.clearTravellingHorse();
        }
    }

    /**
     * On foot any spot passes. When mounted, a box as wide as the wider of the two and as tall as
     * the horse, or the top of the seated rider if that is higher, must be free of block
     * collisions. There must also be no fluid at or below the feet.
     */
    private static boolean isMountedArrivalSpace(ServerLevel world, BlockPos feet, @Nullable MedievalSoldierEntity soldier) {
        if (soldier == null || !(soldier.getVehicle() instanceof AbstractHorse horse)) {
            return true;
        }
        double x = feet.getX() + 0.5D;
        double y = feet.getY();
        double z = feet.getZ() + 0.5D;
        double half = Math.max(horse.getBbWidth(), soldier.getBbWidth()) / 2.0D;
        double height = Math.max(horse.getBbHeight(),
                horse.getAttachments().getClamped(EntityAttachment.PASSENGER, 0, 0.0f).y
                        - soldier.getVehicleAttachmentPoint(horse).y + soldier.getBbHeight());
        // The bottom is raised by 0.01 so that the floor block under the feet does not count as a
        // collision.
        AABB body = new AABB(x - half, y + 0.01D, z - half,
                x + half, y + height, z + half);
        for (VoxelShape shape : world.getBlockCollisions(horse, body)) {
            if (!shape.isEmpty()) {
                return false;
            }
        }
        return world.getFluidState(feet).isEmpty() && world.getFluidState(feet.below()).isEmpty();
    }

    /**
     * A solo soldier leaves every command group and loses its squad, captain and formation slot; a
     * group member keeps them so the group service can still find it. Both lose machine duty, area
     * fire, target and destination.
     */
    private static void prepareForDeparture(ServerLevel world, MedievalSoldierEntity soldier, boolean preserveGroup) {
        if (!preserveGroup) {
            CommandGroupManager.get(world).removeSoldierEverywhere(soldier.getUUID());
            soldier.getNpcIdentity().setSquadId(null);
            soldier.getNpcIdentity().setCaptainId(null);
            soldier.setFormationSlot(-1);
        }
        NpcMachineAssignmentService.clear(soldier);
        soldier.stopStrategicAreaFire();
        soldier.forgetCurrentTarget();
        soldier.clearCommandDestination();
        soldier.setOrderType(NpcOrderType.IDLE);
        soldier.stopAdaptiveNavigation();
    }

    /**
     * Combat means only that the soldier's current target exists and is alive.
     */
    private static boolean hasActiveCombat(MedievalSoldierEntity soldier) {
        return soldier.getTarget() != null && soldier.getTarget().isAlive();
    }

    /**
     * A soldier with a kingdom may move only between two castles of that kingdom. A soldier
     * without one may move only between two castles that have no kingdom and share the soldier's
     * owner.
     */
    private static boolean isValidTargetForSoldier(MedievalSoldierEntity soldier,
                                                   @Nullable GarrisonData source,
                                                   @Nullable GarrisonData target) {
        if (source == null || target == null) {
            return false;
        }
        UUID soldierKingdom = soldier.getNpcIdentity().getKingdomId();
        UUID sourceKingdom = source.getKingdomId();
        UUID targetKingdom = target.getKingdomId();
        if (soldierKingdom != null) {
            return soldierKingdom.equals(sourceKingdom) && soldierKingdom.equals(targetKingdom);
        }
        return sourceKingdom == null
                && targetKingdom == null
                && source.getOwnerId().equals(target.getOwnerId())
                && source.getOwnerId().equals(soldier.getNpcIdentity().getOwnerId());
    }

    /**
     * A castle with no recorded dimension is accepted in any world.
     */
    private static boolean sameWorld(ServerLevel world, GarrisonData source, GarrisonData target) {
        String dimension = world.dimension().location().toString();
        return (source.getCenterDimension() == null || source.getCenterDimension().equals(dimension))
                && (target.getCenterDimension() == null || target.getCenterDimension().equals(dimension));
    }

    @Nullable
    private static BlockPos findExteriorTarget(ServerLevel world, GarrisonData castle,
                                               BlockPos preferredFrom, int ringMin, int ringMax) {
        return findExteriorTarget(world, castle, preferredFrom, ringMin, ringMax, pos -> true);
    }

    /**
     * Uses the castle centre, or the rally point if there is no centre, and gives up if the castle
     * is in another dimension. It tries rings at 20, 24 and 28 blocks; on each ring it goes toward
     * preferredFrom first, then clockwise, counter-clockwise and opposite. That is up to 12
     * columns, each tested at the surface and one block lower.
     */
    @Nullable
    private static BlockPos findExteriorTarget(ServerLevel world, GarrisonData castle,
                                               BlockPos preferredFrom, int ringMin, int ringMax,
                                               Predicate<BlockPos> safe) {
        BlockPos center = castle.getCenter() != null ? castle.getCenter() : castle.getRallyPoint();
        if (center == null) {
            return null;
        }
        if (castle.getCenterDimension() != null
                && !castle.getCenterDimension().equals(world.dimension().location().toString())) {
            return null;
        }
        Direction preferred = horizontalDirection(center, preferredFrom);
        Direction[] directions = {
                preferred,
                preferred.getClockWise(),
                preferred.getCounterClockWise(),
                preferred.getOpposite()
        };
        for (int distance = ringMin; distance <= ringMax; distance += 4) {
            for (Direction direction : directions) {
                BlockPos horizontal = center.relative(direction, distance);
                BlockPos surface = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal);
                BlockPos feet = surface;
                if (isStandingSpace(world, feet) && safe.test(feet)) {
                    return feet.immutable();
                }
                if (isStandingSpace(world, feet.below()) && safe.test(feet.below())) {
                    return feet.below().immutable();
                }
            }
        }
        return null;
    }

    /**
     * The longer axis wins and ties go to X: dx 5, dz -5 gives EAST, and dx 2, dz -7 gives NORTH.
     * When the two points are the same, the result is EAST.
     */
    private static Direction horizontalDirection(BlockPos center, BlockPos other) {
        int dx = other.getX() - center.getX();
        int dz = other.getZ() - center.getZ();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Requires two blocks of free collision space, at the feet and the head, over a floor that has
     * collision; fluids are not checked here.
     */
    private static boolean isStandingSpace(ServerLevel world, BlockPos feet) {
        if (!world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) {
            return false;
        }
        if (!world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()) {
            return false;
        }
        BlockPos floor = feet.below();
        return !world.getBlockState(floor).getCollisionShape(world, floor).isEmpty();
    }
}
