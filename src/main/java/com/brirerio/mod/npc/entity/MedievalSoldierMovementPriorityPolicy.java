/*
 * Gates deciding which behaviour owns a soldier's movement: on-foot order logic, the hold-position
 * return, or the follow order versus combat. It also gives a jump when a grounded soldier with an
 * active path is pressed against a wall. Each gate returns false for a null soldier.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.world.entity.LivingEntity;

final class MedievalSoldierMovementPriorityPolicy {
  private MedievalSoldierMovementPriorityPolicy() { }

  /**
   * Each override is checked in turn, and any one of them refuses the foot order. The requested
   * order must also equal the soldier's current order, so a request for a stale order is refused.
   */
  static boolean mayRunFootOrder(MedievalSoldierEntity soldier, NpcOrderType order) {
    if (soldier == null || order == null) {
      return false;
    }
    if (soldier.isGeneralBodyguard()) {
      return false;
    }
    if (soldier.isInventoryGuiOpen()) {
      return false;
    }
    if (soldier.hasSupplyMovementOverride()) {
      return false;
    }
    if (soldier.hasPendingMountCommand()) {
      return false;
    }
    if (soldier.isPassenger()) {
      return false;
    }

    if (soldier.getOrderType() != order) {
      return false;
    }

    return !soldier.brireRio$hasMachineAssignment();
  }

  static void tickJumpAssist(MedievalSoldierEntity soldier) {
    // Jumps only when blocked sideways, standing, not climbing, and still following an unfinished
    // path, so idle soldiers by walls stay put.
    if (soldier == null || !soldier.horizontalCollision || !soldier.onGround()
        || soldier.isOnClimbableSurface() || soldier.getNavigation().isDone()) {
      return;
    }
    soldier.getJumpControl().jump();
  }

  static boolean combatBlocksHoldReturn(MedievalSoldierEntity soldier) {
    if (soldier == null) {
      return false;
    }
    LivingEntity target = soldier.getTarget();
    // Unlike combatBlocksFollow, a live target blocks the hold return only when the formation
    // combat policy lets the soldier advance into melee.
    return target != null
        && target.isAlive()
        && MedievalSoldierFormationCombatPolicy.mayMeleeAdvance(soldier, target);
  }

  static boolean combatBlocksFollow(MedievalSoldierEntity soldier) {
    if (soldier == null) {
      return false;
    }
    LivingEntity target = soldier.getTarget();
    return target != null && target.isAlive();
  }

  /**
   * Whether the follow order, rather than the current target, drives movement.
   */
  static boolean followOrderOwnsMovement(MedievalSoldierEntity soldier, LivingEntity target) {
    if (soldier == null || soldier.getOrderType() != NpcOrderType.FOLLOW) {
      return false;
    }
    // With no live target, follow always owns movement. A target the soldier was commanded to
    // fight hands movement to combat at any distance.
    if (target == null || !target.isAlive()) {
      return true;
    }
    if (soldier.isCommandedCombatTarget(target)) {
      return false;
    }
    // Targets within 3.5 blocks are left to combat.
    return soldier.distanceToSqr(target) > 12.25D;
  }
}
