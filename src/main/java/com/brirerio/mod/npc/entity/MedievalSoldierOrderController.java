/*
 * Turns order requests from players and the soldier's own logic into changes to the soldier's
 * order state. The state itself is stored in the soldier's command, patrol, formation, supply and
 * combat sub-states. In setOrderType, the request is first normalized, which forces cannoneers
 * tied to machines into holding. When the order actually changes,
 * prepareForExplicitMovementCommand clears leftover movement and targeting. Then the destination,
 * idle anchor, patrol flag and hold position are set. Interruptions save a snapshot through
 * suspendCurrentOrderIfNeeded, and resumeSuspendedOrderIfPossible later writes it back directly,
 * skipping normalization and preparation. Move commands end by switching to HOLD_POSITION at the
 * reached spot.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.npc.organization.GarrisonRallyPolicy;
import com.brirerio.mod.npc.organization.NpcHoldPositionDisplacementPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Has no fields, so every call works only on the soldier passed in.
 */
final class MedievalSoldierOrderController {
    boolean canCommandShieldBlock(MedievalSoldierEntity soldier, DamageSource source) {
        return soldier.orderShieldControl().canCommandShieldBlock(soldier, source);
    }

    void clearSuspendedOrderSnapshot(MedievalSoldierEntity soldier) {
        soldier.orderCommandState().clearSuspension();
    }

