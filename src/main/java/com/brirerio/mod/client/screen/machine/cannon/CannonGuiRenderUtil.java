/*
 * Draws a faded copy of an item in a 16-pixel slot, then covers it with a translucent tint, unless
 * the slot is occupied.
 */
package com.brirerio.mod.client.screen.machine.cannon;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

final class CannonGuiRenderUtil {
    private CannonGuiRenderUtil() {
    }

    static void drawGhostItem(GuiGraphics context, ItemStack stack, int x, int y, boolean occupied) {
        // An occupied slot shows its real item, so nothing is drawn.
        if (occupied) {
            return;
        }

        context.pose().pushPose();
        context.pose().translate(0.0D, 0.0D, 100.0D);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.62F);
        context.renderItem(stack, x, y);
        // Resets the colour so later draws are not left translucent.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Raises the tint above the item's depth so that it covers the icon.
        context.pose().translate(0.0D, 0.0D, 250.0D);
        context.fill(x, y, x + 16, y + 16, 0x58D8D6D1);
        RenderSystem.disableBlend();
        context.pose().popPose();
    }
}
