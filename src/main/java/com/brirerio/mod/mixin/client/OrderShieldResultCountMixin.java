/*
 * After each container slot is drawn, adds a fixed count label over a result slot that holds an
 * order shield, whatever the stack's real count is.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.item.OrderShieldItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class OrderShieldResultCountMixin {
  @Inject(method = "renderSlot",
      at = @At("TAIL"))
  private void brireRio$showShieldYield(GuiGraphics context, Slot slot,
      CallbackInfo ci) {
    // Only result slots whose item is an order shield get the label. Every other slot keeps
    // vanilla drawing.
    if (!(slot instanceof ResultSlot) || !(slot.getItem().getItem() instanceof OrderShieldItem)) {
      return;
    }
    Font textRenderer = Minecraft.getInstance().font;
    String amount = "4";
    // Right-aligns the text so it ends at x + 17 and draws it at y + 9 in white, in the slot's
    // bottom-right corner.
    context.drawString(textRenderer, amount,
        slot.x + 17 - textRenderer.width(amount), slot.y + 9, 0xFFFFFF);
  }
}
