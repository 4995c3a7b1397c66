/*
 * Lists the main-order styles a kingdom can take, with NONE meaning no order. Each serializes as
 * its lowercase constant name. fromSerializedName maps null, blank or unknown text back to NONE.
 */
package com.brirerio.mod.npc.organization;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum OrderStyle implements StringRepresentable {
    NONE,
    GOLD,
    COPPER,
    IRON,
    DIAMOND,
    REDSTONE,
    AMETHYST,
    LAPIS,
    EMERALD,
    QUARTZ,
    COAL,
    NETHERITE;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static OrderStyle fromSerializedName(String value) {
        if (value == null || value.isBlank()) return NONE;
        for (OrderStyle style : values()) {
            if (style.getSerializedName().equals(value)) return style;
        }
        return NONE;
    }
}
