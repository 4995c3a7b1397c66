/*
 * Asks the player to accept or decline a group transfer, showing the source name, group name and
 * member count. Exactly one reply per screen goes to the server, keyed by requestId. Accept,
 * cancel and closing all pass through the responded flag, and closing without a choice counts as a
 * decline.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CommandGroupTransferConfirmScreen extends Screen {
    private final UUID requestId;
    private final String sourceName;
    private final String groupName;
    private final int memberCount;
    /**
     * Set on the first reply so later button presses, or the close that follows, don't send a
     * second one.
     */
    private boolean responded;

    public CommandGroupTransferConfirmScreen(UUID requestId, String sourceName, String groupName, int memberCount) {
        super(Component.translatable("screen.medieval-machinery.command.group_transfer_confirm.title"));
        this.requestId = requestId;
        this.sourceName = sourceName;
        this.groupName = groupName;
        this.memberCount = memberCount;
    }

    @Override
    protected void init() {
        int y = this.height / 2 + 30;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.accept"), button -> this.respond(true))
                .bounds(this.width / 2 - 104, y, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.respond(false))
                .bounds(this.width / 2 + 4, y, 100, 20)
                .build());
    }

    private void respond(boolean accepted) {
        if (this.responded) return;
        this.responded = true;
        ClientSoldierCommandNetworking.respondGroupTransfer(this.requestId, accepted);
        if (this.minecraft != null) {
            // Closes to the game rather than to a parent screen; responded is already set, so
            // onClose sends nothing further if it runs.
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // Escape or any other close without a button press sends a decline, so the request still
        // gets an answer.
        if (!this.responded) {
            this.responded = true;
            ClientSoldierCommandNetworking.respondGroupTransfer(this.requestId, false);
        }
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        // Title, question and member-count lines sit at fixed offsets above centre, clear of the
        // buttons at centre plus 30.
        context.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 54, 0xFFFFFF);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.command.group_transfer_confirm.question",
                        this.sourceName, this.groupName),
                this.width / 2, this.height / 2 - 22, 0xDDDDDD);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.command.group_transfer_confirm.members",
                        this.memberCount),
                this.width / 2, this.height / 2 - 8, 0xAAAAAA);
        super.render(context, mouseX, mouseY, delta);
    }
}
