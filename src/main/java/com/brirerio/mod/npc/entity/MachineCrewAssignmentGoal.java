/*
 * Runs one soldier's work on an assigned combat machine as a server-side AI goal. canUse caches
 * the machine entity, its operable view and the crew role. Each tick then does one of four things:
 * continue a supply run to a chest, drive a mobile machine under a movement command, walk to a
 * resolved station tile, or, once ready at the station, aim and perform timed crew actions. Crew
 * actions need a per-machine lease from NpcMachineCrewCoordinator, and supply runs need a chest
 * reservation from NpcMachineSupplyReservationManager; both are released when the action or run
 * ends and again in stop. An operator captures the target and aim when an ignition lease is won
 * and fires only while that capture stays valid, while refused shots cycle through small aim
 * offsets.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.npc.core.CastleGuardNavigationPolicy;
import com.brirerio.mod.npc.core.NpcLeadershipPolicy;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.npc.machine.NpcMachineCrewCoordinator;
import com.brirerio.mod.npc.machine.NpcMachineCrewReadinessPolicy;
import com.brirerio.mod.npc.machine.NpcMachineCrewStationPolicy;
import com.brirerio.mod.npc.machine.NpcMachineResourceAccess;
import com.brirerio.mod.npc.machine.NpcMachineRolePolicy;
import com.brirerio.mod.npc.machine.NpcMachineSupplyInventoryAccess;
import com.brirerio.mod.npc.machine.NpcMachineSupplyPlan;
import com.brirerio.mod.npc.machine.NpcMachineSupplyPolicy;
import com.brirerio.mod.npc.machine.NpcMachineSupplyReservationManager;
import com.brirerio.mod.npc.navigation.MedievalSoldierLadderStationPolicy;
import com.brirerio.mod.npc.organization.DragonKnightRaidConvoyPolicy;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Drives an assigned soldier to a machine crew position and performs crew actions. */
final class MachineCrewAssignmentGoal extends Goal {
    /**
     * Compared against squared distances to the navigation station: 4.84 is 2.2 squared, so
     * non-operator crew count as arrived within 2.2 blocks, while operators, at 3.4225 = 1.85
     * squared, must get within 1.85 blocks.
     */
    private static final double CREW_ARRIVAL_SQ = 4.840000000000001;
    private static final double OPERATOR_ARRIVAL_SQ = 3.4225000000000003;
    // How close a driving operator must stay to a mobile machine to keep claiming it.
    private static final double OPERATOR_DRIVE_MACHINE_TETHER_SQ = 5.5D * 5.5D; // 5.5 blocks of the vehicle
    // How close an operator whose work station is latched must stay to the machine to remain ready.
    private static final double OPERATOR_WORK_MACHINE_TETHER_SQ = 3.75D * 3.75D; // 3.75 blocks of a stationary combat machine

    private final MedievalSoldierEntity soldier;
    private final double speed;
    /**
     * Cached by canUse from the assigned machine id; machineEntity and machine are the same object
     * seen as an entity and as a BrireRioOperable, and both stay set until stop clears them.
     */
    private Entity machineEntity;
    private BrireRioOperable machine;
    private MachineCrewRole crewRole;
    /**
     * The action this goal is working on; every place that ends an action sets IDLE right after
     * releasing the work lease.
     */
    private MachineCrewAction activeAction = MachineCrewAction.IDLE;
    /**
     * Remaining ticks of activeAction; the action is performed on the tick this reaches zero.
     */
    private int workTicks;
    /**
     * Non-null exactly while a supply run is in progress; tick then hands control to
     * tickMachineSupplyRun and skips all driving, station and combat work.
     */
    private NpcMachineSupplyPlan supplyPlan;
    private List<MachineCrewSupplyNeed> activeSupplyNeeds = List.of();
    /**
     * Chests that failed in the current round of supply attempts; skipped by
     * tryBeginMachineSupplyRun and cleared when a round succeeds or runs out of chests.
     */
    private final Set<BlockPos> failedSupplyChests = new HashSet<>();
    /**
     * Anchor position and counters for detecting a stuck walk to the chest and for timing the wait
     * at the chest before items are taken.
     */
    private Vec3 supplyLastPosition;
    private int supplyStalledTicks;
    private int supplyInteractionTicks;
    /**
     * Ticks before supply needs are polled again: 20 after a successful run, 200 after every chest
     * failed.
     */
    private int supplyRetryCooldown;
    /**
     * The operator's current combat target, either an acquired target or, during area fire, a
     * point.
     */
    private MachineCombatTarget machineTarget;
    /**
     * Countdown to the next full acquisition; between acquisitions the existing target is only
     * refreshed.
     */
    private int targetRefreshTicks;
    /**
     * Consecutive failed acquisitions; the target is dropped on the third.
     */
    private int targetLostTicks;
    /**
     * Throttle counters for diagnostic events, advanced only while NPC diagnostics are on.
     */
    private int machineTargetDiagnosisTicks;
    private int catapultCycleDiagnosisTicks;
    private int ignitionGateDiagnosisTicks;
    private MachineAimSolution currentAim = MachineAimSolution.INVALID;
    /**
     * Aim point returned by stabilizeAndLead and fed back on the next call; set to null whenever
     * the target changes or a shot is fired or refused, so tracking restarts.
     */
    private net.minecraft.world.phys.Vec3 trackedAimPoint = null;
    /**
     * Refused shots counted modulo 5; a non-zero value selects one of four aim offsets in
     * stabilizeAndLeadMachineTarget.
     */
    private int failedShotSolutions;
    /**
     * Ticks to wait after a refused shot before the ignition gate is tried again.
     */
    private int shotRetryTicks;
    /**
     * Target and aim captured when an ignition lease is won; the countdown fires on these even if
     * currentAim changes meanwhile.
     */
    private MachineCombatTarget committedFireTarget;
    private MachineAimSolution committedFireAim = MachineAimSolution.INVALID;
    /**
     * Order seen on the previous tick, used to detect the tick on which the order changes.
     */
    private NpcOrderType lastObservedOrder;
    /**
     * Latched once the operator is ready at the station and holds the claim; cleared as soon as
     * the operator is no longer ready.
     */
    private boolean operatorWorkStationActive;
    /**
     * Cache for resolveNavigationStation: the tile it returned and the authored station it was
     * computed for.
     */
    private Vec3 cachedNavigationStation;
    private Vec3 cachedAuthoredStation;
    /** Machine position at the time the navigation station was cached. */
    private net.minecraft.world.phys.Vec3 cachedMachinePosition;
    /**
     * The Long.MIN_VALUE sentinel makes now minus this value overflow to a negative number, e.g.
     * 100 - Long.MIN_VALUE wraps to Long.MIN_VALUE + 100, so the cache age check fails until a
     * real tick is stored.
     */
    private long cachedNavigationTick = Long.MIN_VALUE;
    /**
     * Countdown to the next raid convoy check and the result of the last one.
     */
    private int raidConvoyCheckTicks;
    private boolean waitingForRaidInfantry;

