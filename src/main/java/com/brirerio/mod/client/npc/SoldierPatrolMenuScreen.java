/*
 * Small non-pausing menu for a soldier's patrol route, with buttons to start editing waypoints in
 * the world, delete the route, or go back. The waypoint count passed in is shown under the title
 * and decides whether delete is enabled. After a delete the screen sets its own count to zero and
 * rebuilds its buttons, without waiting for new server data.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SoldierPatrolMenuScreen extends Screen {
    private final int soldierEntityId;
    private final int currentOrderOrdinal;
    /**
     * Not final because a delete zeroes it locally.
     */
    private int waypointCount;

    public SoldierPatrolMenuScreen(int soldierEntityId, int currentOrderOrdinal, int waypointCount) {
        super(Component.translatable("screen.medieval-machinery.patrol.title"));
        this.soldierEntityId = soldierEntityId;
        this.currentOrderOrdinal = currentOrderOrdinal;
        // Negative counts are clamped to 0 for both the label and the delete check.
        this.waypointCount = Math.max(0, waypointCount);
    }

    @Override
    protected void init() {
        this.rebuildButtons();
    }

    private void rebuildButtons() {
        // Clearing first lets a rebuild after delete replace the buttons instead of stacking
        // duplicates.
        this.clearWidgets();
        int cx = this.width / 2;
        // Buttons start 48 pixels above centre and step down 26 pixels each.
        int top = this.height / 2 - 48;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.patrol.edit"), b -> {
            ClientSoldierNetworking.startPatrolEditing(this.soldierEntityId);
            // Closes to the world so waypoints can be placed there.
            if (this.minecraft != null) {
                this.minecraft.setScreen(null);
            }
        }).bounds(cx - 104, top, 208, 20).build());
        Button delete = this.addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.patrol.delete"), b -> {
            ClientSoldierNetworking.clearPatrolRoute(this.soldierEntityId);
            this.waypointCount = 0;
            this.rebuildButtons();
        }).bounds(cx - 104, top + 26, 208, 20).build());
        // Enabled only while the route has waypoints; after a delete it turns disabled in the
        // rebuilt set.
        delete.active = this.waypointCount > 0;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(cx - 104, top + 52, 208, 20)
            .build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Order matters: background first, then title and count, then super.render draws the
        // widgets on top.
        super.renderBackground(context, mouseX, mouseY, delta);
        int cx = this.width / 2;
        int titleY = this.height / 2 - 82;
        context.drawString(this.font, this.title, cx - this.font.width(this.title) / 2, titleY, 0xffffff);
        Component count = Component.translatable("screen.medieval-machinery.patrol.waypoints", this.waypointCount);
        context.drawString(this.font, count, cx - this.font.width(count) / 2, titleY + 14, 0xd0d0d0);
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render; skipped here so super.render does not repeat it.
    }
}
