/*
 * A container screen for the stationary cannon, built the same way as the field cannon view but
 * with its own background and placements. renderBg draws the texture, a scaled render of the
 * stationary cannon item and two slot frames. It passes each frame's ghost hint whether that slot
 * is filled: slot 1 pairs with a stone cannonball and slot 0 with gunpowder. Labels are drawn
 * without shadow in panel coordinates, and the hover tooltip comes after everything else.
 */
package com.brirerio.mod.client.screen.machine.cannon;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.screen.machine.cannon.StationaryCannonScreenHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class StationaryCannonScreen extends AbstractContainerScreen<StationaryCannonScreenHandler> {
    private static final ResourceLocation BACKGROUND =
            BrireRio.id("textures/gui/stationary_cannon_inventory.png");
    private static final ResourceLocation SLOT_FRAME =
            BrireRio.id("textures/gui/cannon_machine_slot.png");

    public StationaryCannonScreen(StationaryCannonScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        // A panel height of 190 leaves room above the player inventory, whose label is placed at y
        // 86.
        this.imageHeight = 190;

        this.titleLabelX = 8;
        this.titleLabelY = 6;

        this.inventoryLabelX = 8;
        this.inventoryLabelY = 86;
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Opaque white clears any colour tint left by earlier drawing before the background is
        // blitted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        context.blit(BACKGROUND, x, y, 0.0F, 0.0F, this.imageWidth, this.imageHeight, 256, 256);

        // A scale of 5.15 turns the 16-pixel icon into about 82 pixels, drawn from 48,12 inside
        // the panel.
        drawScaledMachineItem(context, ModItems.STATIONARY_CANNON.getDefaultInstance(), x + 48, y + 12, 5.15F);

        // The ammunition frame sits at the left edge and the gunpowder frame at the right. Each
        // ghost item is offset one pixel into its 18-pixel frame.
        context.blit(SLOT_FRAME, x + 14, y + 28, 0.0F, 0.0F, 18, 18, 18, 18);
        context.blit(SLOT_FRAME, x + 144, y + 56, 0.0F, 0.0F, 18, 18, 18, 18);
        CannonGuiRenderUtil.drawGhostItem(
                context,
                ModItems.STONE_CANNONBALL.getDefaultInstance(),
                x + 15,
                y + 29,
                this.menu.getSlot(1).hasItem()
        );
        CannonGuiRenderUtil.drawGhostItem(
                context,
                Items.GUNPOWDER.getDefaultInstance(),
                x + 145,
                y + 57,
                this.menu.getSlot(0).hasItem()
        );
    }

    /**
     * Pushing and popping the pose confines the translate and scale to this item. z 40 keeps it in
     * front of the background texture.
     */
    private static void drawScaledMachineItem(GuiGraphics context, ItemStack stack, int x, int y, float scale) {
        context.pose().pushPose();
        context.pose().translate(x, y, 40.0D);
        context.pose().scale(scale, scale, 1.0F);
        context.renderItem(stack, 0, 0);
        context.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        // No shadow is drawn, and the positions are relative to the panel corner.
        context.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        context.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        // The tooltip is drawn after super.render so it is not covered by slots or items.
        this.renderTooltip(context, mouseX, mouseY);
    }
}
