/*
 * A modal text-entry screen that names a group slot. OK or Enter sends createGroup when the
 * snapshot has no group at that slot and renameGroup otherwise. It then returns to the parent and
 * requests a fresh group status. Blank input sends nothing but still closes.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CommandGroupRenameScreen extends Screen {
    private final Screen parent;
    private final int group;
    private EditBox field;

    public CommandGroupRenameScreen(Screen parent, int group) {
        super(Component.translatable("screen.medieval-machinery.command.group.rename"));
        this.parent = parent;
        this.group = group;
    }

    @Override
    protected void init() {
        int panelWidth = 250;
        int left = (this.width - panelWidth) / 2;
        // Vertically centres a 108-pixel-tall layout; render repeats the same maths so the drawn
        // panel lines up with these widgets.
        int top = (this.height - 108) / 2;
        int y = top + 36;

        this.field = new EditBox(this.font, left + 18, y, panelWidth - 36, 20,
                Component.translatable("screen.medieval-machinery.command.group.name"));
        this.field.setMaxLength(24);
        this.field.setValue(CommandGroupPreferences.customName(this.group));
        this.addRenderableWidget(this.field);
        // Focuses both the screen and the box so typing goes straight into the field without a
        // click.
        this.setFocused(this.field);
        this.field.setFocused(true);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.ok"), b -> this.saveAndClose())
                .bounds(left + 18, top + 70, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(left + panelWidth - 118, top + 70, 100, 20)
                .build());
    }

    private void saveAndClose() {
        // Trimmed, so input that is only whitespace counts as blank and sends nothing.
        String name = this.field == null ? "" : this.field.getValue().trim();
        if (!name.isEmpty()) {
            // Chooses create or rename by whether the cached snapshot has a group at this slot.
            if (ClientCommandGroupStatus.group(this.group) == null) ClientSoldierCommandNetworking.createGroup(this.group, name);
            else ClientSoldierCommandNetworking.renameGroup(this.group, name);
        }
        this.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys submit; other keys go to default handling, which includes typing into
        // the focused field.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            this.saveAndClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
            // The refresh is requested after switching back so the parent can show the new name
            // once the reply arrives.
            ClientCommandGroupStatus.request();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        int panelWidth = 250;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - 108) / 2;
        // Translucent grey panel 104 pixels tall; the title is drawn on it in dark grey without a
        // shadow.
        context.fill(left, top, left + panelWidth, top + 104, 0xDDC6C6C6);
        context.drawString(this.font, this.title, this.width / 2 - this.font.width(this.title) / 2, top + 14, 0x404040, false);
        super.render(context, mouseX, mouseY, delta);
    }
}
