/*
 * Chooses where garrison soldiers stand around their castle's rally point. resolveIdleAnchor and
 * resolveReturnDestination read the rally point from GarrisonManager and pass it to nearbyAnchor.
 * nearbyAnchor tries 16 directions on four rings and returns the first spot findStandableFeet
 * accepts. Idle anchoring applies only within INFLUENCE_RADIUS of the marker, while return trips
 * use the rally point whenever one is set and fall back to home otherwise.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class GarrisonRallyPolicy {
    public static final double INFLUENCE_RADIUS = 18.0;
    /**
     * Ring radii in blocks, tried from inner to outer.
     */
    private static final double[] RADII = {2.0, 2.8, 3.6, 4.4};

    private GarrisonRallyPolicy() {}

    /**
     * Compares squared distances (18² = 324) from the marker block's center; a null argument gives
     * false.
     */
    public static boolean isWithinInfluence(Vec3 position, BlockPos marker) {
        return position != null
            && marker != null
            && position.distanceToSqr(Vec3.atCenterOf(marker)) <= INFLUENCE_RADIUS * INFLUENCE_RADIUS;
    }

    /**
     * Seeding from the soldier id spreads soldiers over different directions while each soldier
     * keeps the same one. Because the step 5 is odd, step 0..15 visits all 16 directions once per
     * ring, and ring * 3 rotates each ring's start. Example: start 2 on ring 0 visits 2, 7, 12, 1,
     * ... with 22.5° per index. If no spot is standable, the position above the marker is
     * returned.
     */
    public static Vec3 nearbyAnchor(ServerLevel world, BlockPos marker, UUID soldierId) {
        if (marker == null) {
            return Vec3.ZERO;
        }
        int seed = soldierId == null ? marker.hashCode() : soldierId.hashCode();
        int start = Math.floorMod(seed, 16);
        for (int ring = 0; ring < RADII.length; ring++) {
            double radius = RADII[ring];
            for (int step = 0; step < 16; step++) {
                int idx = (start + step * 5 + ring * 3) & 15;
                double angle = idx * (Math.PI / 8.0D);
                int x = marker.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = marker.getZ() + (int) Math.round(Math.sin(angle) * radius);
                BlockPos feet = findStandableFeet(world, new BlockPos(x, marker.getY() + 1, z));
                if (feet != null) {
                    return Vec3.atBottomCenterOf(feet);
                }
            }
        }
        return Vec3.atBottomCenterOf(marker.above());
    }

    public record IdleAnchor(Vec3 position, boolean rallyBound) {
    }

    public static IdleAnchor resolveIdleAnchor(ServerLevel world, UUID castleId, UUID soldierId, Vec3 currentPosition) {
        if (world == null || castleId == null) {
            return new IdleAnchor(currentPosition, false);
        }
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null || garrison.getRallyPoint() == null || !isWithinInfluence(currentPosition, garrison.getRallyPoint())) {
            return new IdleAnchor(currentPosition, false);
        }
        return new IdleAnchor(nearbyAnchor(world, garrison.getRallyPoint(), soldierId), true);
    }

    public static Vec3 resolveReturnDestination(ServerLevel world, UUID castleId, UUID soldierId, BlockPos homePosition) {
        if (world != null && castleId != null) {
            GarrisonData garrison = GarrisonManager.get(world).get(castleId);
            if (garrison != null && garrison.getRallyPoint() != null) {
                return nearbyAnchor(world, garrison.getRallyPoint(), soldierId);
            }
        }
        return homePosition == null ? null : Vec3.atBottomCenterOf(homePosition.above());
    }

    /**
     * Scans six heights from guess+2 down to guess-3, so for a marker at y 64 it checks 67 down to
     * 62. A spot needs collision-free feet and head blocks over a colliding floor, and the highest
     * match wins; null means none was found.
     */
    private static BlockPos findStandableFeet(ServerLevel world, BlockPos guess) {
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos feet = guess.offset(0, dy, 0);
            if (!world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) {
                continue;
            }
            if (!world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()) {
                continue;
            }
            BlockPos floor = feet.below();
            if (!world.getBlockState(floor).getCollisionShape(world, floor).isEmpty()) {
                return feet.immutable();
            }
        }
        return null;
    }
}
