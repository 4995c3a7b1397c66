package com.brirerio.mod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class CatapultSpecialPayloadItem extends BlockItem {
    private final String tooltipKey;

    public CatapultSpecialPayloadItem(Block block, Item.Properties settings, String tooltipKey) {
        super(block, settings);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag context) {
        tooltip.add(Component.m_237115_(tooltipKey + ".line1").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(tooltipKey + ".line2").m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, world, tooltip, context);
    }
}
