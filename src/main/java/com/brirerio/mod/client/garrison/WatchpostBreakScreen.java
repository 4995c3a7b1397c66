/*
 * Modal choice shown for a watchpost that is being broken. One button sends action 0 (move) and
 * the other action 1 (dissolve) through WatchpostBreakClient, then the screen closes. Escape is
 * disabled, so the player leaves by choosing, and the game is not paused underneath. render dims
 * the world and draws the title, castle name and hint around the buttons from the same anchor that
 * init uses.
 */
package com.brirerio.mod.client.garrison;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class WatchpostBreakScreen extends Screen {
    private final BlockPos watchpostPos;
    private final String castleName;

    public WatchpostBreakScreen(BlockPos watchpostPos, String castleName) {
        super(Component.translatable("gui.medieval-machinery.watchpost.break.title"));
        // Stores an immutable copy so that a mutable position passed in cannot shift later.
        this.watchpostPos = watchpostPos.immutable();
        // A null name becomes empty so the translated castle line still has an argument.
        this.castleName = castleName == null ? "" : castleName;
    }

    @Override
    protected void init() {
        // Layout is anchored 70 px above the vertical middle, the same as in render. For example,
        // a height of 240 gives top 50 and puts the buttons at y 100 and 128.
        int center = this.width / 2;
        int top = this.height / 2 - 70;
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.watchpost.break.move"),
                button -> choose(0)
        ).bounds(center - 120, top + 50, 240, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.watchpost.break.dissolve"),
                button -> choose(1)
        ).bounds(center - 120, top + 78, 240, 20).build());
    }

    private void choose(int action) {
        WatchpostBreakClient.send(watchpostPos, action);
        onClose();
    }

    /**
     * Emptied because Screen.render would otherwise draw the background again over the dim layer
     * and text.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        // Semi-transparent black (alpha 0xAA) darkens the world further behind the text.
        context.fill(0, 0, this.width, this.height, 0xAA000000);
        int center = this.width / 2;
        int top = this.height / 2 - 70;
        context.drawCenteredString(this.font, this.title, center, top, 0xFFFFFF);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.watchpost.break.castle", castleName), center, top + 22, 0xD8D8D8);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.watchpost.break.hint"), center, top + 140, 0xB0B0B0);
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape cannot close the screen, so the player must pick move or dissolve.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
