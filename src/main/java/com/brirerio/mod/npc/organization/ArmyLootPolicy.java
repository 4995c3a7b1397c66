package com.brirerio.mod.npc.organization;

/**
 * Drop-chance policy for army units. The methods are pure functions of an
 * external RNG sample.
 */
public final class ArmyLootPolicy {
    private ArmyLootPolicy() {}

    /** Reward bundle tiers: diamond blocks and netherite ingots per size. */
    public enum Size {
        SMALL(2, 0), MEDIUM(4, 0), LARGE(6, 1);

        public final int diamondBlocks;
        public final int netheriteIngots;

        Size(int diamonds, int netherite) {
            this.diamondBlocks = diamonds;
            this.netheriteIngots = netherite;
        }
    }

    /**
     * Returns {@code true} when a normal unit rolls the weapon / food drop.
     * ~8% for a weapon, ~15% for food.
     */
    public static boolean normalWeapon(double roll) { return roll < 0.08; }
    /**
     * Each check compares one sample against a fixed threshold. With a sample in [0, 1), 0.12
     * gives food but no weapon, and 0.05 gives both.
     */
    public static boolean normalFood(double roll) { return roll < 0.15; }

    /**
     * Returns {@code true} when an elite unit drops a sword. ~4%, and never
     * when one has already been dropped.
     */
    public static boolean eliteSword(boolean alreadyDropped, double roll) {
        // The flag wins over any roll, so a true flag always gives false.
        return !alreadyDropped && roll < 0.04;
    }
}
