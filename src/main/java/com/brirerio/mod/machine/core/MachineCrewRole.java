/*
 * Names the crew roles and converts them to and from lowercase strings, falling back to OPERATOR.
 */
package com.brirerio.mod.machine.core;

import java.util.Locale;

public enum MachineCrewRole {
    OPERATOR,
    LOADER,
    MAINTENANCE;

    /**
     * Locale.ROOT keeps the lowercase form the same under any default locale, e.g. LOADER gives
     * "loader".
     */
    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static MachineCrewRole fromSerializedName(String value) {
        // Null, blank or unmatched strings all give OPERATOR; matching is case-sensitive, so
        // "LOADER" also falls back.
        if (value == null || value.isBlank()) {
            return OPERATOR;
        }
        for (MachineCrewRole role : values()) {
            if (role.serializedName().equals(value)) {
                return role;
            }
        }
        return OPERATOR;
    }
}