    /**
     * The MOVE and LOOK flags keep the goal selector from running other goals that need movement
     * or looking at the same time.
     */
    MachineCrewAssignmentGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * The machine, its entity and the role are stored only after every check has passed, so a
     * refused canUse changes no state.
     */
    @Override public boolean canUse() {
        if (!(soldier.level() instanceof ServerLevel world)
                || !soldier.brireRio$hasMachineAssignment()
                || soldier.isInventoryGuiOpen() || soldier.hasSupplyMovementOverride()
                || soldier.brireRio$isTemporarilyDefendingFromMachine()) {
            return false;
        }
        UUID machineId = soldier.brireRio$getAssignedMachineId();
        // A null id and an entity that the level cannot find both give null and fail the check
        // below.
        Entity found = machineId == null ? null : world.getEntity(machineId);
        if (!(found instanceof BrireRioOperable operable)) {
            return false;
        }
        MachineCrewRole role = soldier.brireRio$getAssignedMachineCrewRole();
        // Both policies get the role read fresh from the soldier, and that role then becomes
        // crewRole.
        if (!NpcMachineCrewReadinessPolicy.canWork(soldier, role)) {
            return false;
        }
        if (!NpcMachineAssignmentService.canAssign(soldier, operable, role)) {
            return false;
        }
        machineEntity = found;
        machine = operable;
        crewRole = role;
        return true;
    }

    /**
     * Works on the fields cached by canUse instead of looking the machine up again. It fails once
     * the entity is removed or changes level, the soldier's assignment moves to another machine or
     * role, the soldier can no longer work, or a supply movement override or temporary defence
     * begins.
     */
    @Override public boolean canContinueToUse() {
        return machineEntity != null
                && machine != null
                && !machineEntity.isRemoved()
                && machineEntity.level() == soldier.level()
                && soldier.brireRio$isAssignedTo(machineEntity.getUUID(), crewRole)
                && NpcMachineCrewReadinessPolicy.canWork(soldier, crewRole)
                && !soldier.hasSupplyMovementOverride()
                && !soldier.brireRio$isTemporarilyDefendingFromMachine();
    }

    @Override public void start() {
        // While crewing, the soldier visibly holds the machine's portable item.
        soldier.setMachineHeldVisual(machine == null
                ? net.minecraft.world.item.ItemStack.EMPTY
                : machine.brireRio$getNpcHeldVisual(soldier));
        soldier.adaptiveNavigation().reset();
        activeAction = MachineCrewAction.IDLE;
        workTicks = 0;
        failedSupplyChests.clear();
        supplyPlan = null;
        activeSupplyNeeds = List.of();
        supplyLastPosition = null;
        supplyStalledTicks = 0;
        supplyInteractionTicks = 0;
        supplyRetryCooldown = 0;
        machineTarget = null;
        targetRefreshTicks = 0;
        targetLostTicks = 0;
        currentAim = MachineAimSolution.INVALID;
        committedFireTarget = null;
        committedFireAim = MachineAimSolution.INVALID;
        // Recording the current order here keeps the first tick from treating it as a change.
        lastObservedOrder = soldier.getOrderType();
        operatorWorkStationActive = false;
        cachedNavigationStation = null;
        cachedAuthoredStation = null;
        cachedMachinePosition = null;
        cachedNavigationTick = Long.MIN_VALUE;
        raidConvoyCheckTicks = 0;
        waitingForRaidInfantry = false;
        catapultCycleDiagnosisTicks = 0;
    }

    @Override public void stop() {
        // Drop the held-item visual the moment crewing ends, however it ends.
        soldier.setMachineHeldVisual(net.minecraft.world.item.ItemStack.EMPTY);
        soldier.adaptiveNavigation().stop();
        // Only the operator holds a claim on the machine, so only the operator releases one.
        if (machine != null && crewRole == MachineCrewRole.OPERATOR) {
            machine.brireRio$release(soldier.getUUID());
        }
        // Both releases run before machineEntity is cleared, because releaseWorkLease needs the
        // machine's UUID.
        releaseSupplyReservation();
        releaseWorkLease();
        machineEntity = null;
        machine = null;
        crewRole = null;
        activeAction = MachineCrewAction.IDLE;
        workTicks = 0;
        failedSupplyChests.clear();
        machineTarget = null;
        currentAim = MachineAimSolution.INVALID;
        committedFireTarget = null;
        committedFireAim = MachineAimSolution.INVALID;
        operatorWorkStationActive = false;
        cachedNavigationStation = null;
        cachedAuthoredStation = null;
        cachedMachinePosition = null;
        cachedNavigationTick = Long.MIN_VALUE;
        raidConvoyCheckTicks = 0;
        waitingForRaidInfantry = false;
        if (DevDiagnostics.npc()) soldier.npcDebug().machineStopped();
    }

