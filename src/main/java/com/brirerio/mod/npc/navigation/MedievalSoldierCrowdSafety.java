/*
 * Marks a standing cell as a drop-off edge when any of its four horizontal neighbours has no
 * collidable block beneath it.
 */
package com.brirerio.mod.npc.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class MedievalSoldierCrowdSafety {
    private MedievalSoldierCrowdSafety() {
    }

    public static boolean isDangerousCrowdEdge(Level world, BlockPos feet) {
        // A null world or position gives false rather than an exception.
        if (world == null || feet == null) return false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sideFloor = feet.relative(direction).below();
            if (world.getBlockState(sideFloor).getCollisionShape(world, sideFloor).isEmpty()) return true;
        }
        return false;
    }
}
