package com.brirerio.mod.client.storage;

import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen of the wicker basket: one chest row, eight of its nine slots used, above the
 * player inventory.
 */
public final class WickerBasketScreen extends AbstractContainerScreen<WickerBasketScreenHandler> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    public WickerBasketScreen(WickerBasketScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // One chest row (35 high) above the 96-high player inventory part of the chest panel.
        this.imageWidth = 176;
        this.imageHeight = 132;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        context.blit(BACKGROUND, x, y, 0, 0, this.imageWidth, 35);
        context.blit(BACKGROUND, x, y + 35, 0, 126, this.imageWidth, 96);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        this.renderTooltip(context, mouseX, mouseY);
    }
}
