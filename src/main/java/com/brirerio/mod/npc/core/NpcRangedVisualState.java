/*
 * Ranged visual stages indexed by ordinal; fromOrdinal turns any out-of-range index, such as -1 or
 * 5, into IDLE.
 */
package com.brirerio.mod.npc.core;

public enum NpcRangedVisualState {
    IDLE,
    LOAD,
    PREPARE,
    AIM,
    RELEASE;

    public static NpcRangedVisualState fromOrdinal(int value) {
        NpcRangedVisualState[] values = values();
        return value >= 0 && value < values.length ? values[value] : IDLE;
    }
}
