/*
 * Counts how long a holding NPC has been pushed off its hold point. The count is capped at 200 and
 * reset to 0 when the NPC is back in place, cannot hold, or has no hold point.
 */
package com.brirerio.mod.npc.organization;

import net.minecraft.world.phys.Vec3;

public final class NpcHoldPositionDisplacementPolicy {
    private NpcHoldPositionDisplacementPolicy() {}

    public static int nextDisplacedTicks(int previous, boolean holdingEligible, double x, double y, double z, Vec3 holdPosition) {
        if (!holdingEligible || holdPosition == null) return 0;
        if (!isDisplaced(x, y, z, holdPosition)) return 0;
        return Math.min(200, previous + 1);
    }

    public static boolean isDisplaced(double x, double y, double z, Vec3 holdPosition) {
        double dx = x - holdPosition.x;
        double dz = z - holdPosition.z;
        // Horizontal tolerance is 1.5 blocks (1.5 squared is 2.25) and vertical tolerance is 1.25;
        // dx 1.2 and dz 1.0 give 2.44, which counts as displaced.
        return dx * dx + dz * dz > 2.25D || Math.abs(y - holdPosition.y) > 1.25D;
    }
}
