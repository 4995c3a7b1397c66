/*
 * Per-soldier mutable memory for mounted behaviour: countdown timers, latched destination points,
 * and charge and staging data. tick() lowers each active countdown by one and stops it at zero,
 * and it counts knightStagingTicks upward while a staging point exists. The reset methods clear
 * different overlapping subsets when the order changes, combat resets, movement recovery ends, or
 * ranged preparation stops. Fields are package-private, and the policy class reads them directly.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierMountedState {
  int attackCooldown;
  int repathCooldown;
  int chargeCooldown;
  int passThroughTicks;
  int meleeWindupTicks;
  int rangedPreparationTicks;
  boolean rangedPreparing;
  boolean rangedCrossbow;
  /**
   * Starts at 1 rather than 0: used as a sign in the policy's tangent offsets, 0 would cancel the
   * sideways shift.
   */
  int orbitSign = 1;
  @Nullable Vec3 cachedFollowPoint;
  int followRefreshTicks;
  @Nullable BlockPos latchedMoveDestination;
  @Nullable Vec3 latchedMovePoint;
  @Nullable NpcOrderType lastOrder;
  @Nullable Vec3 idleWanderDestination;
  int idleWanderPauseTicks;
  int idleWanderTravelTicks;
  @Nullable Vec3 latchedPassThroughPoint;
  @Nullable Vec3 latchedOrbitPoint;
  int moveArrivalSettleTicks;
  @Nullable Vec3 knightChargeTargetAnchor;
  @Nullable Vec3 knightChargeDirection;
  int knightChargeCommitTicks;
  int patrolArrivalSettleTicks;
  boolean waitingForPatrolChunk;
  int postPassTurnDelayTicks;
  int rangedSightLossTicks;
  @Nullable Vec3 knightStagingPoint;
  int knightStagingTicks;
  @Nullable Vec3 mountedProgressAnchor;
  int mountedNoProgressTicks;
  int recoveryTurnSign = 1;
  @Nullable Vec3 latchedRecoveryPoint;
  int recoveryTicks;

  /**
   * Does not touch rangedPreparationTicks, rangedSightLossTicks, idleWanderTravelTicks or the two
   * arrival-settle counters; those change only where other code writes them.
   */
  void tick() {
    if (idleWanderPauseTicks > 0) {
      idleWanderPauseTicks--;
    }
    if (followRefreshTicks > 0) {
      followRefreshTicks--;
    }
    if (passThroughTicks > 0) {
      passThroughTicks--;
    }
    if (attackCooldown > 0) {
      attackCooldown--;
    }
    if (repathCooldown > 0) {
      repathCooldown--;
    }
    if (chargeCooldown > 0) {
      chargeCooldown--;
    }
    if (meleeWindupTicks > 0) {
      meleeWindupTicks--;
    }
    if (mountedNoProgressTicks > 0) {
      mountedNoProgressTicks--;
    }
    if (recoveryTicks > 0) {
      recoveryTicks--;
    }
    // Counts up, unlike the countdowns, and never stops on its own; only clearing
    // knightStagingPoint or a reset ends it.
    if (knightStagingPoint != null) {
      knightStagingTicks++;
    }
    if (knightChargeCommitTicks > 0) {
      knightChargeCommitTicks--;
    }
    if (postPassTurnDelayTicks > 0) {
      postPassTurnDelayTicks--;
    }
  }

  void onOrder(NpcOrderType order) {
    // Re-issuing the same order keeps every latched point. Because lastOrder starts null, a null
    // order is ignored until another order has been seen.
    if (order == lastOrder) {
      return;
    }
    // Clears all movement and combat latches, but keeps attackCooldown, repathCooldown,
    // meleeWindupTicks, ranged preparation and both turn signs.
    lastOrder = order;
    idleWanderDestination = null;
    idleWanderPauseTicks = 0;
    idleWanderTravelTicks = 0;
    cachedFollowPoint = null;
    followRefreshTicks = 0;
    latchedMoveDestination = null;
    latchedMovePoint = null;
    passThroughTicks = 0;
    latchedPassThroughPoint = null;
    latchedOrbitPoint = null;
    moveArrivalSettleTicks = 0;
    knightChargeTargetAnchor = null;
    knightChargeDirection = null;
    knightChargeCommitTicks = 0;
    patrolArrivalSettleTicks = 0;
    waitingForPatrolChunk = false;
    postPassTurnDelayTicks = 0;
    rangedSightLossTicks = 0;
    chargeCooldown = 0;
    knightStagingPoint = null;
    knightStagingTicks = 0;
    mountedProgressAnchor = null;
    mountedNoProgressTicks = 0;
    latchedRecoveryPoint = null;
    recoveryTicks = 0;
  }

  /**
   * Leaves lastOrder and the follow, move, patrol and idle-wander latches untouched, so the
   * current order's movement resumes after combat.
   */
  void resetCombat() {
    attackCooldown = 0;
    chargeCooldown = 0;
    meleeWindupTicks = 0;
    passThroughTicks = 0;
    latchedPassThroughPoint = null;
    latchedOrbitPoint = null;
    knightChargeTargetAnchor = null;
    knightChargeDirection = null;
    knightChargeCommitTicks = 0;
    postPassTurnDelayTicks = 0;
    rangedSightLossTicks = 0;
    knightStagingPoint = null;
    knightStagingTicks = 0;
    mountedProgressAnchor = null;
    mountedNoProgressTicks = 0;
    latchedRecoveryPoint = null;
    recoveryTicks = 0;
    rangedPreparationTicks = 0;
    rangedPreparing = false;
    rangedCrossbow = false;
  }

  /**
   * Also zeroes patrolArrivalSettleTicks, which the other recovery fields don't otherwise touch.
   */
  void clearMovementRecovery() {
    mountedProgressAnchor = null;
    mountedNoProgressTicks = 0;
    latchedRecoveryPoint = null;
    recoveryTicks = 0;
    patrolArrivalSettleTicks = 0;
  }

  void cancelRangedPreparation(MedievalSoldierEntity soldier) {
    // A null soldier still has its preparation fields cleared, just without stopping weapon use or
    // clearing visuals.
    if (soldier != null) {
      soldier.stopRangedWeaponUse();
      soldier.clearRangedVisual();
    }
    finishRangedPreparation();
  }

  /**
   * Clears only the fields, leaving the soldier's weapon use and visuals as they are.
   */
  void finishRangedPreparation() {
    rangedPreparationTicks = 0;
    rangedPreparing = false;
    rangedCrossbow = false;
  }
}
