/*
 * Order kinds that convert to and from their lowercase constant names.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

public enum NpcOrderType {
    IDLE,
    FOLLOW,
    HOLD_POSITION,
    PATROL,
    RETURN_TO_GARRISON,
    MOVE_TO_POSITION,
    OBSERVATION_POINT,
    WORK;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is exact and case-sensitive, so null, blank, unknown or upper-case input such as
     * "FOLLOW" yields IDLE.
     */
    public static NpcOrderType fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return IDLE;
        }
        for (NpcOrderType order : values()) {
            if (order.serializedName().equals(value)) {
                return order;
            }
        }
        return IDLE;
    }
}
