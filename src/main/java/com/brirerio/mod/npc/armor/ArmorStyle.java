/*
 * Enumerates NPC gear styles and converts each to and from a lowercase name, returning
 * HEAVY_BRIGANDINE for null, blank or unmatched names.
 */
package com.brirerio.mod.npc.armor;

import java.util.Locale;

/**
 * Recognizable NPC gear styles.
 */
public enum ArmorStyle {
    ARCHER,
    LIGHT_BRIGANDINE,
    HEAVY_BRIGANDINE,
    ENGINEER,
    PLATE,
    CAPTAIN,
    GENERAL;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ArmorStyle fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return HEAVY_BRIGANDINE;
        }
        // The names recruit and brigandine match no constant, so they are mapped to
        // HEAVY_BRIGANDINE explicitly.
        if ("recruit".equals(value) || "brigandine".equals(value)) {
            return HEAVY_BRIGANDINE;
        }
        for (ArmorStyle style : values()) {
            if (style.serializedName().equals(value)) {
                return style;
            }
        }
        return HEAVY_BRIGANDINE;
    }
}