    void updateRoleFollowRange(MedievalSoldierEntity soldier) {
        AttributeInstance followRange = soldier.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange == null) {
            return;
        }
        // Archers, crossbowmen and mounted archers get a 64-block follow range and every other
        // role gets 32. The base value is rewritten on each call, so calling again after a role
        // change brings it back in line.
        followRange.setBaseValue(soldier.getNpcRole() == NpcRole.ARCHER
                || soldier.getNpcRole() == NpcRole.CROSSBOWMAN
                || soldier.getNpcRole() == NpcRole.MOUNTED_ARCHER ? 64.0D : 32.0D);
    }

    /**
     * A null request becomes IDLE, and only cannoneers are rewritten. PATROL always becomes
     * HOLD_POSITION. IDLE becomes HOLD_POSITION only while a machine is assigned. FOLLOW and
     * MOVE_TO_POSITION become HOLD_POSITION only when the assigned machine is loaded and
     * stationary. For example, a cannoneer with a machine asked to go IDLE ends up holding.
     */
    NpcOrderType normalizeRequestedOrder(MedievalSoldierEntity soldier, NpcOrderType requested) {
        NpcOrderType resolved = requested == null ? NpcOrderType.IDLE : requested;
        if (soldier.getNpcRole() != NpcRole.CANNONEER) {
            return resolved;
        }
        if (resolved == NpcOrderType.PATROL) {
            return NpcOrderType.HOLD_POSITION;
        }
        if (resolved == NpcOrderType.IDLE && soldier.brireRio$hasMachineAssignment()) {
            return NpcOrderType.HOLD_POSITION;
        }
        if ((resolved == NpcOrderType.FOLLOW || resolved == NpcOrderType.MOVE_TO_POSITION)
                && NpcMachineAssignmentService.isAssignedToLoadedStationaryMachine(soldier)) {
            return NpcOrderType.HOLD_POSITION;
        }
        return resolved;
    }

    void cycleFieldOrder(MedievalSoldierEntity soldier, ServerPlayer player) {
        // Cycles IDLE to FOLLOW to HOLD_POSITION, and any other order drops back to IDLE. From
        // HOLD_POSITION, a machine-assigned cannoneer stays holding if its machine is loaded and
        // stationary and otherwise follows. A cannoneer without a machine goes IDLE. Any other
        // role patrols only when it has a home position.
        NpcOrderType next = switch (soldier.orderOrderType()) {
            case IDLE -> NpcOrderType.FOLLOW;
            case FOLLOW -> NpcOrderType.HOLD_POSITION;
            case HOLD_POSITION -> soldier.getNpcRole() == NpcRole.CANNONEER
                    && soldier.brireRio$hasMachineAssignment()
                    ? NpcMachineAssignmentService.isAssignedToLoadedStationaryMachine(soldier)
                    ? NpcOrderType.HOLD_POSITION : NpcOrderType.FOLLOW
                    : soldier.getNpcRole() == NpcRole.CANNONEER
                    ? NpcOrderType.IDLE
                    : soldier.getHomePosition() != null
                    ? NpcOrderType.PATROL
                    : NpcOrderType.IDLE;
            case PATROL, RETURN_TO_GARRISON, MOVE_TO_POSITION, WORK, OBSERVATION_POINT ->
                    NpcOrderType.IDLE;
        };
        soldier.setOrderType(next);
        // The order name in the message comes from its serialized name appended to a translation
        // key prefix.
        player.displayClientMessage(Component.translatable(
                "message.medieval-machinery.npc.order_changed",
                Component.translatable("npc.order.medieval-machinery." + next.serializedName())
        ), false);
    }

    /**
     * An existing snapshot is never overwritten, so stacked interruptions still restore the first
     * order. A combat interruption only marks the snapshot it finds as combat-caused.
     */
    void suspendCurrentOrderIfNeeded(MedievalSoldierEntity soldier, boolean combat) {
        if (soldier.orderCommandState().suspendedOrder != null) {
            if (combat) {
                soldier.orderCommandState().markCombatSuspension();
            }
            return;
        }
        soldier.orderCommandState().suspend(
                soldier.getOrderType(),
                soldier.orderCommandDestination(),
                soldier.orderHoldPosition(),
                combat
        );
    }

    void prepareForExplicitMovementCommand(MedievalSoldierEntity soldier, NpcOrderType nextOrder) {
        clearSuspendedOrderSnapshot(soldier);
        soldier.stopAdaptiveNavigation();
        soldier.orderFormationState().clearAssembly();
        soldier.cancelTemporarySupplyForNewCommand();
        soldier.orderCombatMovementState().clearRepositioning();
        LivingEntity current = soldier.getTarget();
        // Drops the current target only if it was not commanded and is more than 6 blocks away (36
        // is 6 squared). Sight tracking is reset and target acquisition is suppressed for 60
        // ticks, so the soldier does not immediately pick the target up again instead of moving.
        if (current != null && !soldier.isCommandedCombatTarget(current)
                && soldier.distanceToSqr(current) > 36.0D) {
            soldier.setTarget(null);
            soldier.orderCombatTargetState().resetSight();
            soldier.orderCombatTargetState().suppressTargetAcquisition(60);
        }
        soldier.orderPatrolState().resetRepathCooldown();
        soldier.orderCommandState().beginGrace(12);
    }

    /**
     * Resumes only once a snapshot exists, no target is set and no supply movement is overriding
     * the soldier.
     */
    void resumeSuspendedOrderIfPossible(MedievalSoldierEntity soldier) {
        MedievalSoldierCommandState state = soldier.orderCommandState();
        if (state.suspendedOrder == null
                || soldier.getTarget() != null
                || soldier.hasSupplyMovementOverride()) {
            return;
        }
        NpcOrderType restore = state.suspendedOrder;
        BlockPos destination = state.suspendedDestination;
        Vec3 hold = state.suspendedHold;
        // The snapshot is copied into locals and cleared before restoring, so the restore works
        // from those values alone.
        state.clearSuspension();
        restoreTemporaryOrderState(soldier, restore, destination, hold);
    }

    /**
     * Writes the order raw, skipping normalization, the bodyguard check and movement preparation.
     * A destination is kept only for MOVE_TO_POSITION. A hold position is replaced only for
     * HOLD_POSITION or OBSERVATION_POINT with a non-null hold; otherwise the previous hold value
     * stays.
     */
    void restoreTemporaryOrderState(MedievalSoldierEntity soldier, NpcOrderType restore, BlockPos destination, Vec3 hold) {
        NpcOrderType resolved = restore == null ? NpcOrderType.IDLE : restore;
        soldier.orderSetTypeRaw(resolved);
        soldier.orderSetCommandDestination(resolved == NpcOrderType.MOVE_TO_POSITION && destination != null
                ? destination.immutable()
                : null);
        if ((resolved == NpcOrderType.HOLD_POSITION || resolved == NpcOrderType.OBSERVATION_POINT) && hold != null) {
            soldier.orderSetHoldPosition(hold);
            soldier.orderSetHoldDisplacedTicks(0);
        }
        soldier.orderPatrolState().setPatrolOrderActive(resolved == NpcOrderType.PATROL);
        if (resolved == NpcOrderType.PATROL) {
            soldier.orderPatrolState().resetRepathCooldown();
        }
        if (resolved == NpcOrderType.IDLE) {
            refreshIdleAnchorFromCastleRally(soldier);
        }
        soldier.orderTrackType(resolved);
        soldier.stopAdaptiveNavigation();
    }

    void refreshIdleAnchorFromCastleRally(MedievalSoldierEntity soldier) {
        // On the server the anchor comes from the garrison rally policy using the castle id, UUID
        // and position. Anywhere else it falls back to the current position, not bound to a rally.
        GarrisonRallyPolicy.IdleAnchor resolved = soldier.level() instanceof ServerLevel serverWorld
                ? GarrisonRallyPolicy.resolveIdleAnchor(
                serverWorld,
                soldier.getNpcIdentity().getCastleId(),
                soldier.getUUID(),
                soldier.position()
        )
                : new GarrisonRallyPolicy.IdleAnchor(soldier.position(), false);
        soldier.orderSetIdleAnchor(resolved.position(), resolved.rallyBound());
    }

    void setOrderType(MedievalSoldierEntity soldier, NpcOrderType requested) {
        NpcOrderType resolved = normalizeRequestedOrder(soldier, requested);
        // A general's bodyguard accepts only IDLE, and any other request is dropped without
        // effect.
        if (soldier.isGeneralBodyguard() && resolved != NpcOrderType.IDLE) {
            return;
        }
        // Preparation runs only when the order changes, so re-issuing the same order keeps the
        // current target and navigation.
        if (soldier.orderOrderType() != resolved) {
            prepareForExplicitMovementCommand(soldier, resolved);
        }
        soldier.orderSetTypeRaw(resolved);
        if (resolved != NpcOrderType.MOVE_TO_POSITION) {
            soldier.orderSetCommandDestination(null);
        }
        soldier.orderPatrolState().setPatrolOrderActive(resolved == NpcOrderType.PATROL);
        if (resolved == NpcOrderType.IDLE) {
            refreshIdleAnchorFromCastleRally(soldier);
        } else {
            soldier.orderSetIdleAnchor(null, false);
        }
        if (resolved == NpcOrderType.PATROL) {
            soldier.orderPatrolState().resetRepathCooldown();
            soldier.stopAdaptiveNavigation();
        }
        soldier.orderTrackType(resolved);
        if (resolved == NpcOrderType.HOLD_POSITION || resolved == NpcOrderType.OBSERVATION_POINT) {
            soldier.stopAdaptiveNavigation();
            // The current position becomes the hold point only when the soldier has no supply
            // request and is not returning from one; otherwise the stored hold point is kept.
            if (resolved == NpcOrderType.HOLD_POSITION
                    && soldier.orderSupplyState().request == NpcSupplyRequest.NONE
                    && !soldier.orderSupplyState().isReturningToOrigin()) {
                soldier.orderSetHoldPosition(soldier.position());
                soldier.orderSetHoldDisplacedTicks(0);
            }
        }
    }

    /**
     * Only scouts can take an observation point. The feet and head blocks must have no collision
     * shape, and the ground block must have one. The hold point is the block centre above the
     * ground, e.g. ground (10,64,-3) gives (10.5,65,-2.5). It is written before switching the
     * order, and this controller's setOrderType only overwrites the hold point for HOLD_POSITION.
     */
    boolean setObservationPoint(MedievalSoldierEntity soldier, BlockPos groundBlock) {
        if (soldier.getNpcRole() != NpcRole.SCOUT || groundBlock == null) {
            return false;
        }
        BlockPos feet = groundBlock.above();
        if (soldier.level().getBlockState(feet).getCollisionShape(soldier.level(), feet).isEmpty()
                && soldier.level().getBlockState(feet.above())
                .getCollisionShape(soldier.level(), feet.above()).isEmpty()
                && !soldier.level().getBlockState(groundBlock)
                .getCollisionShape(soldier.level(), groundBlock).isEmpty()) {
            soldier.orderSetHoldPosition(new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D));
            soldier.orderSetHoldDisplacedTicks(0);
            soldier.setOrderType(NpcOrderType.OBSERVATION_POINT);
            return true;
        }
        return false;
    }

    boolean addPatrolWaypoint(MedievalSoldierEntity soldier, BlockPos point) {
        // Listeners are notified and the goal registry marked dirty only when the route reports a
        // change.
        boolean changed = soldier.orderPatrolState().route().add(point);
        if (changed) {
            soldier.orderPatrolState().onRouteChanged();
            soldier.goalMarkRegistryDirty();
        }
        return changed;
    }

    boolean removeLastPatrolWaypoint(MedievalSoldierEntity soldier) {
        boolean changed = soldier.orderPatrolState().route().removeLast();
        if (changed) {
            soldier.orderPatrolState().onRouteChanged();
            soldier.goalMarkRegistryDirty();
        }
        return changed;
    }

    void clearPatrolRoute(MedievalSoldierEntity soldier) {
        // Clearing always resets the waypoint index to 0 and marks the registry dirty, even when
        // the route was already empty.
        soldier.orderPatrolState().route().clear();
        soldier.orderPatrolState().setNextWaypointIndex(0);
        soldier.goalMarkRegistryDirty();
    }

    void setCommandDestination(MedievalSoldierEntity soldier, BlockPos position) {
        // A null position just clears the destination and leaves the order alone. A non-null one
        // prepares movement and then switches to MOVE_TO_POSITION, which keeps the destination.
        soldier.orderSetCommandDestination(position == null ? null : position.immutable());
        if (soldier.getCommandDestination() != null) {
            soldier.orderFormationState().clearAssembly();
            prepareForExplicitMovementCommand(soldier, NpcOrderType.MOVE_TO_POSITION);
            soldier.stopAdaptiveNavigation();
            soldier.setOrderType(NpcOrderType.MOVE_TO_POSITION);
        }
    }

    void completeMoveAt(MedievalSoldierEntity soldier, BlockPos feet) {
        soldier.orderSetCommandDestination(null);
        soldier.orderFormationState().clearAssembly();
        // Switching to HOLD_POSITION first captures the current position. A given feet block then
        // replaces it with that block's centre.
        soldier.setOrderType(NpcOrderType.HOLD_POSITION);
        if (feet != null) {
            soldier.orderSetHoldPosition(new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D));
            soldier.orderSetHoldDisplacedTicks(0);
        }
    }

    void completeMoveAtCurrentPosition(MedievalSoldierEntity soldier) {
        soldier.orderSetCommandDestination(null);
        soldier.orderFormationState().clearAssembly();
        // The position is read before the order switch, so the hold point is the spot where the
        // move ended.
        Vec3 reached = soldier.position();
        soldier.setOrderType(NpcOrderType.HOLD_POSITION);
        soldier.orderSetHoldPosition(reached);
        soldier.orderSetHoldDisplacedTicks(0);
    }

    @Nullable
    Vec3 resolveReturnToGarrisonDestination(MedievalSoldierEntity soldier) {
        // Off the server, the destination is the bottom centre of the block above home, e.g. home
        // (0,64,0) gives (0.5,65,0.5). With no home it is null.
        return soldier.level() instanceof ServerLevel serverWorld
                ? GarrisonRallyPolicy.resolveReturnDestination(
                serverWorld,
                soldier.getNpcIdentity().getCastleId(),
                soldier.getUUID(),
                soldier.getHomePosition()
        )
                : soldier.getHomePosition() == null ? null
                : Vec3.atBottomCenterOf(soldier.getHomePosition().above());
    }

    void tickHoldPositionDisplacement(MedievalSoldierEntity soldier) {
        // The counter resets whenever holding does not apply: another order, no hold point, supply
        // activity, or a live target.
        if (soldier.getOrderType() != NpcOrderType.HOLD_POSITION
                || soldier.orderHoldPosition() == null
                || soldier.orderSupplyState().request != NpcSupplyRequest.NONE
                || soldier.orderSupplyState().isReturningToOrigin()
                || soldier.getTarget() != null && soldier.getTarget().isAlive()) {
            soldier.orderSetHoldDisplacedTicks(0);
            return;
        }
        if (NpcHoldPositionDisplacementPolicy.isDisplaced(
                soldier.getX(),
                soldier.getY(),
                soldier.getZ(),
                soldier.orderHoldPosition()
        )) {
            // Counts ticks spent away from the hold point, capped at 200.
            soldier.orderSetHoldDisplacedTicks(Math.min(200, soldier.goalHoldDisplacedTicks() + 1));
        } else {
            soldier.orderSetHoldDisplacedTicks(0);
        }
    }
}
