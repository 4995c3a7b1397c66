/*
 * Holds the mutable state of one soldier's supply run: the ordered chests to visit, the current
 * chest, per-chest timers, stall trackers, and the order context to restore afterwards. A run
 * starts with begin, moves on with advanceChest, heads home after beginReturn, and ends through
 * clearRun, clearRestoreContext or both via cancelAll. The navigation object is fetched from the
 * entity once; begin and beginReturn reset it and clearRun stops it.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.navigation.MedievalSoldierAdaptiveNavigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class MedievalSoldierSupplyState {
    NpcSupplyRequest request = NpcSupplyRequest.NONE;
    List<BlockPos> chests = List.of();
    int chestIndex;
    BlockPos chest;
    NpcOrderType orderBefore = NpcOrderType.IDLE;
    BlockPos commandDestinationBefore;
    Vec3 holdPositionBefore;
    Vec3 originPosition;
    boolean returningToOrigin;
    int startDelay;
    int interactionTicks;
    int approachTicks;
    boolean chestVisualOpen;
    BlockPos mountedQueueChest;
    Vec3 mountedQueuePoint;
    int mountedQueueAge;
    Vec3 approachProgressAnchor;
    int approachStallTicks;
    Vec3 returnProgressAnchor;
    int returnStallTicks;
    boolean combatSuppressedForSupply;
    final MedievalSoldierAdaptiveNavigation movement;

    MedievalSoldierSupplyState(
            MedievalSoldierEntity entity) {
        movement = entity.adaptiveNavigation();
    }

    /**
     * Both a run-type request and a current chest are needed. Since advanceChest leaves chest on
     * the last entry when it runs out, this stays true until clearRun.
     */
    boolean isRunning() {
        return request.isRun() && chest != null;
    }

    boolean hasChest() {
        return chest != null;
    }

    boolean isReturningToOrigin() {
        return returningToOrigin;
    }

    /**
     * begin replaces the entire run and restore context, so calling it mid-run discards the old
     * chest list and origin.
     */
    void begin(List<BlockPos> preferred,
            NpcSupplyRequest requestedType,
            NpcOrderType order,
            BlockPos commandDestination,
            Vec3 anchor,
            Vec3 currentPosition,
            int startupDelay) {
        orderBefore = order;
        commandDestinationBefore = commandDestination == null
                ? null
                : commandDestination.immutable();
        holdPositionBefore = anchor;
        // A soldier holding a position or an observation point returns to its anchor, or to its
        // current position if no anchor was given; any other order returns to where the run began.
        originPosition = order == NpcOrderType.HOLD_POSITION
                || order == NpcOrderType.OBSERVATION_POINT
                ? anchor == null ? currentPosition : anchor
                : currentPosition;
        returningToOrigin = false;
        request = requestedType;
        chests = List.copyOf(preferred);
        chestIndex = 0;
        // preferred must hold at least one chest: List.get(0) throws on an empty list, and
        // List.copyOf throws on a null list or element.
        chest = chests.get(chestIndex);
        interactionTicks = 0;
        approachTicks = 0;
        startDelay = Math.max(0, startupDelay);
        chestVisualOpen = false;
        resetQueueTracking();
        returnProgressAnchor = null;
        returnStallTicks = 0;
        combatSuppressedForSupply = false;
        movement.reset();
    }

    void resetQueueTracking() {
        mountedQueueChest = null;
        mountedQueuePoint = null;
        mountedQueueAge = 0;
        approachProgressAnchor = null;
        approachStallTicks = 0;
    }

    /**
     * Returns false once the index passes the end. Per-chest timers and queue tracking are cleared
     * in both cases.
     */
    boolean advanceChest() {
        chestIndex++;
        interactionTicks = 0;
        approachTicks = 0;
        resetQueueTracking();
        if (chestIndex >= chests.size()) {
            return false;
        }
        chest = chests.get(chestIndex);
        return true;
    }

    void beginReturn() {
        returningToOrigin = true;
        returnProgressAnchor = null;
        returnStallTicks = 0;
        resetQueueTracking();
        movement.reset();
    }

    void cancelAll() {
        clearRun();
        clearRestoreContext();
    }

    /**
     * Movement stays owned during the return trip even after clearRun has set the request to NONE,
     * until clearRestoreContext runs.
     */
    boolean ownsMovement() {
        return request.isRun() || returningToOrigin;
    }

    /**
     * Keeps the restore context, so a return trip can still follow a cleared run.
     */
    void clearRun() {
        request = NpcSupplyRequest.NONE;
        chests = List.of();
        chestIndex = 0;
        chest = null;
        interactionTicks = 0;
        approachTicks = 0;
        startDelay = 0;
        chestVisualOpen = false;
        resetQueueTracking();
        movement.stop();
    }

    void clearRestoreContext() {
        commandDestinationBefore = null;
        holdPositionBefore = null;
        originPosition = null;
        returningToOrigin = false;
        returnProgressAnchor = null;
        returnStallTicks = 0;
        combatSuppressedForSupply = false;
    }
}
