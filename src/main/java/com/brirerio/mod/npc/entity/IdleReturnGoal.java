/*
 * Walks an idle soldier back to its wander anchor once it is more than 6 blocks away, and keeps
 * going until it is within 3.5 blocks. The gap between the two distances stops the goal from
 * toggling at a single edge.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/** 空闲 NPC 离锚点过远时回到自己的锚点。 */
final class IdleReturnGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;

    IdleReturnGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        // The value 36 is 6 blocks squared.
        return idleAndFartherFromAnchorThan(36.0D);
    }

    @Override public boolean canContinueToUse() {
        // Same checks as canUse, but with the 3.5-block stop distance. It also ends the return on any
        // order, target or supply change.
        return idleAndFartherFromAnchorThan(12.25D);
    }

    private boolean idleAndFartherFromAnchorThan(double distanceSqr) {
        // Distance is measured in full 3D, so a height difference alone can trigger a return.
        // Being a bodyguard, supply movement or any target all block it.
        return !soldier.isGeneralBodyguard()
                && !soldier.hasSupplyMovementOverride()
                && soldier.getOrderType() == NpcOrderType.IDLE
                && soldier.getTarget() == null
                && soldier.goalIdleWanderAnchor() != null
                && soldier.position().distanceToSqr(soldier.goalIdleWanderAnchor()) > distanceSqr;
    }

    @Override public void start() { soldier.adaptiveNavigation().reset(); }

    @Override public void tick() {
        // The anchor is checked again because it may be null by this point.
        if (soldier.goalIdleWanderAnchor() != null) {
            soldier.adaptiveNavigation().tickToPoint(soldier.goalIdleWanderAnchor(), speed);
        }
    }

    @Override public void stop() { soldier.adaptiveNavigation().stop(); }
}
