/*
 * Walks a soldier back to its garrison point under a RETURN_TO_GARRISON order and switches the
 * order to HOLD_POSITION on arrival. canUse resolves the destination once and stores it;
 * canContinueToUse and tick measure horizontal distance only. The goal starts only beyond 2 blocks
 * (squared 4.0) but keeps running until within 1.5 blocks (squared 2.25), so it does not flicker
 * on and off at the edge.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class ReturnToGarrisonGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    /**
     * Set by canUse and cleared by stop; its y is used only as the navigation target.
     */
    private Vec3 resolvedHome;

    ReturnToGarrisonGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (soldier.isGeneralBodyguard() || soldier.hasSupplyMovementOverride() || soldier.isInventoryGuiOpen()) return false;
        if (soldier.getOrderType() != NpcOrderType.RETURN_TO_GARRISON) return false;
        resolvedHome = soldier.resolveReturnToGarrisonDestination();
        if (resolvedHome == null) return false;
        double dx = soldier.getX() - resolvedHome.x;
        double dz = soldier.getZ() - resolvedHome.z;
        // A soldier 1.8 blocks away gives 3.24, not above 4.0, so the goal does not start.
        return dx * dx + dz * dz > 4.0;
    }

    @Override
    public boolean canContinueToUse() {
        // The bodyguard check is made only in canUse; a supply override, open GUI or changed order
        // ends the goal at once.
        if (soldier.hasSupplyMovementOverride() || soldier.isInventoryGuiOpen() || soldier.getOrderType() != NpcOrderType.RETURN_TO_GARRISON || resolvedHome == null) {
            return false;
        }
        double dx = soldier.getX() - resolvedHome.x;
        double dz = soldier.getZ() - resolvedHome.z;
        return dx * dx + dz * dz > 2.25;
    }

    @Override
    public void start() {
        soldier.adaptiveNavigation().reset();
    }

    @Override
    public void tick() {
        if (resolvedHome == null) return;
        double dx = soldier.getX() - resolvedHome.x;
        double dz = soldier.getZ() - resolvedHome.z;
        // Changing the order to HOLD_POSITION makes canContinueToUse fail on the next check, and
        // stop then clears the destination.
        if (dx * dx + dz * dz <= 2.25) {
            soldier.adaptiveNavigation().stop();
            soldier.setOrderType(NpcOrderType.HOLD_POSITION);
            return;
        }
        soldier.adaptiveNavigation().tick(resolvedHome.x, resolvedHome.y, resolvedHome.z, null, speed);
    }

    @Override
    public void stop() {
        soldier.adaptiveNavigation().stop();
        resolvedHome = null;
    }
}
