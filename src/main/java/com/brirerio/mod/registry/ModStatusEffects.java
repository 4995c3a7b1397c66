/*
 * Registers one display mob effect for each OrderStyle except NONE, colored by color(), and hands
 * the resulting holders to RegisteredContent.bindOrderSetEffects keyed by style.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.item.OrderSetDisplayEffect;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.platform.RegisteredContent;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;

public final class ModStatusEffects {

    private ModStatusEffects() {
    }

    public static void register() {
        // The EnumMap keeps its entries in enum order and never gets a NONE key.
        Map<OrderStyle, Holder<MobEffect>> effects = new EnumMap<>(OrderStyle.class);
        for (OrderStyle style : OrderStyle.values()) {
            if (style == OrderStyle.NONE) {
                continue;
            }
            // Each id is "order_set_" followed by the style's serialized name, so two styles with
            // the same serialized name would ask for the same id.
            Holder<MobEffect> effect = Registry.registerForHolder(
                    BuiltInRegistries.MOB_EFFECT,
                    BrireRioCore.id("order_set_" + style.getSerializedName()),
                    new OrderSetDisplayEffect(color(style))
            );
            effects.put(style, effect);
        }
        RegisteredContent.bindOrderSetEffects(effects);
    }

    /**
     * Returns an RGB color per style. NONE is listed only because the switch has no default and
     * must cover every constant; register skips NONE, so it never asks for that color.
     */
    private static int color(OrderStyle style) {
        return switch (style) {
            case GOLD -> 0xD8A928;
            case COPPER -> 0xB86B3D;
            case IRON -> 0xC8C8C8;
            case DIAMOND -> 0x62D5E8;
            case REDSTONE -> 0xB02E26;
            case AMETHYST -> 0x8F5CC2;
            case LAPIS -> 0x345EC3;
            case EMERALD -> 0x3AA655;
            case QUARTZ -> 0xEEE6D4;
            case COAL -> 0x444444;
            case NETHERITE -> 0x6B3D46;
            case NONE -> 0xFFFFFF;
        };
    }
}
