/*
 * A shield item that carries one order style, fixed at construction and read back through
 * getOrderStyle.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.npc.organization.OrderStyle;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;

public final class OrderShieldItem extends ShieldItem {
    private final OrderStyle style;

    public OrderShieldItem(OrderStyle style, Item.Properties settings) {
        super(settings);
        // A null style falls back to NONE, so getOrderStyle never returns null.
        this.style = style == null ? OrderStyle.NONE : style;
    }

    public OrderStyle getOrderStyle() {
        return style;
    }
}
