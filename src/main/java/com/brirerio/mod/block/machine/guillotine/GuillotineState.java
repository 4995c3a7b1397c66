package com.brirerio.mod.block.machine.guillotine;

import java.util.Locale;

public enum GuillotineState {
    EMPTY,
    OCCUPIED,
    LOCKED,
    TRIGGERED,
    RESETTING;

    public String asString() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads the lowercase name that asString writes; null or unknown names fall back to EMPTY.
     */
    public static GuillotineState fromString(String value) {
        if (value != null) {
            for (GuillotineState state : values()) {
                if (state.asString().equals(value.toLowerCase(Locale.ROOT))) {
                    return state;
                }
            }
        }
        return EMPTY;
    }
}
