/*
 * Text-entry dialog for renaming the castle tied to a watchpost. The box is prefilled with the
 * current name and capped at 48 characters. OK or Enter trims the text and sends it through
 * ForgeWatchpostNetworking.rename only if it is non-empty; Cancel or an empty result just closes.
 * A 280 px wide panel is drawn in renderBackground, and init, renderBackground and render each
 * recompute the same left and top so the widgets and title land on it.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class WatchpostRenameScreen extends Screen {
    private final BlockPos watchpostPos;
    private final String currentName;
    private EditBox field;

    public WatchpostRenameScreen(BlockPos watchpostPos, String currentName) {
        super(Component.translatable("gui.medieval-machinery.watchpost.rename_title"));
        this.watchpostPos = watchpostPos.immutable();
        this.currentName = currentName == null ? "" : currentName;
    }

    @Override
    protected void init() {
        int panelWidth = 280;
        int left = (this.width - panelWidth) / 2;
        // Centers a 116 px tall area, while the panel fill below is only 110 px tall.
        int top = (this.height - 116) / 2;

        field = new EditBox(this.font, left + 18, top + 38, panelWidth - 36, 20,
                Component.translatable("gui.medieval-machinery.watchpost.castle_name"));
        field.setMaxLength(48);
        field.setValue(currentName);
        addRenderableWidget(field);
        // Focuses both the screen and the box so typing goes straight into the field.
        setFocused(field);
        field.setFocused(true);

        addRenderableWidget(Button.builder(Component.translatable("gui.ok"), button -> save())
                .bounds(left + 18, top + 74, 112, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + panelWidth - 130, top + 74, 112, 20)
                .build());
    }

    private void save() {
        // field is null if save runs before init, in which case nothing is sent.
        String name = field == null ? "" : field.getValue().trim();
        if (!name.isEmpty()) {
            ForgeWatchpostNetworking.rename(watchpostPos, name);
        }
        onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked before super so Enter saves even while the edit box has focus.
        if (keyCode == 257 || keyCode == 335) { // Enter / KP Enter
            save();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // minecraft is unset before init, so the null check avoids a crash. Setting no screen
        // returns straight to the game.
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        int panelWidth = 280;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - 116) / 2;

        // Light grey fill with a 2 px white top and left edge and a dark grey bottom and right
        // edge, which gives a raised bevel.
        context.fill(left, top, left + panelWidth, top + 110, 0xFFC6C6C6);
        context.fill(left, top, left + panelWidth, top + 2, 0xFFFFFFFF);
        context.fill(left, top, left + 2, top + 110, 0xFFFFFFFF);
        context.fill(left, top + 108, left + panelWidth, top + 110, 0xFF555555);
        context.fill(left + panelWidth - 2, top, left + panelWidth, top + 110, 0xFF555555);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        int top = (this.height - 116) / 2;
        // Drawn after super.render so the title sits above the panel. It is centered by hand and
        // drawn without shadow, 14 px below the panel top.
        context.drawString(this.font, this.title, this.width / 2 - this.font.width(this.title) / 2, top + 14, 0x404040, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
