/*
 * Dialog for renaming a soldier, drawn as a grey bevelled panel around an edit box prefilled with
 * the current name. OK or Enter sends the new name, while Cancel, Escape or onClose send nothing.
 * Every path goes through finish, which asks the server to open the soldier's inventory and then
 * clears the client screen. A finishing flag limits finish to one run, so repeated triggers send
 * at most one rename and one inventory request.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SoldierRenameScreen extends Screen {
    private final int soldierEntityId;
    private final String originalName;
    private EditBox nameField;
    private boolean finishing;

    public SoldierRenameScreen(int soldierEntityId, String originalName) {
        super(Component.translatable("screen.medieval-machinery.soldier.rename_title"));
        this.soldierEntityId = soldierEntityId;
        // A null name becomes the empty string, so the edit box always gets a value.
        this.originalName = originalName == null ? "" : originalName;
    }

    @Override
    protected void init() {
        int panelWidth = 260;
        int left = (this.width - panelWidth) / 2;
        // The panel is centred with a height of 116 in init, render and renderBackground alike;
        // all three must agree for the widgets to sit on the panel.
        int top = (this.height - 116) / 2;

        this.nameField = new EditBox(
            this.font,
            left + 20,
            top + 40,
            panelWidth - 40,
            20,
            Component.translatable("screen.medieval-machinery.soldier.name")
        );
        // Set before setValue, so a longer original name is cut to 32 characters.
        this.nameField.setMaxLength(32);
        this.nameField.setValue(this.originalName);
        this.addRenderableWidget(this.nameField);
        // Focusing both the screen and the box lets typing go straight to the field.
        this.setFocused(this.nameField);
        this.nameField.setFocused(true);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.ok"), b -> finish(true))
            .bounds(left + 20, top + 72, 104, 20)
            .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> finish(false))
            .bounds(left + panelWidth - 124, top + 72, 104, 20)
            .build());
    }

    private void finish(boolean save) {
        if (this.finishing) {
            return;
        }
        this.finishing = true;
        if (save) {
            // With no edit box, an empty name is sent.
            ClientSoldierNetworking.renameSoldier(this.soldierEntityId, this.nameField == null ? "" : this.nameField.getValue());
        }
        // The inventory request goes out for both save and cancel, before this screen is cleared.
        ClientSoldierNetworking.openSoldierInventory(this.soldierEntityId);
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked before super.keyPressed, so Enter and keypad Enter save even while the edit box
        // has focus.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            finish(true);
            return true;
        }
        // Escape is routed through finish(false) rather than the default close handling.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            finish(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        finish(false);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int top = (this.height - 116) / 2;

        super.render(context, mouseX, mouseY, delta);

        int titleX = this.width / 2 - this.font.width(this.title) / 2;
        // Drawn after super.render in a dark colour without shadow, so it sits on the light panel
        // above everything else.
        context.drawString(this.font, this.title, titleX, top + 14, 0x303030, false);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        int panelWidth = 260;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - 116) / 2;

        // A 260 by 112 grey fill, then 2-pixel white top and left edges and dark bottom and right
        // edges give a raised look.
        context.fill(left, top, left + panelWidth, top + 112, 0xFFC6C6C6);
        context.fill(left, top, left + panelWidth, top + 2, 0xFFFFFFFF);
        context.fill(left, top, left + 2, top + 112, 0xFFFFFFFF);
        context.fill(left, top + 110, left + panelWidth, top + 112, 0xFF555555);
        context.fill(left + panelWidth - 2, top, left + panelWidth, top + 112, 0xFF555555);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
