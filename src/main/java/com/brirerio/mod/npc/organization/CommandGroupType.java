/*
 * Lists the kinds of command group and maps each to a lowercase name and back, with CUSTOM as the
 * fallback for null, blank or unknown names.
 */
package com.brirerio.mod.npc.organization;

import java.util.Locale;

public enum CommandGroupType {
    INFANTRY,
    RANGED,
    KNIGHTS,
    MOUNTED,
    MACHINISTS,
    SCOUTS,
    QUARTERMASTERS,
    CUSTOM;

    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static CommandGroupType fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return CUSTOM;
        }
        for (CommandGroupType type : values()) {
            // The match is exact and case-sensitive, so "Infantry" falls through to CUSTOM.
            if (type.serializedName().equals(value)) {
                return type;
            }
        }
        return CUSTOM;
    }
}
