package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry policy for waiting near ladders without blocking ladder exits.
 */
public final class MedievalSoldierLadderStationPolicy {
    private static final int[][] CARDINAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private MedievalSoldierLadderStationPolicy() {
    }

    private static boolean isMouth(MedievalSoldierEntity soldier, BlockPos feet) {
        Level world = soldier.level();
        for (int[] offset : CARDINAL) {
            // A climbable block beside the feet cell, zero to two blocks below it, makes this a mouth.
            for (int dy = -2; dy <= 0; dy++) {
                BlockPos rung = feet.offset(offset[0], dy, offset[1]);
                if (world.hasChunkAt(rung) && world.getBlockState(rung).is(BlockTags.CLIMBABLE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds a large finite penalty to cells at a ladder mouth. */
    public static double stationCost(MedievalSoldierEntity soldier, BlockPos feet, double distanceSq) {
        // Because the base is a squared distance, the 100 penalty equals standing 10 blocks
        // farther away. A mouth cell can still win when every other choice is more than 10 blocks
        // away.
        return distanceSq + (isMouth(soldier, feet) ? 100.0 : 0.0);
    }

    /** True only if the soldier's clearance footprint overlaps a ladder mouth near the station. */
    public static boolean blocksExit(MedievalSoldierEntity soldier, Vec3 station) {
        // Only stations close to the soldier's height and position are considered.
        if (Math.abs(soldier.getY() - station.y) > 0.75 || soldier.distanceToSqr(station) > 14.0625) {
            // Reached when the height gap exceeds 0.75 or the straight-line distance exceeds 3.75
            // blocks (3.75 squared is 14.0625).
            return false;
        }
        // The 0.5 lift moves a station just below a block top into the feet cell, e.g. y 63.99
        // becomes 64.49, which is cell 64.
        BlockPos target = BlockPos.containing(station.x, station.y + 0.5, station.z);
        // A station that is itself a mouth is not reported here; stationCost already penalises it.
        if (isMouth(soldier, target)) {
            return false;
        }
        BlockPos base = BlockPos.containing(soldier.getX(), soldier.getY() + 0.5, soldier.getZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos feet = base.offset(dx, 0, dz);
                double x = Math.abs(feet.getX() + 0.5 - soldier.getX());
                double z = Math.abs(feet.getZ() + 0.5 - soldier.getZ());
                // With a bounding box width of 0.6 the clearance is 0.9. A neighbour cell centre
                // 1.0 away never counts, but it does count once the soldier drifts 0.3 toward it.
                double clearance = 0.6 + soldier.getBbWidth() * 0.5;
                if (x < clearance && z < clearance && isMouth(soldier, feet)) {
                    return true;
                }
            }
        }
        return false;
    }

}