    @Override public void tick() {
        // Guards ticks that arrive after stop has cleared the cached fields.
        if (machine == null || machineEntity == null || crewRole == null) return;

        // Keep the held-item visual in sync with the machine.
        soldier.setMachineHeldVisual(machine.brireRio$getNpcHeldVisual(soldier));

        // Leaving FOLLOW or MOVE_TO_POSITION ends driving, so any pending action, its lease, the
        // target and both aims are dropped and combat starts fresh. A change between other orders
        // only updates the record.
        if (lastObservedOrder != soldier.getOrderType()) {
            boolean leftDriveOrder = lastObservedOrder == NpcOrderType.FOLLOW
                    || lastObservedOrder == NpcOrderType.MOVE_TO_POSITION;
            lastObservedOrder = soldier.getOrderType();
            if (leftDriveOrder) {
                releaseWorkLease();
                activeAction = MachineCrewAction.IDLE;
                workTicks = 0;
                machineTarget = null;
                currentAim = MachineAimSolution.INVALID;
                committedFireTarget = null;
                committedFireAim = MachineAimSolution.INVALID;
                targetRefreshTicks = 0;
                targetLostTicks = 0;
            }
        }

        // The cooldown counts down on every tick, including ticks spent on a supply run.
        if (supplyRetryCooldown > 0) supplyRetryCooldown--;
        // While a supply run is active nothing else in tick runs.
        if (supplyPlan != null) {
            reportMachineState("SUPPLY", null);
            tickMachineSupplyRun();
            return;
        }

        // The station is requested per soldier UUID, so different crew members can be given
        // different positions.
        Vec3 station = machine.brireRio$getCrewPosition(crewRole, soldier.getUUID());
        // The approach tile may differ from the authored station; distanceSq is measured to the
        // tile.
        Vec3 navigationStation = resolveNavigationStation(station);
        double distanceSq = soldier.distanceToSqr(navigationStation.x, navigationStation.y, navigationStation.z);
        // Only a mobile machine's operator drives, and only while the movement policy reports an
        // active command.
        if (crewRole == MachineCrewRole.OPERATOR && machine.brireRio$isMobile()) {
            NpcMachineCommandMovementPolicy.Command driveCommand = NpcMachineCommandMovementPolicy.resolve(
                    soldier, machine);
            if (driveCommand.active()) {
                double machineDistanceSq = soldier.distanceToSqr(machineEntity);
                // If the operator is beyond 5.5 blocks of the machine or the operator claim cannot
                // be taken, the machine gets zero throttle at its current yaw and the soldier
                // walks back toward the station.
                if (!(machineDistanceSq <= OPERATOR_DRIVE_MACHINE_TETHER_SQ)
                        || !NpcMachineAssignmentService.tryClaimOperator(soldier, machine)) {
                    machine.brireRio$npcTick(soldier, machineEntity.getYRot(), 0.0F, 0.0F, 0.0F);
                    reportMachineState("APPROACHING", navigationStation);
                    NpcMachineCrewStationPolicy.approach(soldier.adaptiveNavigation(), navigationStation,
                            speed, machine, crewRole, soldier);
                    return;
                }
                reportMachineState("DRIVING", navigationStation);
                // tickMobileMachineCommand returns false only when the drive target is reached and
                // the order is not MOVE_TO_POSITION; the operator then falls through to normal
                // station work and can aim and fire from there.
                if (tickMobileMachineCommand(navigationStation, driveCommand)) return;
            }
        }

        double arrivalSq = crewRole == MachineCrewRole.OPERATOR ? OPERATOR_ARRIVAL_SQ : CREW_ARRIVAL_SQ;
        // Measured to the machine entity, not to the station tile, and handed to crewReady
        // together with the tile distance.
        boolean latchedOperatorReady = crewRole == MachineCrewRole.OPERATOR && operatorWorkStationActive
                && soldier.distanceToSqr(machineEntity) <= OPERATOR_WORK_MACHINE_TETHER_SQ;
        // All three tests must pass: the soldier is on the same floor as the authored station (not
        // the resolved tile), crewReady accepts the distances and climbing state, and standing
        // here would not block a ladder exit.
        if (CastleGuardNavigationPolicy.sameFloor(soldier.getY(), station.y)
                && NpcMachineCrewStationPolicy.crewReady(distanceSq, arrivalSq, latchedOperatorReady,
                        soldier.getY(), navigationStation.y,
                        soldier.adaptiveNavigation().isLadderRouteActive() || soldier.isOnClimbableSurface(),
                        machine, crewRole, soldier)
                && !MedievalSoldierLadderStationPolicy.blocksExit(soldier, navigationStation)) {
            reportMachineState("WORK_READY", navigationStation);
            if (crewRole == MachineCrewRole.OPERATOR) {
                // If the claim cannot be taken, the method returns before aiming or working this
                // tick.
                if (!NpcMachineAssignmentService.tryClaimOperator(soldier, machine)) return;
                if (!operatorWorkStationActive) {
                    operatorWorkStationActive = true;
                    if (DevDiagnostics.npc()) {
                        soldier.npcDebug().event("MACHINE_WORK_READY", machineEntity.blockPosition(),
                                "operator station reached; target acquisition owns next state");
                    }
                    // Zeroing the countdown makes the next updateMachineTargetAndAim acquire at
                    // once, because its pre-decrement takes 0 to -1.
                    targetRefreshTicks = 0;
                }
                soldier.adaptiveNavigation().stop();
                updateMachineTargetAndAim();
                // During a committed ignition the machine keeps steering to the aim captured at
                // lease time, so the barrel does not follow a newer solution while the shot counts
                // down.
                MachineAimSolution steeringAim = activeAction == MachineCrewAction.IGNITE
                        && committedFireAim.valid() ? committedFireAim : currentAim;
                // Without a valid aim the machine is held at its current yaw and the soldier's
                // pitch, so it is not steered anywhere new.
                float yaw = steeringAim.valid() ? steeringAim.yaw() : machineEntity.getYRot();
                float pitch = steeringAim.valid() ? steeringAim.pitch() : soldier.getXRot();
                machine.brireRio$npcTick(soldier, yaw, pitch, 0.0F, 0.0F);
                faceFiringDirection(machine.brireRio$getNpcFiringLookYaw(steeringAim));
            } else {
                soldier.adaptiveNavigation().stop();
                soldier.getLookControl().setLookAt(machineEntity, 30.0F, 30.0F);
            }
            // Runs for every role once ready; non-operator crew only stop and look at the machine
            // before working.
            tickCrewWork();
        } else {
            // Only a latched operator gives up the claim and pending action here; the latch itself
            // is cleared for every role, so readiness must be reached again.
            if (operatorWorkStationActive && crewRole == MachineCrewRole.OPERATOR) {
                // An operator who left the work station gives up the claim and any pending action.
                machine.brireRio$release(soldier.getUUID());
                releaseWorkLease();
                activeAction = MachineCrewAction.IDLE;
                workTicks = 0;
                committedFireTarget = null;
                committedFireAim = MachineAimSolution.INVALID;
            }
            operatorWorkStationActive = false;
            reportMachineState("APPROACHING", navigationStation);
            NpcMachineCrewStationPolicy.approach(soldier.adaptiveNavigation(), navigationStation,
                    speed, machine, crewRole, soldier);
        }
    }

    /**
     * Builds the detail string only when NPC diagnostics are on; with a station it adds the
     * station's block position and the straight-line distance to it, rounded to two decimals.
     */
    private void reportMachineState(String status, Vec3 station) {
        if (!DevDiagnostics.npc()) return;
        String details = "role=" + crewRole
                + " machine=" + (machineEntity == null ? "none" : machineEntity.getId())
                + " action=" + activeAction
                + " vanillaNav=" + (soldier.getNavigation().isDone() ? "IDLE" : "PATHING")
                + " ladder=" + soldier.adaptiveNavigation().isLadderRouteActive();
        if (station != null) {
            details += " station=" + net.minecraft.core.BlockPos.containing(station).toShortString()
                    + " distance=" + String.format(java.util.Locale.ROOT, "%.2f",
                    Math.sqrt(soldier.distanceToSqr(station.x, station.y, station.z)));
        }
        if (DevDiagnostics.npc()) soldier.npcDebug().machineState(status, details);
    }

