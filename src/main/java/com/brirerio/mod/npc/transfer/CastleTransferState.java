/*
 * Lists the stages of a castle transfer and converts each stage to and from a lowercase name for
 * storage.
 */
package com.brirerio.mod.npc.transfer;

import java.util.Locale;

public enum CastleTransferState {
    NONE,
    BLOCKED_IN_COMBAT,
    GATHERING,
    WAITING_FOR_EXIT,
    DEPARTING,
    WAITING_GROUP_DEPARTURE,
    TRAVELLING,
    ARRIVING,
    WAITING_GROUP_COMMIT,
    COMPLETE,
    NEEDS_DESTINATION;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null, blank or unknown names all fall back to NONE, and matching is exact, so "Gathering"
     * with a capital letter is unknown.
     */
    public static CastleTransferState fromSerializedName(String value) {
        if (value == null || value.isBlank()) return NONE;
        for (CastleTransferState state : values()) {
            if (state.serializedName().equals(value)) return state;
        }
        return NONE;
    }

    /**
     * Only NONE and COMPLETE count as idle.
     */
    public boolean isActive() {
        return this != NONE && this != COMPLETE;
    }
}
