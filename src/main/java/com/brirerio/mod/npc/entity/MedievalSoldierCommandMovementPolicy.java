/*
 * Gives fixed squared-distance thresholds for commanded moves.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;

final class MedievalSoldierCommandMovementPolicy {
    private MedievalSoldierCommandMovementPolicy() {}

    static double moveArrivalRadiusSq(MedievalSoldierEntity soldier) {
        // 0.64 squared is a 0.8 distance.
        return 0.64D;
    }

    static double moveArrivalVerticalTolerance(MedievalSoldierEntity soldier) {
        // A null soldier gets the stricter 0.55.
        return soldier != null && soldier.getFormation() == NpcFormation.FREE
                ? 0.65D : 0.55D;
    }

    static double holdStartRadiusSq() {
        return 0.3D;
    }

    static double holdStopRadiusSq() {
        return 0.2D;
    }
}
