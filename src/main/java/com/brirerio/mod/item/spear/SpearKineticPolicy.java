/*
 * Pure math helpers for spear strikes: the projected closing speed, a forward-arc test, a mounted
 * variant of that speed, the held-strike gate and the damage multiplier.
 */
package com.brirerio.mod.item.spear;

/**
 * Threshold policy for spear kinetic bonuses. Non-finite speed or distance
 * inputs never grant a strike or a damage bonus.
 */
public final class SpearKineticPolicy {
    public static final double MIN_FORWARD_SPEED = 0.015;
    public static final int MIN_BRACE_TICKS = 5;
    public static final int CONTACT_COOLDOWN_TICKS = 12;

    private SpearKineticPolicy() {
    }

    public static double closingSpeed(double vx, double vz, double targetX, double targetZ) {
        double distance = Math.hypot(targetX, targetZ);
        if (distance < 0.0001) return 0.0;
        // Projects the velocity onto the target direction and drops negative results. For example,
        // (0.3, 0) toward (3, 4) gives 0.18.
        return Math.max(0.0, (vx * targetX + vz * targetZ) / distance);
    }

    public static boolean inForwardArc(double facingX, double facingZ, double dx, double dz) {
        double facingLen = Math.hypot(facingX, facingZ);
        double targetLen = Math.hypot(dx, dz);
        return facingLen > 0.0001
            && targetLen > 0.0001
            && (facingX * dx + facingZ * dz) / (facingLen * targetLen) >= 0.3420201433;
    }

    public static double mountedContactSpeed(double vx, double vz, double dx, double dz) {
        double velocity = Math.hypot(vx, vz);
        double distance = Math.hypot(dx, dz);
        if (velocity < MIN_FORWARD_SPEED || distance < 0.0001) return 0.0;
        double alignment = (vx * dx + vz * dz) / (velocity * distance);
        // Slightly backward alignment is still allowed. The result is at least 65% of the
        // horizontal speed, so (0.4, 0) with a target straight to the side gives 0.26.
        if (alignment < -0.1) return 0.0;
        return Math.max(closingSpeed(vx, vz, dx, dz), velocity * 0.65);
    }

    public static boolean canHeldStrike(int heldTicks, double forwardSpeed, double distance, double reach) {
        return heldTicks >= MIN_BRACE_TICKS
            && Double.isFinite(forwardSpeed)
            && forwardSpeed >= MIN_FORWARD_SPEED
            && Double.isFinite(distance)
            && distance >= 0.65
            && distance <= reach;
    }

    public static double damageMultiplier(double forwardSpeed) {
        if (!Double.isFinite(forwardSpeed) || forwardSpeed <= MIN_FORWARD_SPEED) return 1.0;
        // Grows linearly above the minimum speed, capped at +1.4: a speed of 0.315 gives 1.9, and
        // 0.5 gives 2.4.
        return 1.0 + Math.min(1.4, (forwardSpeed - MIN_FORWARD_SPEED) * 3.0);
    }
}
