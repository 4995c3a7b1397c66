/*
 * A confirmation dialog that asks the receiving player to accept or refuse a soldier or troop
 * transfer, identified by the request UUID. Both buttons go through respond, which sends the
 * answer with ForgeSoldierNetworking.respondTransfer and then clears the screen. Closing the
 * screen without answering sends a refusal. The responded flag makes sure a screen replies at most
 * once.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.network.ForgeSoldierNetworking;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SoldierTransferConfirmScreen extends Screen {
    private final UUID requestId;
    private final String sourceName;
    private final String soldierName;
    private final boolean withTroop;
    private final String groupName;
    private final int memberCount;
    /**
     * Set by respond before the network call, and checked by onClose, so a close after an answer
     * does not send a second refusal.
     */
    private boolean responded;

    public SoldierTransferConfirmScreen(UUID requestId, String sourceName, String soldierName, boolean withTroop, String groupName, int memberCount) {
        super(Component.translatable(withTroop ? "screen.medieval-machinery.soldier_transfer.troop_title" : "screen.medieval-machinery.soldier_transfer.title"));
        this.requestId = requestId;
        this.sourceName = sourceName;
        this.soldierName = soldierName;
        this.withTroop = withTroop;
        // A null group name becomes an empty string so the troop line still gets a text argument.
        this.groupName = groupName == null ? "" : groupName;
        // A negative count is shown as 0, so -3 becomes 0.
        this.memberCount = Math.max(0, memberCount);
    }

    @Override
    protected void init() {
        // Two 100-wide buttons sit 30 pixels below the centre with an 8-pixel gap between them:
        // Accept spans centre-104 to centre-4 and Cancel spans centre+4 to centre+104.
        int y = this.height / 2 + 30;
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.accept"), button -> this.respond(true))
                        .bounds(this.width / 2 - 104, y, 100, 20)
                        .build()
        );
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.cancel"), button -> this.respond(false))
                        .bounds(this.width / 2 + 4, y, 100, 20)
                        .build()
        );
    }

    /**
     * Answers at most once: later calls from either button or from onClose return at once.
     */
    private void respond(boolean accepted) {
        if (this.responded) {
            return;
        }
        this.responded = true;
        ForgeSoldierNetworking.respondTransfer(this.requestId, accepted);
        // setScreen(null) closes the dialog and returns to the game view.
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // An unanswered close is sent as a refusal, and respond closes the screen itself. The
        // default close runs only once an answer has been sent.
        if (!this.responded) {
            this.respond(false);
        } else {
            super.onClose();
        }
    }

    /**
     * Left empty because the background is drawn explicitly at the start of render instead.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Calls the inherited version directly, because the override above does nothing.
        super.renderBackground(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 54, 0xFFFFFF);
        context.drawCenteredString(this.font,
                Component.translatable(
                        this.withTroop
                                ? "screen.medieval-machinery.soldier_transfer.troop_question"
                                : "screen.medieval-machinery.soldier_transfer.question",
                        this.sourceName, this.soldierName),
                this.width / 2, this.height / 2 - 22, 0xDDDDDD);
        // The group line is shown only for troop transfers, 14 pixels below the question.
        if (this.withTroop) {
            context.drawCenteredString(this.font,
                    Component.translatable("screen.medieval-machinery.soldier_transfer.troop_members", this.groupName, this.memberCount),
                    this.width / 2, this.height / 2 - 8, 0xAAAAAA);
        }
        // Drawn last so the buttons appear over the background.
        super.render(context, mouseX, mouseY, delta);
    }
}
