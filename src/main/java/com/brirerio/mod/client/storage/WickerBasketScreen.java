package com.brirerio.mod.client.storage;

import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen of the wicker basket: one row of eight slots above the player inventory.
 */
public final class WickerBasketScreen extends AbstractContainerScreen<WickerBasketScreenHandler> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/hopper.png");

    public WickerBasketScreen(WickerBasketScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // The panel is the 176 by 133 hopper panel; the player inventory label sits above its rows.
        this.imageWidth = 176;
        this.imageHeight = 133;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        context.blit(BACKGROUND, x, y, 0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        this.renderTooltip(context, mouseX, mouseY);
    }
}
