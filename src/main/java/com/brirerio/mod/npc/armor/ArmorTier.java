/*
 * Enumerates gear availability tiers with lowercase names and classifies each tier two ways:
 * whether it is netherite-upgraded and whether it belongs to the general family.
 */
package com.brirerio.mod.npc.armor;

import java.util.Locale;

/**
 * Availability tiers for style-specific NPC gear.
 */
public enum ArmorTier {
    ORDER,
    NETHERITE_ORDER,
    GENERAL,
    NETHERITE_GENERAL;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * NETHERITE_GENERAL is true here and in isGeneralFamily, while ORDER is false in both.
     */
    public boolean isNetheriteUpgraded() {
        return this == NETHERITE_ORDER || this == NETHERITE_GENERAL;
    }

    public boolean isGeneralFamily() {
        return this == GENERAL || this == NETHERITE_GENERAL;
    }

    /**
     * Null, blank or unknown names fall back to ORDER.
     */
    public static ArmorTier fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return ORDER;
        }
        for (ArmorTier tier : values()) {
            if (tier.serializedName().equals(value)) {
                return tier;
            }
        }
        return ORDER;
    }
}
