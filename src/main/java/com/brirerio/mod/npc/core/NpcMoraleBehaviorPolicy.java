/*
 * Stateless rules that turn a morale value, plus whether leadership is nearby, into combat
 * permissions, speed and damage modifier fractions, pursuit speed, ranged delay and a rally floor.
 * Morale below 15 counts as broken and below 30 as shaken. The rally mark is also 30, so the
 * shaken and rallied bands share one boundary.
 */
package com.brirerio.mod.npc.core;

public final class NpcMoraleBehaviorPolicy {
    public static final float BROKEN_THRESHOLD = 15.0F;
    public static final float SHAKEN_THRESHOLD = 30.0F;
    public static final float RALLY_THRESHOLD = 30.0F;

    private NpcMoraleBehaviorPolicy() {
    }

    public static boolean mayAcquireProactiveTarget(float morale) {
        return morale >= BROKEN_THRESHOLD;
    }

    public static boolean mayJoinGroupDefense(float morale, boolean leadershipNearby) {
        return morale >= SHAKEN_THRESHOLD || leadershipNearby;
    }

    /**
     * All three conditions are required: no commanded target, no leadership nearby, and morale
     * under 15. So morale 10 with a captain nearby does not fall back.
     */
    public static boolean shouldFallback(float morale, boolean commandedTarget, boolean leadershipNearby) {
        return !commandedTarget && !leadershipNearby && morale < BROKEN_THRESHOLD;
    }

    public static boolean hasRallied(float morale) {
        return morale >= RALLY_THRESHOLD;
    }

    public record AttributeModifiers(double speedMultiplier, double damageMultiplier) {
    }

    /**
     * Bands are checked from low to high. Morale 10 gives -0.20 speed and -0.25 damage, 35 gives
     * -0.10 for each, and 90 or more gives +0.05.
     */
    public static AttributeModifiers attributeModifiers(float morale) {
        if (morale < 20.0F) {
            return new AttributeModifiers(-0.20D, -0.25D);
        }
        if (morale < 40.0F) {
            return new AttributeModifiers(-0.10D, -0.10D);
        }
        if (morale >= 90.0F) {
            return new AttributeModifiers(0.05D, 0.05D);
        }
        return new AttributeModifiers(0.0D, 0.0D);
    }

    public static double pursuitSpeedMultiplier(float morale, boolean leadershipNearby) {
        if (leadershipNearby) {
            return 1.0D;
        }
        if (morale < BROKEN_THRESHOLD) {
            return 0.80D;
        }
        if (morale < SHAKEN_THRESHOLD) {
            return 0.90D;
        }
        return 1.0D;
    }

    public static int rangedPreparationDelayTicks(float morale, boolean leadershipNearby) {
        if (leadershipNearby || morale >= RALLY_THRESHOLD) {
            return 0;
        }
        return morale < BROKEN_THRESHOLD ? 6 : 3;
    }

    /**
     * A general takes precedence over a captain, and the result never exceeds 30. For example,
     * morale 20 becomes 24 with a general nearby and 22 with only a captain, while 29 becomes 30.
     */
    public static float leadershipRallyFloor(float morale, boolean captainNearby, boolean generalNearby) {
        if (generalNearby && morale < RALLY_THRESHOLD) {
            return Math.min(RALLY_THRESHOLD, morale + 4.0F);
        }
        if (captainNearby && morale < RALLY_THRESHOLD) {
            return Math.min(RALLY_THRESHOLD, morale + 2.0F);
        }
        return morale;
    }
}
