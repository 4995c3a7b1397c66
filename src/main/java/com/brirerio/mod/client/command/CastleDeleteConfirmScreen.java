/*
 * Shows a yes/no prompt for deleting one castle, with both buttons returning to the screen that
 * opened it. Yes first asks ClientCommandGroupStatus to delete the castle by its id and then
 * closes. Closing restores the parent screen instead of clearing the screen.
 */
package com.brirerio.mod.client.command;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks before a former castle is deleted. Either answer returns to the castle list.
 */
public final class CastleDeleteConfirmScreen extends Screen {
    private final Screen parent;
    private final ClientCommandGroupStatus.Castle castle;

    public CastleDeleteConfirmScreen(Screen parent, ClientCommandGroupStatus.Castle castle) {
        super(Component.translatable("screen.medieval-machinery.castle_manager.delete"));
        this.parent = parent;
        this.castle = castle;
    }

    @Override
    protected void init() {
        // Both 100-wide buttons sit 30 pixels below the centre with an 8-pixel gap: yes spans
        // centre-104 to centre-4, and no spans centre+4 to centre+104.
        int y = this.height / 2 + 30;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> {
            ClientCommandGroupStatus.deleteCastle(this.castle.id());
            this.onClose();
        }).bounds(this.width / 2 - 104, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> this.onClose())
                .bounds(this.width / 2 + 4, y, 100, 20).build());
    }

    @Override
    public void onClose() {
        // When no client is attached to the screen, the switch is skipped.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Called on super because this class's renderBackground is empty; super.render below would
        // call that empty override, so the background is drawn exactly once, here.
        super.renderBackground(context, mouseX, mouseY, delta);
        // The title sits 54 pixels above the centre and the castle name 22 above it, both clear of
        // the buttons at +30.
        context.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 54, 0xFFFFFF);
        context.drawCenteredString(this.font, Component.literal(this.castle.name()), this.width / 2, this.height / 2 - 22, 0xDDDDDD);
        super.render(context, mouseX, mouseY, delta);
    }
}
