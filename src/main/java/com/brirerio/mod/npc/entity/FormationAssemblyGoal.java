/*
 * Walks a soldier to its formation assembly target while assembly ticks remain, and reports
 * arrival through formationFinishAssembly. Three radii give hysteresis: the goal starts beyond 0.7
 * blocks, tick finishes within 1.15, and stop still counts as arrival within 1.45.
 */
package com.brirerio.mod.npc.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class FormationAssemblyGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;

    FormationAssemblyGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (soldier.isGeneralBodyguard()) return false;
        if (soldier.goalFormationState().isTemporarilyReleased()) return false;
        if (soldier.hasSupplyMovementOverride()) return false;
        return soldier.goalFormationState().getAssemblyTarget() != null
                && soldier.goalFormationState().getAssemblyTicks() > 0
                && !soldier.isInventoryGuiOpen()
                && soldier.distanceToSqr(soldier.goalFormationState().getAssemblyTarget()) > 0.7D * 0.7D;
    }

    @Override
    public boolean canContinueToUse() {
        if (soldier.goalFormationState().isTemporarilyReleased()) return false;
        return canUse();
    }

    @Override
    public void start() {
        soldier.adaptiveNavigation().reset();
    }

    @Override
    public void tick() {
        Vec3 target = soldier.goalFormationState().getAssemblyTarget();
        if (target == null) return;
        // A radius of 1.15 is wider than the 0.7 start radius, so arrival is reported before
        // canUse would end the goal by itself.
        if (soldier.distanceToSqr(target) <= 1.15D * 1.15D) {
            soldier.formationFinishAssembly(target);
            soldier.adaptiveNavigation().stop();
            return;
        }
        soldier.adaptiveNavigation().tickToPoint(target, speed);
    }

    @Override
    public void stop() {
        Vec3 target = soldier.goalFormationState().getAssemblyTarget();
        // This covers an early stop, such as assembly ticks running out or a temporary release,
        // while the soldier is already within 1.45 blocks.
        if (target != null && soldier.distanceToSqr(target) <= 1.45D * 1.45D) {
            soldier.formationFinishAssembly(target);
        }
        soldier.adaptiveNavigation().stop();
    }
}
