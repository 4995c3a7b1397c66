/*
 * Leadership ranks that convert to and from lowercase names. Lookup is exact, so null, blank,
 * unknown or upper-case input such as "GENERAL" yields NONE.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

public enum NpcRank {
    NONE,
    CAPTAIN,
    GENERAL;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static NpcRank fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return NONE;
        }
        for (NpcRank rank : values()) {
            if (rank.serializedName().equals(value)) {
                return rank;
            }
        }
        return NONE;
    }
}
