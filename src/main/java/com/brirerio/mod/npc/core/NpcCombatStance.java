/*
 * Enumerates NPC combat stances and converts them to and from lowercase names, for example RAID to
 * raid.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

/**
 * Combat aggression mode for NPCs; {@link #NEUTRAL} is the default.
 */
public enum NpcCombatStance {
    PASSIVE,
    NEUTRAL,
    AGGRESSIVE,
    RAID;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is case-sensitive, so an input such as AGGRESSIVE does not match and falls back to
     * NEUTRAL.
     */
    public static NpcCombatStance fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return NEUTRAL;
        }
        for (NpcCombatStance stance : values()) {
            if (stance.serializedName().equals(value)) {
                return stance;
            }
        }
        return NEUTRAL;
    }
}
