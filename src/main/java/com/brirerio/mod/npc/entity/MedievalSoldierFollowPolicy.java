/*
 * Follow-order helpers: how often to repath, whether a new target point reverses direction, and
 * looking at the owner when there is no live target.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Low-churn follow pathing policy: repath cadence, target reversal checks and owner look handling.
 */
final class MedievalSoldierFollowPolicy {
    private MedievalSoldierFollowPolicy() {
    }

    static int repathTicks(MedievalSoldierEntity soldier) {
        // A soldier that is a passenger repaths every 5 ticks; otherwise every 10.
        return soldier != null && soldier.isPassenger() ? 5 : 10;
    }

    /**
     * Reversal means the old and new points lie on opposite sides of the soldier, with a negative
     * dot product. For example, position (0,0,0), previous (1,0,0) and requested (-2,0,0) give -2,
     * which is reversed. A missing point always counts as reversed.
     */
    static boolean targetReversed(Vec3 position, Vec3 previous, Vec3 requested) {
        if (previous == null || requested == null) {
            return true;
        }
        Vec3 a = previous.subtract(position);
        Vec3 b = requested.subtract(position);
        return a.dot(b) < 0.0;
    }

    static void updateLook(MedievalSoldierEntity soldier, Player owner) {
        if (soldier == null || owner == null) {
            return;
        }
        // A live combat target keeps the soldier's gaze; the owner is watched only when there is
        // none.
        if (soldier.getTarget() == null || !soldier.getTarget().isAlive()) {
            soldier.getLookControl().setLookAt(owner, 10.0f, 40.0f);
        }
    }

}
