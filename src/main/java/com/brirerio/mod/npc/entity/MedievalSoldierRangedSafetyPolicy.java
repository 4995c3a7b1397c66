/*
 * Static geometry helpers for ranged soldiers: where an arrow leaves the soldier, whether a
 * friendly living entity blocks the straight line to the target, and two close-range tests on
 * relative position. The friendly-fire test aims at 55% of the target's height, as the projectile
 * controller does, and runs from the origin this class computes.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Geometry checks for ranged shots: shot origin, friendly fire and close-threat tests. */
final class MedievalSoldierRangedSafetyPolicy {
    private MedievalSoldierRangedSafetyPolicy() {
    }

    /**
     * Origin is 0.24 below the eyes (0.30 lower when riding), 0.42 forward, and 0.26 sideways;
     * (-z, 0, x) is the horizontal perpendicular on the right of the view, so right-armed soldiers
     * shift right, and a straight-up view gives no side offset.
     */
    static Vec3 shotOrigin(MedievalSoldierEntity soldier) {
        Vec3 forward = soldier.getViewVector(1.0F).normalize();
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        double armSide = soldier.getMainArm() == HumanoidArm.RIGHT ? 0.26D : -0.26D;
        double heightOffset = soldier.isPassenger() ? -0.30D : 0.0D;
        return soldier.getEyePosition()
                .add(0.0D, -0.24D + heightOffset, 0.0D)
                .add(forward.scale(0.42D))
                .add(side.scale(armSide));
    }

    static boolean hasFriendlyInLineOfFire(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null) return false;
        return hasFriendlyInLineOfFire(soldier, new Vec3(
                target.getX(),
                target.getY(0.55D),
                target.getZ()));
    }

    static boolean hasFriendlyInLineOfFire(MedievalSoldierEntity soldier, Vec3 target) {
        if (target == null) return false;
        Vec3 origin = shotOrigin(soldier);
        // The search box spans origin to target grown by 0.75, so only entities near the segment
        // are tested.
        AABB searchArea = new AABB(origin, target).inflate(0.75D);

        for (LivingEntity candidate : soldier.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != soldier
                        && entity.isAlive()
                        && soldier.isFriendlyCombatEntity(entity))) {
            // Each friendly's box, grown by 0.20, is clipped against the straight segment; any hit
            // blocks the shot, and arrow drop is not considered.
            AABB shellBox = candidate.getBoundingBox().inflate(0.20D);
            if (shellBox.clip(origin, target).isPresent()) return true;
        }

        return false;
    }

    /**
     * Needs both a horizontal distance under closeRange and a mid-body height gap under 1.45: with
     * closeRange 4, a target 3 blocks away but 2 blocks lower is not a close threat.
     */
    static boolean isTrueCloseThreat(MedievalSoldierEntity soldier, LivingEntity target, double closeRange) {
        if (target == null) return false;
        double dx = target.getX() - soldier.getX();
        double dz = target.getZ() - soldier.getZ();
        double flatDistanceSq = dx * dx + dz * dz;
        double heightDifference = Math.abs(target.getY(0.5D) - soldier.getY(0.5D));
        return flatDistanceSq < closeRange * closeRange && heightDifference < 1.45D;
    }

    /**
     * True only when the soldier's mid-body is more than 1.2 above the target's and it can see the
     * target.
     */
    static boolean canShootCloseTargetFromHeight(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null) return false;
        double heightAdvantage = soldier.getY(0.5D) - target.getY(0.5D);
        return heightAdvantage > 1.20D && soldier.getSensing().hasLineOfSight(target);
    }
}
