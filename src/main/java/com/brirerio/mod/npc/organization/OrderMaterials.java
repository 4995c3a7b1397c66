/*
 * Gives the item tied to each kingdom order style, such as gold ingots for GOLD. NONE has no
 * material and yields null, so callers must handle a null result. The exhaustive switch makes a
 * new OrderStyle constant a compile error until it is mapped here.
 */
package com.brirerio.mod.npc.organization;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class OrderMaterials {
    private OrderMaterials() {
    }

    @Nullable
    public static Item materialFor(OrderStyle style) {
        return switch (style) {
            case GOLD -> Items.GOLD_INGOT;
            case COPPER -> Items.COPPER_INGOT;
            case IRON -> Items.IRON_INGOT;
            case DIAMOND -> Items.DIAMOND;
            case REDSTONE -> Items.REDSTONE;
            case AMETHYST -> Items.AMETHYST_SHARD;
            case LAPIS -> Items.LAPIS_LAZULI;
            case EMERALD -> Items.EMERALD;
            case QUARTZ -> Items.QUARTZ;
            case COAL -> Items.COAL;
            case NETHERITE -> Items.NETHERITE_INGOT;
            case NONE -> null;
        };
    }
}
