/*
 * Chooses a sidestep spot from which a ranged soldier has safe footing and a clear line to its
 * target. A remembered lane for this target is reused while it stays safe, clear and within 4
 * blocks; otherwise it is cleared. Fresh candidates are then tried, and the first one that works
 * is remembered.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierRangedLanePolicy {
    private MedievalSoldierRangedLanePolicy() {
    }

    @Nullable
    static Vec3 chooseLane(MedievalSoldierEntity soldier, LivingEntity target) {
        if (soldier == null || target == null) {
            return null;
        }
        Vec3 remembered = soldier.goalCombatMovementState().firingLane(target.getUUID());
        if (remembered != null) {
            if (soldier.combatIsSafePosition(remembered)
                    && soldier.rangedHasClearLineFrom(remembered, target)
                    && soldier.position().distanceToSqr(remembered) <= 4.0D * 4.0D) {
                return remembered;
            }
            soldier.goalCombatMovementState().clearFiringLane();
        }
        double dx = target.getX() - soldier.getX();
        double dz = target.getZ() - soldier.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // When soldier and target are horizontally coincident there is no direction to sidestep
        // from.
        if (length < 0.001D) {
            return null;
        }
        // Unit vectors on the XZ plane. For a target due east (dx=10, dz=0), right is (0,1) and
        // forward is (1,0).
        double rightX = -dz / length;
        double rightZ = dx / length;
        double forwardX = dx / length;
        double forwardZ = dz / length;
        int preferred = soldier.goalCombatMovementState().preferredSide(soldier.getUUID().hashCode());
        // Tries 1.75 blocks to the preferred side, then 2.75 to that side and 0.75 back, then 1.75
        // to the other side.
        double[] lateral = {
                1.75D * preferred,
                2.75D * preferred,
                -1.75D * preferred
        };
        double[] forward = { 0.0D, -0.75D, 0.0D };
        for (int i = 0; i < lateral.length; i++) {
            Vec3 candidate = new Vec3(
                    soldier.getX() + rightX * lateral[i] + forwardX * forward[i],
                    soldier.getY(),
                    soldier.getZ() + rightZ * lateral[i] + forwardZ * forward[i]
            );
            if (soldier.combatIsSafePosition(candidate)
                    && soldier.rangedHasClearLineFrom(candidate, target)) {
                soldier.goalCombatMovementState().rememberFiringLane(target.getUUID(), candidate);
                return candidate;
            }
        }
        return null;
    }
}
