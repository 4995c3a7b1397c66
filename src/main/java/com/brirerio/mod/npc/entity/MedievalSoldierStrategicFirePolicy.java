/*
 * Decides which soldiers may take strategic fire orders and picks a random aim point around an
 * ordered target. Only server-side soldiers holding a ranged weapon, or whose machine assignment
 * owns personal combat, are accepted.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class MedievalSoldierStrategicFirePolicy {
    private MedievalSoldierStrategicFirePolicy() {
    }

    static boolean canAccept(
            MedievalSoldierEntity entity) {
        return entity != null
                && !entity.level().isClientSide
                && (entity.isHoldingRangedWeapon()
                        || entity.machineAssignmentOwnsPersonalCombat());
    }

    static Vec3 chooseAimPoint(RandomSource random,
            Vec3 center, double radius, Vec3 fallback) {
        if (center == null) {
            return fallback;
        }
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // The square root of a uniform value spreads points evenly over the disc's area instead of
        // bunching them at the centre. The radius is floored at 0.5, so radius 0 still scatters up
        // to half a block. The aim is raised 0.70 above the center.
        double distance = Math.sqrt(random.nextDouble())
                * Math.max(0.5D, radius);
        return new Vec3(
                center.x + Math.cos(angle) * distance,
                center.y + 0.70D,
                center.z + Math.sin(angle) * distance);
    }
}
