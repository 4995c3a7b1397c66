/*
 * Maps each order style to a Minecraft dye color.
 */
package com.brirerio.mod.npc.organization;

import net.minecraft.world.item.DyeColor;

public final class OrderHeraldry {
    private OrderHeraldry() {}

    public static DyeColor dyeColor(OrderStyle style) {
        // With no default branch, this switch must name every OrderStyle constant; colors repeat
        // (REDSTONE and NETHERITE give RED, QUARTZ and NONE give WHITE), so a color cannot
        // identify a style.
        return switch (style) {
            case GOLD -> DyeColor.YELLOW;
            case COPPER -> DyeColor.ORANGE;
            case IRON -> DyeColor.LIGHT_GRAY;
            case DIAMOND -> DyeColor.LIGHT_BLUE;
            case REDSTONE -> DyeColor.RED;
            case AMETHYST -> DyeColor.PURPLE;
            case LAPIS -> DyeColor.BLUE;
            case EMERALD -> DyeColor.GREEN;
            case QUARTZ -> DyeColor.WHITE;
            case COAL -> DyeColor.GRAY;
            case NETHERITE -> DyeColor.RED;
            case NONE -> DyeColor.WHITE;
        };
    }
}
