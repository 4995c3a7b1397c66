/*
 * Walks a soldier back to its hold point under hold-position or observation-point orders. Start
 * and stop use different limits, so small drift doesn't restart the goal. It starts beyond
 * holdStartRadiusSq horizontally or 0.75 blocks vertically, and it runs until the soldier is
 * within holdStopRadiusSq and 0.55 blocks. canUse defers to supply runs and to a target the
 * soldier may melee-advance on. Once running, combatBlocksHoldReturn and mayRunFootOrder decide
 * instead.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/** 驻守和观察命令的轻量位置保持。 */
final class HoldPositionGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;

    HoldPositionGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        if (soldier.isGeneralBodyguard()) return false;
        if (soldier.isInventoryGuiOpen()) return false;
        NpcOrderType orderType = soldier.getOrderType();
        if (orderType != NpcOrderType.HOLD_POSITION
                && orderType != NpcOrderType.OBSERVATION_POINT) return false;
        if (soldier.goalHoldPosition() == null || soldier.hasActiveSupplyRun()
                || soldier.goalSupplyState().isReturningToOrigin()) return false;
        // If the formation policy lets the soldier melee-advance on its target, movement is left
        // to combat.
        if (soldier.getTarget() != null
                && MedievalSoldierFormationCombatPolicy.mayMeleeAdvance(soldier, soldier.getTarget())) return false;
        // Horizontal distance is compared squared against the policy radius, and height is checked
        // on its own.
        double dx = soldier.getX() - soldier.goalHoldPosition().x;
        double dz = soldier.getZ() - soldier.goalHoldPosition().z;
        return dx * dx + dz * dz > MedievalSoldierCommandMovementPolicy.holdStartRadiusSq()
                || Math.abs(soldier.getY() - soldier.goalHoldPosition().y) > 0.75D;
    }

    @Override public boolean canContinueToUse() {
        NpcOrderType orderType = soldier.getOrderType();
        if (orderType != NpcOrderType.HOLD_POSITION
                && orderType != NpcOrderType.OBSERVATION_POINT) return false;
        if (!MedievalSoldierMovementPriorityPolicy.mayRunFootOrder(soldier, orderType)) return false;
        if (soldier.goalHoldPosition() == null
                || MedievalSoldierMovementPriorityPolicy.combatBlocksHoldReturn(soldier)) return false;
        double dx = soldier.getX() - soldier.goalHoldPosition().x;
        double dz = soldier.getZ() - soldier.goalHoldPosition().z;
        return dx * dx + dz * dz > MedievalSoldierCommandMovementPolicy.holdStopRadiusSq()
                || Math.abs(soldier.getY() - soldier.goalHoldPosition().y) > 0.55D;
    }

    @Override public void start() { soldier.adaptiveNavigation().reset(); }

    @Override public void tick() {
        if (soldier.goalHoldPosition() == null) return;
        soldier.adaptiveNavigation().tickToPoint(soldier.goalHoldPosition(), speed);
        MedievalSoldierMovementPriorityPolicy.tickJumpAssist(soldier);
    }

    @Override public void stop() {
        soldier.adaptiveNavigation().stop();
        // Clears the soldier's displacement counter whenever the return ends, whether by arrival
        // or interruption.
        soldier.goalSetHoldDisplacedTicks(0);
    }
}
