/*
 * Lets the player send a soldier either to another online player, leaving out the player themself,
 * or to a castle listed by ClientCommandGroupStatus. init rebuilds the player list and a column of
 * buttons for each target. Each target button sends its request through ClientSoldierNetworking
 * and returns to the parent screen. When troop transfer is allowed, a toggle switches between
 * single and troop mode. That mode is read only by the player buttons, at the moment one is
 * clicked. render draws the headings, a divider and hints for empty lists under the buttons.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.command.ClientCommandGroupStatus;
import com.brirerio.mod.client.network.ClientSoldierNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public final class SoldierTransferSelectScreen extends Screen {
    private final Screen parent;
    private final int soldierEntityId;
    private final String soldierName;
    private final boolean canTransferTroop;
    /**
     * Not reset in init, so the chosen mode survives when the screen is resized and init runs
     * again.
     */
    private boolean transferTroop;
    /**
     * Filled in init and checked in render to decide whether the no-players hint is shown.
     */
    private final List<PlayerInfo> candidates = new ArrayList<>();

    public SoldierTransferSelectScreen(Screen parent, int soldierEntityId, String soldierName, boolean canTransferTroop) {
        super(Component.translatable("screen.medieval-machinery.soldier_transfer.select_title"));
        this.parent = parent;
        this.soldierEntityId = soldierEntityId;
        this.soldierName = soldierName;
        this.canTransferTroop = canTransferTroop;
    }

    @Override
    protected void init() {
        // init can run more than once, for example on resize, so the list is emptied to avoid
        // duplicate entries.
        this.candidates.clear();
        // If the connection or the local player is missing, the list stays empty and only the
        // no-players hint appears.
        if (this.minecraft != null && this.minecraft.getConnection() != null && this.minecraft.player != null) {
            for (PlayerInfo entry : this.minecraft.getConnection().getOnlinePlayers()) {
                if (entry.getProfile().getId().equals(this.minecraft.player.getUUID())) {
                    continue;
                }
                this.candidates.add(entry);
            }
        }
        // Names are sorted without regard to case, so "alice" comes before "Bob".
        this.candidates.sort(Comparator.comparing(player -> player.getProfile().getName(), String.CASE_INSENSITIVE_ORDER));

        // Two 150-wide columns sit 28 pixels apart around the centre: the left one spans
        // centre-164 to centre-14 and the right one centre+14 to centre+164. Their midpoints,
        // centre∓89, are where render places the column headings.
        int center = this.width / 2;
        int columnWidth = 150;
        int leftX = center - columnWidth - 14;
        int rightX = center + 14;
        int startY = 72;

        if (this.canTransferTroop) {
            // The toggle flips the mode and relabels its own button to match.
            this.addRenderableWidget(Button.builder(this.transferModeText(), button -> {
                this.transferTroop = !this.transferTroop;
                button.setMessage(this.transferModeText());
            }).bounds(leftX, 46, columnWidth, 20).build());
        }

        // At most seven players are shown, in rows 22 pixels apart from y=72, so the seventh row
        // sits at 72+6*22=204.
        int shownPlayers = Math.min(this.candidates.size(), 7);
        for (int i = 0; i < shownPlayers; i++) {
            PlayerInfo entry = this.candidates.get(i);
            int y = startY + i * 22;
            this.addRenderableWidget(Button.builder(Component.literal(entry.getProfile().getName()), button -> {
                // transferTroop is read when the button is clicked, so a toggle made after init
                // still applies.
                ClientSoldierNetworking.requestSoldierTransfer(this.soldierEntityId, entry.getProfile().getId(), this.transferTroop);
                if (this.minecraft != null) {
                    this.minecraft.setScreen(this.parent);
                }
            }).bounds(leftX, y, columnWidth, 20).build());
        }

        // Sorted as a copy, so the list returned by castles() is left unchanged.
        List<ClientCommandGroupStatus.Castle> castles = new ArrayList<>(ClientCommandGroupStatus.castles());
        castles.sort(Comparator.comparing(ClientCommandGroupStatus.Castle::name, String.CASE_INSENSITIVE_ORDER));
        int shownCastles = Math.min(castles.size(), 7);
        for (int i = 0; i < shownCastles; i++) {
            ClientCommandGroupStatus.Castle castle = castles.get(i);
            int y = startY + i * 22;
            this.addRenderableWidget(Button.builder(Component.literal(castle.name()), button -> {
                ClientSoldierNetworking.requestCastleTransfer(this.soldierEntityId, castle.id());
                if (this.minecraft != null) {
                    this.minecraft.setScreen(this.parent);
                }
            }).bounds(rightX, y, columnWidth, 20).build());
        }

        // The Back button sits 12 pixels below the longer column. With 3 players and 7 castles it
        // is at 72+7*22+12=238, and with no entries at 84.
        int bottom = startY + Math.max(shownPlayers, shownCastles) * 22 + 12;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.onClose())
                .bounds(center - 50, bottom, 100, 20)
                .build());
    }

    private Component transferModeText() {
        return Component.translatable(this.transferTroop
                ? "screen.medieval-machinery.soldier_transfer.mode_troop"
                : "screen.medieval-machinery.soldier_transfer.mode_single");
    }

    /**
     * Returns to the parent screen rather than closing to the game. The Back button and every
     * target button land here too.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The own override is empty so that super.render does not draw the background a second time.
        super.renderBackground(context, mouseX, mouseY, delta);
        int center = this.width / 2;
        context.drawCenteredString(this.font, this.title, center, 14, 0xFFFFFF);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.soldier_transfer.select_for", this.soldierName),
                center, 28, 0xCCCCCC);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.soldier_transfer.players"),
                center - 89, 58, 0xFFFFFF);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.soldier_transfer.castles"),
                center + 89, 58, 0xFFFFFF);
        // A 2-pixel divider runs down the centre from y=50 to the smaller of height-42 and 238. In
        // a window 200 pixels high it ends at 158.
        context.fill(center - 1, 50, center + 1, Math.min(this.height - 42, 238), 0xFF777777);
        if (this.candidates.isEmpty()) {
            context.drawCenteredString(this.font,
                    Component.translatable("screen.medieval-machinery.soldier_transfer.no_players"),
                    center - 89, 86, 0xAAAAAA);
        }
        // Checks the current castle list rather than the copy taken in init.
        if (ClientCommandGroupStatus.castles().isEmpty()) {
            context.drawCenteredString(this.font,
                    Component.translatable("screen.medieval-machinery.soldier_transfer.no_castles"),
                    center + 89, 86, 0xAAAAAA);
        }
        // Draws the buttons. The empty renderBackground below keeps this call from repainting the
        // background over the text.
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }
}
