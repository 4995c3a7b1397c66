/*
 * Static tables that map a leader strength to an aura radius and to combat and morale modifiers.
 * GENERAL is always stronger than CAPTAIN: larger radius and bonuses, and smaller multipliers
 * where lower is better. NONE gives neutral values: 0 for radius, recovery, rally and additive
 * bonuses, 1.0 for multipliers.
 */
package com.brirerio.mod.npc.core;

public final class NpcLeadershipPolicy {
    public enum Strength {
        NONE,
        CAPTAIN,
        GENERAL
    }

    public static final double CAPTAIN_RADIUS = 16.0;
    public static final double GENERAL_RADIUS = 24.0;

    private NpcLeadershipPolicy() {}

    /**
     * Each switch covers all three constants with no default, so adding a constant breaks
     * compilation until every table handles it, and a null strength throws NullPointerException.
     */
    public static double radius(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> CAPTAIN_RADIUS;
            case GENERAL -> GENERAL_RADIUS;
            case NONE -> 0.0;
        };
    }

    public static float moraleRecovery(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.5F;
            case GENERAL -> 1.0F;
            case NONE -> 0.0F;
        };
    }

    public static float rallyAmount(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 2.0F;
            case GENERAL -> 4.0F;
            case NONE -> 0.0F;
        };
    }

    /**
     * Additive bonus: 0.025 for a captain, 0.05 for a general.
     */
    public static double attackDamageBonus(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.025;
            case GENERAL -> 0.05;
            case NONE -> 0.0;
        };
    }

    /**
     * Values below 1 shrink inaccuracy: a general's 0.9 cuts it by a tenth.
     */
    public static float rangedInaccuracyMultiplier(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.95F;
            case GENERAL -> 0.9F;
            case NONE -> 1.0F;
        };
    }

    /**
     * Cooldown multipliers below 1 shorten the cooldown: 0.95 means 5% faster.
     */
    public static double rangedCooldownMultiplier(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.975;
            case GENERAL -> 0.95;
            case NONE -> 1.0;
        };
    }

    public static double formationKnockbackResistanceBonus(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.05;
            case GENERAL -> 0.1;
            case NONE -> 0.0;
        };
    }

    public static double machineCycleTimeMultiplier(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.975;
            case GENERAL -> 0.95;
            case NONE -> 1.0;
        };
    }

    public static float machineAimSpreadMultiplier(Strength strength) {
        return switch (strength) {
            case CAPTAIN -> 0.95F;
            case GENERAL -> 0.9F;
            case NONE -> 1.0F;
        };
    }

    /**
     * True for CAPTAIN and GENERAL.
     */
    public static boolean steadiesShakenTroops(Strength strength) {
        return strength != Strength.NONE;
    }
}
