/*
 * Gives a block item a display name and two grey tooltip lines taken from a translation key passed
 * in at construction, not from the block's own key. The last dot-separated segment of that key
 * selects which cannonball tooltip keys are used, and the standard block item tooltip is appended
 * after them.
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

/** Block item with tooltips whose name comes from a given translation key instead of the block's. */
public final class CannonballBlockItem extends BlockItem {

    private final String translationKey;

    public CannonballBlockItem(Block block, Properties settings, String translationKey) {
        super(block, settings);
        this.translationKey = translationKey;
    }

    @Override
    public String getDescriptionId() {
        // Overriding this makes the item's name translate from the supplied key.
        return translationKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        // Keeps the text after the last dot: a key ending in ".stone" yields "stone" and the key
        // "tooltip.medieval-machinery.cannonball.stone.line1". With no dot, lastIndexOf gives -1,
        // so the whole key is used.
        String id = translationKey.substring(translationKey.lastIndexOf('.') + 1);
        tooltip.add(Component.translatable("tooltip.medieval-machinery.cannonball." + id + ".line1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.medieval-machinery.cannonball." + id + ".line2")
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, type);
    }
}
