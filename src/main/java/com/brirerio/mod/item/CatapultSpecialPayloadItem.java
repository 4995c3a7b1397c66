/*
 * A block item that adds two gray translated tooltip lines, built from a key given at
 * construction, ahead of whatever lines the base item adds.
 */
package com.brirerio.mod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public final class CatapultSpecialPayloadItem extends BlockItem {
    private final String tooltipKey;

    public CatapultSpecialPayloadItem(Block block, Item.Properties settings, String tooltipKey) {
        super(block, settings);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext world, List<Component> tooltip, TooltipFlag context) {
        // For a key "k" the lookups are "k.line1" then "k.line2"; a null key becomes "null.line1"
        // through string concatenation.
        tooltip.add(Component.translatable(tooltipKey + ".line1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(tooltipKey + ".line2").withStyle(ChatFormatting.GRAY));
        // Calling the base method last places its lines after the two custom ones.
        super.appendHoverText(stack, world, tooltip, context);
    }
}
