/*
 * Shows a confirmation dialog for changing a kingdom's diplomacy stance. It keeps the parent
 * diplomacy screen, the entry and the chosen stance, and draws a dimmed backdrop with the title
 * and message. Confirm passes the entry and stance to the parent's apply method, while cancel and
 * closing both return to the parent screen.
 */
package com.brirerio.mod.client.kingdom;

import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DiplomacyConfirmScreen extends Screen {
    private final DiplomacyScreen parent;
    private final ClientKingdomNetworking.DiplomacyEntry entry;
    private final KingdomDiplomacyStance stance;
    private final Component message;

    DiplomacyConfirmScreen(DiplomacyScreen parent, ClientKingdomNetworking.DiplomacyEntry entry, KingdomDiplomacyStance stance,
                           Component title, Component message) {
        super(title);
        this.parent = parent; this.entry = entry; this.stance = stance; this.message = message;
    }

    @Override protected void init() {
        // The two 105-wide buttons and their 10-pixel gap span 220 pixels, so subtracting 110
        // centres the pair; at width 400 the buttons start at 90 and 205.
        int left = this.width / 2 - 110;
        int y = this.height / 2 + 34;
        // Confirm does not change screens itself; anything after the click is left to
        // parent.apply.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.diplomacy.confirm"), b -> parent.apply(entry, stance))
                .bounds(left, y, 105, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> {
                    if (this.minecraft != null) this.minecraft.setScreen(parent);
                })
                .bounds(left + 115, y, 105, 20).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The translucent fill is drawn before super.render, so the buttons stay visible above the
        // backdrop.
        context.fill(0, 0, this.width, this.height, 0xAA000000);
        context.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 36, 0xFFFFFF);
        context.drawCenteredString(this.font, message, this.width / 2, this.height / 2 - 10, 0xE0E0E0);
        super.render(context, mouseX, mouseY, delta);
    }
    /**
     * Escape returns to the parent rather than closing every screen.
     */
    @Override public void onClose() { if (this.minecraft != null) this.minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
