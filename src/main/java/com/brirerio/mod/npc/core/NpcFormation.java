/*
 * Enumerates group formations and converts them to and from lowercase names, with FREE as the
 * fallback.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

/**
 * Tactical formations for grouped NPCs around a shared anchor.
 */
public enum NpcFormation {
    FREE,
    LINE,
    SQUARE,
    TRIANGLE,
    HALF_CIRCLE,
    HOLLOW_SQUARE,
    V_FORM,
    CIRCLE,
    MOVEMENT;

    /**
     * Produces names such as half_circle or v_form, and fromSerializedName matches only these
     * exact strings.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static NpcFormation fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return FREE;
        }
        for (NpcFormation formation : values()) {
            if (formation.serializedName().equals(value)) {
                return formation;
            }
        }
        return FREE;
    }
}
