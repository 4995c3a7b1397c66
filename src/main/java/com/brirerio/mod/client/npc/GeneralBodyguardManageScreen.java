/*
 * Shows a small non-pausing panel for one general with three buttons. The first starts the
 * in-world bodyguard picker, the second asks the server to clear the general's bodyguards, and the
 * third returns to the screen this was opened from. init and render each work out the same centred
 * box from a 340-wide, 154-high size, so the buttons line up with the hand-drawn panel. Those
 * numbers must be changed in both places together.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GeneralBodyguardManageScreen extends Screen {
    private final Screen parent;
    /**
     * Passed unchanged to the picker and to the clear request; this class does no check, but start
     * ignores ids of zero or below.
     */
    private final int generalEntityId;

    public GeneralBodyguardManageScreen(Screen parent, int generalEntityId) {
        super(Component.translatable("screen.medieval-machinery.general_bodyguard.manage_title"));
        this.parent = parent;
        this.generalEntityId = generalEntityId;
    }

    @Override
    protected void init() {
        int panelWidth = 340;
        int left = (this.width - panelWidth) / 2;
        // For example, a 427 by 254 scaled window gives left 43 and top 50, placing the two wide
        // buttons at x 73, 280 wide, at y 114 and 140, and Back at y 172.
        int top = (this.height - 154) / 2;

        // The picker runs as a HUD over the world, so this closes every screen, and the general's
        // inventory menu with it, instead of going back to the parent.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.general_bodyguard.fill_open"), button -> {
            GeneralBodyguardEditorClient.start(generalEntityId);
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.closeContainer();
            }
        }).bounds(left + 30, top + 64, panelWidth - 60, 20).build());

        // Sends the clear request at once and leaves the screen open, with no confirmation step.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.general_bodyguard.clear"), button ->
                ClientSoldierCommandNetworking.clearGeneralBodyguards(generalEntityId)
        ).bounds(left + 30, top + 90, panelWidth - 60, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.onClose())
                .bounds(left + 80, top + 122, 100, 20).build());
    }

    /**
     * Escape and the Back button both lead here, so either returns to the parent instead of
     * closing the GUI.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world ticking while the panel is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float deltaTicks) {
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float deltaTicks) {
        super.renderBackground(context, mouseX, mouseY, deltaTicks);
        int panelWidth = 340;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - 154) / 2;

        // A light grey body with 2-pixel white top and left edges and dark grey bottom and right
        // edges gives the raised panel look.
        context.fill(left, top, left + panelWidth, top + 152, 0xFFC6C6C6);
        context.fill(left, top, left + panelWidth, top + 2, 0xFFFFFFFF);
        context.fill(left, top, left + 2, top + 152, 0xFFFFFFFF);
        context.fill(left, top + 150, left + panelWidth, top + 152, 0xFF555555);
        context.fill(left + panelWidth - 2, top, left + panelWidth, top + 152, 0xFF555555);

        Component hint = Component.translatable("screen.medieval-machinery.general_bodyguard.manage_hint");
        // Text is centred on the window width, which matches the panel only because the panel is
        // centred too; the false argument drops the text shadow.
        context.drawString(this.font, this.title, this.width / 2 - this.font.width(this.title) / 2, top + 14, 0x202020, false);
        context.drawString(this.font, hint, this.width / 2 - this.font.width(hint) / 2, top + 38, 0x303030, false);

        // Called last so the buttons are drawn on top of the panel.
        super.render(context, mouseX, mouseY, deltaTicks);
    }
}
