/*
 * Computes how many food items are needed to reach a nutrition total, rounding up.
 */
package com.brirerio.mod.npc.core;

/** Ration sizing; callers supply the item's own nutrition value. */
public final class NpcRationPolicy {
    public static final int TARGET_NUTRITION = 64;

    private NpcRationPolicy() {}

    /**
     * Ceiling division: 64 with 6 per item gives 10 remainder 4, so 11. Negative nutrition or a
     * non-positive perItem throws.
     */
    public static int itemsForNutrition(int nutrition, int perItem) {
        if (nutrition < 0 || perItem <= 0) throw new IllegalArgumentException("Invalid ration");
        return nutrition / perItem + (nutrition % perItem == 0 ? 0 : 1);
    }

    public static int starterCount(int perItem) {
        return itemsForNutrition(TARGET_NUTRITION, perItem);
    }
}
