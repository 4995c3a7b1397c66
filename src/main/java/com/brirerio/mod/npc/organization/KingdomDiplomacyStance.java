package com.brirerio.mod.npc.organization;

import java.util.Locale;

/**
 * One kingdom's own stance toward another; the effective relation combines both directions.
 */
public enum KingdomDiplomacyStance {
    ALLY,
    NEUTRAL,
    WAR;

    /**
     * Case-insensitive on the constant name; null or unknown names fall back to NEUTRAL.
     */
    public static KingdomDiplomacyStance fromName(String value) {
        if (value == null) {
            return NEUTRAL;
        }
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NEUTRAL;
        }
    }
}