    /** Chooses a steady approach floor tile near the operator station. */
    private Vec3 resolveNavigationStation(Vec3 station) {
        long now = soldier.level().getGameTime();
        // The cache is reused only when it is 0 to 10 ticks old, the authored station moved at
        // most 0.18 blocks (0.0324 is 0.18 squared), the machine moved at most 0.12 blocks (0.0144
        // is 0.12 squared), and the cached tile is still standable, unless it is the authored
        // station object itself. Adding 0.999 to the floor height maps it back into the feet
        // block: over a full block the floor equals the feet Y, and over a bottom slab it is half
        // a block lower, and both land in the same block.
        if (cachedNavigationStation != null && cachedAuthoredStation != null
                && cachedMachinePosition != null && machineEntity != null
                && now - cachedNavigationTick >= 0 && now - cachedNavigationTick <= 10
                && station.distanceToSqr(cachedAuthoredStation) <= 0.0324
                && machineEntity.position().distanceToSqr(cachedMachinePosition) <= 0.0144
                && (cachedNavigationStation == cachedAuthoredStation
                || canStandAt(net.minecraft.core.BlockPos.containing(
                cachedNavigationStation.x, cachedNavigationStation.y + 0.999, cachedNavigationStation.z)))) {
            return cachedNavigationStation;
        }
        // The authored station's block is the center of a 3 by 3 by 3 search.
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(station);
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        // Search the standable tiles around the authored station, same level first, then above and below.
        int[] dys = {0, 1, -1};
        // With the strict comparison below, a tie keeps the candidate found first, so same-level
        // tiles win ties over the level above, and that level over the level below.
        for (int dy : dys) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    net.minecraft.core.BlockPos feet = base.offset(dx, dy, dz);
                    if (!canStandAt(feet)) continue;
                    net.minecraft.core.BlockPos below = feet.below();
                    // The candidate stands on top of the collision shape below it, e.g. floorY
                    // equals the feet Y over a full block and the feet Y minus 0.5 over a bottom
                    // slab.
                    double floorY = below.getY() + soldier.level().getBlockState(below)
                            .getCollisionShape(soldier.level(), below).max(net.minecraft.core.Direction.Axis.Y);
                    Vec3 candidate = new Vec3(feet.getX() + 0.5, floorY, feet.getZ() + 0.5);
                    // Candidates on a different floor from the station are dropped before scoring.
                    if (!CastleGuardNavigationPolicy.sameFloor(candidate.y, station.y)) continue;
                    double sq = candidate.distanceToSqr(station);
                    // Only candidates within about 1.7 blocks of the station are accepted;
                    // the ladder and crew station policies rank them.
                    double score = NpcMachineCrewStationPolicy.stationCost(
                            MedievalSoldierLadderStationPolicy.stationCost(soldier, feet, sq),
                            machine, crewRole, candidate);
                    // The distance limit uses the raw squared distance while the ranking uses the
                    // score; bestSq holds the lowest score so far, not a distance.
                    if (sq <= 2.8899999999999997 && score < bestSq) {
                        bestSq = score;
                        best = candidate;
                    }
                }
            }
        }
        // With no accepted tile the authored station itself is returned and cached, the same
        // object that lets the cache check skip the standability test.
        Vec3 chosen = best == null ? station : best;
        cachedNavigationStation = chosen;
        cachedAuthoredStation = station;
        cachedMachinePosition = machineEntity == null ? null : machineEntity.position();
        cachedNavigationTick = now;
        return chosen;
    }

    /**
     * A tile is standable when the chunks for the feet and the block below are loaded, the feet
     * and head blocks have no collision, and the block below has a collision shape to stand on.
     */
    private boolean canStandAt(net.minecraft.core.BlockPos feet) {
        if (!soldier.level().hasChunkAt(feet) || !soldier.level().hasChunkAt(feet.below())) return false;
        BlockState feetState = soldier.level().getBlockState(feet);
        BlockState headState = soldier.level().getBlockState(feet.above());
        net.minecraft.core.BlockPos below = feet.below();
        BlockState belowState = soldier.level().getBlockState(below);
        if (!feetState.getCollisionShape(soldier.level(), feet).isEmpty()
                || !headState.getCollisionShape(soldier.level(), feet.above()).isEmpty()
                || belowState.getCollisionShape(soldier.level(), below).isEmpty()) return false;
        // The soldier's hull must not overlap a collidable machine entity.
        if (machineEntity != null && machineEntity.canBeCollidedWith()) {
            // The soldier is modelled as a 0.02 wide column of its full height at the tile center,
            // and the machine box is widened by half the soldier's width plus 0.08 instead, e.g.
            // 0.38 for a width of 0.6, which gives the same clearance test.
            Vec3 candidate = Vec3.atBottomCenterOf(feet);
            net.minecraft.world.phys.AABB soldierAabb = new net.minecraft.world.phys.AABB(
                    candidate.x - 0.01, candidate.y, candidate.z - 0.01,
                    candidate.x + 0.01, candidate.y + soldier.getBbHeight(), candidate.z + 0.01);
            if (machineEntity.getBoundingBox().inflate(soldier.getBbWidth() * 0.5 + 0.08, 0.0,
                    soldier.getBbWidth() * 0.5 + 0.08).intersects(soldierAabb)) return false;
        }
        return true;
    }

    /**
     * An operator driving a mobile machine: the command movement maps onto the machine's
     * controls while the soldier walks along with it.
     */
    private boolean tickMobileMachineCommand(Vec3 station, NpcMachineCommandMovementPolicy.Command driveCommand) {
        // Returns true when this method handled the tick and tick must not go on to station work.
        if (driveCommand.arrived()) {
            // Stop propulsion and the escort path once the drive target is reached.
            machine.brireRio$npcTick(soldier, driveCommand.yaw(), 0.0F, 0.0F, 0.0F);
            soldier.adaptiveNavigation().stop();
            // Only MOVE_TO_POSITION finishes on arrival; under other orders the method returns
            // false so the operator works from the station.
            if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION) {
                releaseWorkLease();
                activeAction = MachineCrewAction.IDLE;
                workTicks = 0;
                committedFireTarget = null;
                committedFireAim = MachineAimSolution.INVALID;
                // Complete the move at the machine's position, not the seat coordinate.
                soldier.goalCompleteMoveAt(machineEntity.blockPosition());
                return true;
            }
            return false;
        }
        if (DragonKnightRaidService.isEventRaider(soldier)
                && soldier.level() instanceof ServerLevel raidWorld) {
            // Raid cannons re-check every 10 ticks whether they must wait for the infantry.
            if (--raidConvoyCheckTicks <= 0) {
                raidConvoyCheckTicks = 10;
                waitingForRaidInfantry = DragonKnightRaidConvoyPolicy.cannonMustWait(
                        raidWorld, soldier, machineEntity, waitingForRaidInfantry);
            }
            if (waitingForRaidInfantry) {
                // While waiting, the machine gets no throttle and the soldier keeps to the crew
                // point at a speed of at least 1.12.
                machine.brireRio$npcTick(soldier, driveCommand.yaw(), 0.0F, 0.0F, 0.0F);
                soldier.adaptiveNavigation().tickToMachineCrewPoint(station, Math.max(speed, 1.12));
                return true;
            }
        } else {
            // Non-raiders never wait, and resetting the counter makes any later raid check run at
            // once.
            waitingForRaidInfantry = false;
            raidConvoyCheckTicks = 0;
        }
        // Driving and fighting exclude each other: every driving tick drops the lease, any pending
        // action, the target and both aims.
        releaseWorkLease();
        activeAction = MachineCrewAction.IDLE;
        workTicks = 0;
        machineTarget = null;
        currentAim = MachineAimSolution.INVALID;
        committedFireTarget = null;
        committedFireAim = MachineAimSolution.INVALID;
        // Pitch is zero and forward and sideways come from the command, which turns the movement
        // order into machine controls.
        machine.brireRio$npcTick(soldier, driveCommand.yaw(), 0.0F,
                driveCommand.forward(), driveCommand.sideways());
        // Lead a moving machine slightly in its direction of travel so the soldier keeps pace.
        Vec3 walkTarget = station;
        Vec3 machineVelocity = machineEntity.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(machineVelocity.x, 0.0, machineVelocity.z);
        // The threshold skips normalizing a near-zero velocity; above it the walk target moves
        // 1.15 blocks ahead along the horizontal travel direction.
        if (horizontalVelocity.lengthSqr() > 1.0e-5) {
            walkTarget = station.add(horizontalVelocity.normalize().scale(1.15));
        }
        // Speed is raised to at least 1.12 so the soldier can keep up with the vehicle.
        NpcMachineCrewStationPolicy.approach(soldier.adaptiveNavigation(), walkTarget, Math.max(speed, 1.12),
                machine, crewRole, soldier);
        // The look target uses the soldier's own eye height, so the head turns toward the machine
        // without tilting.
        soldier.getLookControl().setLookAt(machineEntity.getX(), soldier.getEyeY(),
                machineEntity.getZ(), 30.0F, 30.0F);
        return true;
    }

    /**
     * Points the look 12 blocks out along the given yaw, using the Minecraft convention where yaw
     * 0 faces +Z; e.g. yaw 90 gives -sin = -1 and cos = 0, a point 12 blocks toward -X.
     */
    private void faceFiringDirection(float yaw) {
        double rad = Math.toRadians(yaw);
        double lookX = soldier.getX() - Math.sin(rad) * 12.0;
        double lookZ = soldier.getZ() + Math.cos(rad) * 12.0;
        soldier.getLookControl().setLookAt(lookX, soldier.getEyePosition().y, lookZ, 60.0F, 30.0F);
    }

    private void tickCrewWork() {
        if (machine == null || crewRole == null) return;
        // Nearby leadership scales both action time and aim spread in this tick's work context.
        NpcLeadershipPolicy.Strength leadership = soldier.getNearbyLeadershipStrength();
        MachineCrewWorkContext context = new MachineCrewWorkContext(
                NpcLeadershipPolicy.machineCycleTimeMultiplier(leadership),
                NpcLeadershipPolicy.machineAimSpreadMultiplier(leadership),
                NpcMachineRolePolicy.mayUseVirtualStandardMachineResources(soldier.getNpcRole(), crewRole));
        // This branch runs only for an ignition this operator already leased with a captured
        // target and valid aim; every other case goes through the checks further down.
        if (crewRole == MachineCrewRole.OPERATOR && activeAction == MachineCrewAction.IGNITE
                && workTicks > 0 && committedFireTarget != null && committedFireAim.valid()) {
            // A committed ignition is revalidated against its committed target and aim every tick
            // and abandoned as soon as it is no longer valid.
            if (soldier.level() instanceof ServerLevel world
                    && (!soldier.isHoldFire() && NpcMachineTargetingService.isStillValid(
                    world, soldier, machine, machine.brireRio$getTargetProfile(),
                    committedFireTarget, Math.max(4.0, machine.brireRio$getNpcTargetingRange()))
                    && NpcMachineTargetingService.isFireCorridorClear(
                    world, soldier, machine, committedFireTarget, committedFireAim)
                    && NpcMachineTargetingService.isProjectilePathTerrainClear(
                    world, machine, committedFireTarget, committedFireAim))) {
                // Refreshing keeps the lease alive while the countdown runs.
                NpcMachineCrewCoordinator.refresh(world, machineEntity.getUUID(), soldier.getUUID());
                if (--workTicks > 0) return;
                soldier.swing(InteractionHand.MAIN_HAND);
                machine.brireRio$performNpcCrewAction(
                        soldier, crewRole, MachineCrewAction.IGNITE, context);
                releaseWorkLease();
                activeAction = MachineCrewAction.IDLE;
                workTicks = 0;
                committedFireTarget = null;
                committedFireAim = MachineAimSolution.INVALID;
                // After a shot the aim tracking starts over.
                trackedAimPoint = null;
                failedShotSolutions = 0;
                shotRetryTicks = 0;
                return;
            }
            // A committed shot that is no longer valid is dropped without counting as a refused
            // shot, so the aim offset does not change.
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            committedFireTarget = null;
            committedFireAim = MachineAimSolution.INVALID;
            return;
        }
        // Needs are polled only once the cooldown has run out; a started run returns at once, and
        // from the next tick tick hands control to tickMachineSupplyRun.
        if (supplyRetryCooldown <= 0) {
            List<MachineCrewSupplyNeed> supplyNeeds = machine
                    .brireRio$getNpcCrewSupplyNeeds(soldier, crewRole, context);
            if (supplyNeeds != null && !supplyNeeds.isEmpty()) {
                if (tryBeginMachineSupplyRun(supplyNeeds)) return;
                // Do not rescan the supply chests every tick when every source fails.
                supplyRetryCooldown = 200;
            }
        }

        // Counts down only on ticks that reach this point, that is while the soldier is working at
        // the station.
        if (shotRetryTicks > 0) shotRetryTicks--;
        MachineCrewAction requested = machine.brireRio$getNpcCrewAction(soldier, crewRole, context);
        if (requested == null) requested = MachineCrewAction.IDLE;

        // Catapult diagnostics are selected by the entity type's registry path and emitted every
        // 200 ticks; each emission also restarts the ignition gate counter.
        if (DevDiagnostics.npc()
                && crewRole == MachineCrewRole.OPERATOR
                && machineEntity != null
                && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(machineEntity.getType())
                .getPath().contains("catapult")) {
            if (++catapultCycleDiagnosisTicks >= 200) {
                catapultCycleDiagnosisTicks = 0;
                ignitionGateDiagnosisTicks = 0;
                if (DevDiagnostics.npc()) soldier.npcDebug().event("CATAPULT_FIRE_DIAG", machineEntity.blockPosition(), "requested=" + requested
                        + " active=" + activeAction + " target=" + (machineTarget == null ? "none" : machineTarget)
                        + " aimValid=" + currentAim.valid() + " aligned=" + (currentAim.valid()
                        && machine.brireRio$isNpcAimAligned(currentAim))
                        + " holdFire=" + soldier.isHoldFire() + " supplyCooldown=" + supplyRetryCooldown);
            }
        }
        // Hold fire stops an ignition request before leasing and drops any held lease, without
        // counting as a refused shot.
        if (crewRole == MachineCrewRole.OPERATOR && soldier.isHoldFire()
                && requested == MachineCrewAction.IGNITE) {
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            return;
        }

        // Every 100 ticks, reports which check of the ignition gate below would refuse the shot,
        // testing in a fixed order and naming the first that fails, or "ready".
        if (DevDiagnostics.npc()
                && requested == MachineCrewAction.IGNITE
                && crewRole == MachineCrewRole.OPERATOR
                && soldier.level() instanceof ServerLevel diagnosticWorld) {
            if (++ignitionGateDiagnosisTicks >= 100) {
                ignitionGateDiagnosisTicks = 0;
                String rejected;
                if (machineTarget == null) {
                    rejected = "missing_target";
                } else if (!currentAim.valid()) {
                    rejected = "invalid_aim";
                } else if (!NpcMachineTargetingService.isStillValid(diagnosticWorld, soldier, machine,
                        machine.brireRio$getTargetProfile(), machineTarget,
                        Math.max(4.0, machine.brireRio$getNpcTargetingRange()))) {
                    rejected = "invalid_target";
                } else if (!NpcMachineTargetingService.isFireCorridorClear(diagnosticWorld, soldier,
                        machine, machineTarget, currentAim)) {
                    rejected = "unsafe_corridor";
                } else if (!NpcMachineTargetingService.isProjectilePathTerrainClear(diagnosticWorld,
                        machine, machineTarget, currentAim)) {
                    rejected = "terrain_blocked";
                } else if (soldier.isHoldFire()) {
                    rejected = "hold_fire";
                } else if (!machine.brireRio$isNpcAimAligned(currentAim)) {
                    rejected = "not_aligned";
                } else {
                    rejected = "ready";
                }
            // For a terrain-blocked shot, report the first block the projectile path hits.
            String collision = "";
            if ("terrain_blocked".equals(rejected) && machineTarget != null && currentAim.valid()) {
                net.minecraft.world.phys.BlockHitResult hit = NpcMachineTargetingService
                        .firstProjectileTerrainHit(diagnosticWorld, machine, machineTarget, currentAim);
                if (hit != null) {
                    net.minecraft.world.level.block.state.BlockState blocking = diagnosticWorld.getBlockState(
                            hit.getBlockPos());
                    collision = " firstBlock=" + hit.getBlockPos()
                            + " block=" + blocking.getBlock().getDescriptionId()
                            + " hit=" + hit.getLocation();
                }
            }
            if (DevDiagnostics.npc()) soldier.npcDebug().event("MACHINE_IGNITE_GATE", machineEntity.blockPosition(), "machine="
                    + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(machineEntity.getType())
                    + " reason=" + rejected + collision
                    + " target=" + machineTarget
                    + " requested=" + requested + " active=" + activeAction);
            }
        }
        // For 15 ticks after a refused shot an ignition request is ignored without running the
        // gate again.
        if (requested == MachineCrewAction.IGNITE && crewRole == MachineCrewRole.OPERATOR && shotRetryTicks > 0) return;
        // Refuse ignition unless target, corridor, terrain, hold-fire and alignment all allow the shot;
        // a refused shot shifts the next aim solution and waits before retrying.
        if (requested == MachineCrewAction.IGNITE && crewRole == MachineCrewRole.OPERATOR
                && (!(soldier.level() instanceof ServerLevel world)
                || machineTarget == null
                || !NpcMachineTargetingService.isStillValid(world, soldier, machine,
                machine.brireRio$getTargetProfile(), machineTarget,
                Math.max(4.0, machine.brireRio$getNpcTargetingRange()))
                || !NpcMachineTargetingService.isFireCorridorClear(world, soldier, machine, machineTarget, currentAim)
                || !NpcMachineTargetingService.isProjectilePathTerrainClear(world, machine, machineTarget, currentAim)
                || soldier.isHoldFire()
                || !currentAim.valid()
                || !machine.brireRio$isNpcAimAligned(currentAim))) {
            // A refused shot steps failedShotSolutions through 1, 2, 3, 4 and back to 0, so the
            // fifth refusal in a row aims at the unshifted point again; the tracked point is
            // cleared so tracking restarts.
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            failedShotSolutions = (failedShotSolutions + 1) % 5;
            shotRetryTicks = 15;
            trackedAimPoint = null;
            return;
        }
        if (requested == MachineCrewAction.IDLE) {
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            committedFireTarget = null;
            committedFireAim = MachineAimSolution.INVALID;
            return;
        }
        // When the coordinator reports that a dedicated crew member should perform this action,
        // this soldier stays idle and holds no lease.
        if (soldier.level() instanceof ServerLevel deferWorld
            && NpcMachineCrewCoordinator.shouldDeferToDedicatedCrew(
                    deferWorld, soldier, machineEntity.getUUID(), crewRole, requested)) {
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            return;
        }
        // A changed request first gives up the old lease and must then win a new one for the
        // requested action; losing leaves the soldier idle for this tick.
        if (requested != activeAction) {
            releaseWorkLease();
            if (!(soldier.level() instanceof ServerLevel world)
                    || !NpcMachineCrewCoordinator.tryLease(
                            world, machineEntity.getUUID(), soldier.getUUID(), requested)) {
                activeAction = MachineCrewAction.IDLE;
                workTicks = 0;
                return;
            }
            activeAction = requested;
            // The gate above already required a valid aim, so on later ticks this ignition takes
            // the committed branch at the start of the method.
            if (activeAction == MachineCrewAction.IGNITE && crewRole == MachineCrewRole.OPERATOR) {
                committedFireTarget = machineTarget;
                committedFireAim = currentAim;
            } else {
                committedFireTarget = null;
                committedFireAim = MachineAimSolution.INVALID;
            }
            // The machine's base duration is scaled by the leadership multiplier and rounded up,
            // with at least one tick, e.g. 40 base ticks give 50 at 1.25 and 32 at 0.8.
            int baseTicks = Math.max(1, machine.brireRio$getNpcCrewActionTicks(activeAction, crewRole));
            workTicks = Math.max(1, (int) Math.ceil(baseTicks * context.cycleTimeMultiplier()));
        } else if (soldier.level() instanceof ServerLevel refreshWorld) {
            NpcMachineCrewCoordinator.refresh(
                    refreshWorld, machineEntity.getUUID(), soldier.getUUID());
        }
        // The pre-decrement counts this tick, so an action of N ticks is performed on its Nth
        // tick; with N = 1 it runs on the tick it is leased.
        if (--workTicks > 0) return;

        if (activeAction == MachineCrewAction.IGNITE && crewRole == MachineCrewRole.OPERATOR) {
            soldier.swing(InteractionHand.MAIN_HAND);
        }
        MachineCrewAction completedAction = activeAction;
        machine.brireRio$performNpcCrewAction(soldier, crewRole, activeAction, context);
        releaseWorkLease();
        activeAction = MachineCrewAction.IDLE;
        workTicks = 0;
        committedFireTarget = null;
        committedFireAim = MachineAimSolution.INVALID;
        if (completedAction == MachineCrewAction.IGNITE) {
            trackedAimPoint = null;
            failedShotSolutions = 0;
            shotRetryTicks = 0;
            // During area fire a new area point is chosen after every shot.
            if (soldier.isStrategicAreaFireActive()) machineTarget = null;
        }
    }

    private void updateMachineTargetAndAim() {
        // Non-operators and non-server levels get no target and an invalid aim.
        if (!(soldier.level() instanceof ServerLevel world) || machine == null || crewRole != MachineCrewRole.OPERATOR) {
            machineTarget = null;
            currentAim = MachineAimSolution.INVALID;
            return;
        }

        // A point target stays until it is dropped below, and a new point is only chosen when
        // there is none.
        if (soldier.isStrategicAreaFireActive()) {
            // Area fire aims at a point chosen by the soldier instead of an acquired target.
            if (machineTarget == null || !machineTarget.isPoint()) {
                machineTarget = MachineCombatTarget.point(soldier.chooseStrategicAreaAimPoint());
                targetLostTicks = 0;
                trackedAimPoint = null;
            }
        } else if (--targetRefreshTicks <= 0) {
            // Drop a point target left over from area fire and acquire a real target.
            if (machineTarget != null && machineTarget.isPoint()) {
                machineTarget = null;
                trackedAimPoint = null;
                currentAim = MachineAimSolution.INVALID;
            }
            // Re-acquire every tick, or every 5 ticks for cannons and raid event soldiers.
            targetRefreshTicks = (machine instanceof AbstractCannonEntity || DragonKnightRaidService.isEventRaider(soldier)) ? 5 : 1;
            // The current target is passed in to acquire, and a non-null result replaces it.
            MachineCombatTarget resolved = NpcMachineTargetingService.acquire(
                    world, soldier, machine, machineTarget);
            if (DevDiagnostics.npc() && resolved == null && ++machineTargetDiagnosisTicks >= 200) {
                machineTargetDiagnosisTicks = 0;
                if (DevDiagnostics.npc()) soldier.npcDebug().event("MACHINE_NO_TARGET", machineEntity.blockPosition(), "machine="
                    + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(machineEntity.getType())
                    + " range=" + machine.brireRio$getNpcTargetingRange()
                    + " categories=" + machine.brireRio$getTargetProfile().categories()
                    + " commandedTarget=" + (soldier.getTarget() == null
                    ? "none" : soldier.getTarget().getType()));
            } else if (resolved != null) {
                machineTargetDiagnosisTicks = 0;
            }
            // A target survives up to two failed acquisitions in a row and is dropped on the
            // third; with a 5 tick interval that is 10 to 15 ticks without being acquired.
            if (resolved != null) {
                if (machineTarget == null
                        || machineTarget.stableKey() != resolved.stableKey()) {
                    // A new target must not inherit the aim point tracked for the previous one.
                    trackedAimPoint = null;
                    failedShotSolutions = 0;
                }
                machineTarget = resolved;
                targetLostTicks = 0;
            } else if (++targetLostTicks >= 3) {
                machineTarget = null;
                targetLostTicks = 0;
            }
        } else if (machineTarget != null) {
            // Between acquisitions only the target's data is refreshed; a null result keeps the
            // previous target.
            MachineCombatTarget refreshed = NpcMachineTargetingService.refresh(world, machineTarget);
            if (refreshed != null) machineTarget = refreshed;
        }
        if (machineTarget != null) {
            // The arc solver gets the stabilized, led and possibly shifted copy, while
            // machineTarget keeps the acquired target.
            MachineCombatTarget aimingTarget = stabilizeAndLeadMachineTarget(world, machineTarget);
            NpcLeadershipPolicy.Strength leadership = soldier.getNearbyLeadershipStrength();
            currentAim = NpcCannonArcPolicy.solveAim(world, soldier, machine, aimingTarget,
                    NpcLeadershipPolicy.machineAimSpreadMultiplier(leadership));
            if (soldier.isStrategicAreaFireActive() && machineTarget.isPoint()
                    && (!currentAim.valid()
                    || !NpcMachineTargetingService.isStillValid(
                    world, soldier, machine, machine.brireRio$getTargetProfile(), machineTarget,
                    Math.max(4.0, machine.brireRio$getNpcTargetingRange())))) {
                // An area point that cannot be aimed at or is no longer valid is dropped so a new one is chosen.
                machineTarget = null;
                trackedAimPoint = null;
                currentAim = MachineAimSolution.INVALID;
            }
        } else {
            trackedAimPoint = null;
            currentAim = MachineAimSolution.INVALID;
        }
    }

    /**
     * Applies stable tracking and leads a moving target. After refused shots the aim point is
     * shifted so the next solution differs.
     */
    private MachineCombatTarget stabilizeAndLeadMachineTarget(
            ServerLevel world, MachineCombatTarget target) {
        NpcMachineTargetingService.StabilizedTarget stabilized =
                NpcMachineTargetingService.stabilizeAndLead(
                        world, machine, target, trackedAimPoint);
        // The tracked point is stored before any shift, so offsets do not pile up from one refused
        // shot to the next.
        trackedAimPoint = stabilized.trackedAimPoint();
        if (failedShotSolutions != 0 && trackedAimPoint != null && !target.isPoint()) {
            // failedShotSolutions 1 to 4 picks a 0.7 block shift toward +X, -X, +Z or -Z; point
            // targets from area fire are never shifted.
            double[][] offsets = {{0.7, 0.0}, {-0.7, 0.0}, {0.0, 0.7}, {0.0, -0.7}};
            double[] shift = offsets[failedShotSolutions - 1];
            net.minecraft.world.phys.Vec3 shifted = trackedAimPoint.add(shift[0], 0.0, shift[1]);
            // The shifted copy keeps the stable key, so the next acquisition does not see a new
            // target and reset the refusal count.
            return new MachineCombatTarget(target.entityId(), target.blockPos(),
                    target.category(), shifted, target.stableKey());
        }
        return stabilized.target();
    }

    private boolean tryBeginMachineSupplyRun(List<MachineCrewSupplyNeed> needs) {
        if (!(soldier.level() instanceof ServerLevel world)) return false;
        // Chests are tried in the order the supply policy gives; the first whose reservation
        // succeeds is used.
        for (BlockPos chest : NpcMachineSupplyPolicy.orderedSupplyChests(soldier)) {
            if (failedSupplyChests.contains(chest)) continue;
            net.minecraft.world.Container inventory = NpcMachineSupplyInventoryAccess.resolve(world, chest);
            if (inventory == null) continue;
            NpcMachineSupplyPlan reserved = NpcMachineSupplyReservationManager.tryReserve(
                    world, chest, soldier.getUUID(), inventory, needs);
            if (reserved == null) continue;
            supplyPlan = reserved;
            // The needs are copied so that, if this chest fails, the same needs can be retried
            // with the next chest.
            activeSupplyNeeds = List.copyOf(needs);
            supplyLastPosition = soldier.position();
            supplyStalledTicks = 0;
            supplyInteractionTicks = 0;
            // Any crew action in progress is abandoned, and its lease released, before the soldier
            // leaves for the chest.
            releaseWorkLease();
            activeAction = MachineCrewAction.IDLE;
            workTicks = 0;
            soldier.adaptiveNavigation().stop();
            return true;
        }
        // Clearing the failed set when every chest fails means the next attempt after the cooldown
        // tries all chests again.
        failedSupplyChests.clear();
        return false;
    }

    private void tickMachineSupplyRun() {
        if (!(soldier.level() instanceof ServerLevel world) || supplyPlan == null) {
            releaseSupplyReservation();
            return;
        }
        // Refreshing every tick keeps the reservation held through the walk and the wait.
        NpcMachineSupplyReservationManager.refresh(world, supplyPlan, soldier.getUUID());
        BlockPos chest = supplyPlan.chestPos();
        Vec3 target = Vec3.atCenterOf(chest);
        soldier.getLookControl().setLookAt(target.x, target.y, target.z, 30.0F, 30.0F);
        double distanceSq = soldier.distanceToSqr(target.x, target.y, target.z);
        // Reach is measured to the chest block's center, within 2.45 blocks (6.0025 is 2.45
        // squared); the soldier then waits 12 ticks at the chest before taking items.
        if (distanceSq <= 6.002500000000001) {
            soldier.adaptiveNavigation().stop();
            if (++supplyInteractionTicks < 12) return;
            if (collectReservedMachineResources(world, supplyPlan)) {
                releaseSupplyReservation();
                activeSupplyNeeds = List.of();
                failedSupplyChests.clear();
                // The short 20 tick cooldown lets the machine report any remaining needs soon
                // after.
                supplyRetryCooldown = 20;
            } else {
                failCurrentSupplyChest();
            }
            return;
        }
        soldier.adaptiveNavigation().tickToPoint(target, speed);
        Vec3 now = soldier.position();
        // Moving less than 0.12 blocks from the anchor counts as a stalled tick, and moving
        // further resets the count and the anchor, so 50 stalled ticks in a row fail this chest.
        if (supplyLastPosition != null && now.distanceToSqr(supplyLastPosition) < 0.0144) supplyStalledTicks++;
        else { supplyStalledTicks = 0; supplyLastPosition = now; }
        if (supplyStalledTicks >= 50) failCurrentSupplyChest();
    }

    /** Moves only the exact quantities reserved for this crew position. */
    private boolean collectReservedMachineResources(ServerLevel world, NpcMachineSupplyPlan plan) {
        // The soldier itself is the store the items are moved into.
        NpcMachineResourceAccess resources = soldier;
        net.minecraft.world.Container inventory = NpcMachineSupplyInventoryAccess.resolve(world, plan.chestPos());
        if (inventory == null) return false;
        // The first pass checks that every reserved quantity is still in the chest and takes
        // nothing if any one falls short.
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> entry
                : plan.reservedItems().entrySet()) {
            if (countInventoryItem(inventory, entry.getKey()) < entry.getValue()) return false;
        }
        boolean movedAny = false;
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> entry
                : plan.reservedItems().entrySet()) {
            int requested = entry.getValue();
            // The soldier may accept fewer items than requested; only the accepted amount leaves
            // the chest, and any accepted amount counts as success.
            int accepted = resources.brireRio$storeMachineResource(entry.getKey(), requested);
            if (accepted <= 0) continue;
            removeInventoryItem(inventory, entry.getKey(), accepted);
            movedAny = true;
        }
        inventory.setChanged();
        return movedAny;
    }

    /**
     * Sums the counts of every non-empty stack of the item over all slots.
     */
    private static int countInventoryItem(net.minecraft.world.Container inventory, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Takes from slots front to back, shrinking stacks in place and replacing emptied ones with
     * EMPTY, and stops once the count is met or the slots run out.
     */
    private static void removeInventoryItem(
            net.minecraft.world.Container inventory, net.minecraft.world.item.Item item, int count) {
        int remaining = count;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
            if (stack.isEmpty()) inventory.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    /**
     * Marks the chest as failed and at once tries the remaining chests with the same needs; only
     * when none works are the needs dropped, the failed set cleared and supply paused for 200
     * ticks.
     */
    private void failCurrentSupplyChest() {
        // The needs are read before the reservation is released and the next attempt begins.
        List<MachineCrewSupplyNeed> retryNeeds = activeSupplyNeeds;
        if (supplyPlan != null) failedSupplyChests.add(supplyPlan.chestPos());
        releaseSupplyReservation();
        if (!retryNeeds.isEmpty() && tryBeginMachineSupplyRun(retryNeeds)) return;
        activeSupplyNeeds = List.of();
        failedSupplyChests.clear();
        supplyRetryCooldown = 200;
    }

    /**
     * Releases the reservation on the server and clears the run's tracking state;
     * activeSupplyNeeds is left for the caller to clear or reuse.
     */
    private void releaseSupplyReservation() {
        if (supplyPlan != null && soldier.level() instanceof ServerLevel world) {
            NpcMachineSupplyReservationManager.release(world, supplyPlan, soldier.getUUID());
        }
        supplyPlan = null;
        supplyLastPosition = null;
        supplyStalledTicks = 0;
        supplyInteractionTicks = 0;
    }

    /**
     * Does nothing once machineEntity is null, so stop must call it before clearing that field.
     */
    private void releaseWorkLease() {
        if (machineEntity == null || !(soldier.level() instanceof ServerLevel world)) return;
        NpcMachineCrewCoordinator.release(world, machineEntity.getUUID(), soldier.getUUID());
    }
}
