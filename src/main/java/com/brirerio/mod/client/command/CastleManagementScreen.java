/*
 * Lists the castles from the latest group-status snapshot, leaving out one fixed id, sorted by
 * name ignoring case and shown seven per page. Each castle gets a disabled name button and a
 * delete button that opens a confirm screen. init builds the widgets and then asks the server for
 * a fresh snapshot, and refreshFromServerSnapshot clears and rebuilds so the list picks up the
 * reply. The paging buttons change the page and rebuild the whole widget set, and rebuild clamps
 * the page so a shrinking list never leaves it past the end.
 */
package com.brirerio.mod.client.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CastleManagementScreen extends Screen {
    private static final int ROWS_PER_PAGE = 7;
    /**
     * A castle with this id is skipped by managedCastles, so it never gets a row or a delete
     * button.
     */
    private static final UUID UNASSIGNED_SCOPE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a551");
    private final Screen parent;
    /**
     * Zero-based page index that survives rebuilds; rebuild clamps it to the pages that exist.
     */
    private int page;

    public CastleManagementScreen(Screen parent) {
        super(Component.translatable("screen.medieval-machinery.castle_manager.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        rebuild();
        // The request goes out after the first build, so the screen shows the cached snapshot
        // until refreshFromServerSnapshot runs on the reply.
        ClientCommandGroupStatus.request();
    }

    public void refreshFromServerSnapshot() {
        // Clearing first is required because rebuild only adds widgets; without it, old rows would
        // stay on screen under the new ones.
        clearWidgets();
        rebuild();
    }

    private void rebuild() {
        List<ClientCommandGroupStatus.Castle> castles = managedCastles();
        // Ceiling division with a floor of one page: 0 castles gives 1 page, 7 gives 1, and 8
        // gives (8+6)/7 = 2.
        int pageCount = Math.max(1, (castles.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Clamps page into [0, pageCount-1]. For example, if deletions drop the list from 15 to 7
        // entries while on page index 2, page becomes 0.
        this.page = Math.max(0, Math.min(this.page, pageCount - 1));
        // The panel is 430 wide but shrinks to keep 16 pixels free on each side of a narrow
        // window.
        int panelWidth = Math.min(430, this.width - 32);
        int left = this.width / 2 - panelWidth / 2;
        int top = Math.max(42, this.height / 2 - 112);
        int from = this.page * ROWS_PER_PAGE;
        // Exclusive end index; the last page may hold fewer than seven rows.
        int to = Math.min(castles.size(), from + ROWS_PER_PAGE);
        int y = top;

        for (int i = from; i < to; i++) {
            ClientCommandGroupStatus.Castle castle = castles.get(i);
            // No-op button, disabled below, that serves only as a label for the castle name; it
            // spans the panel minus the 86-wide delete button and a 6-pixel gap.
            Button name = this.addRenderableWidget(Button.builder(Component.literal(castle.name()), b -> {
            }).bounds(left, y, panelWidth - 92, 20).build());
            name.active = false;

            this.addRenderableWidget(Button.builder(
                    Component.translatable("screen.medieval-machinery.castle_manager.delete"),
                    b -> {
                        if (this.minecraft != null) {
                            // Passes this screen so the confirm screen can come back here.
                            this.minecraft.setScreen(new CastleDeleteConfirmScreen(this, castle));
                        }
                    }).bounds(left + panelWidth - 86, y, 86, 20).build());
            y += 24;
        }

        // Navigation sits below room for a full page of seven 24-pixel rows even when fewer rows
        // are shown, but is pulled up so it and the back button stay inside the window.
        int navY = Math.min(this.height - 52, top + ROWS_PER_PAGE * 24 + 10);
        Button previous = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            if (this.page > 0) {
                this.page--;
                this.clearWidgets();
                this.rebuild();
            }
        }).bounds(this.width / 2 - 116, navY, 32, 20).build());
        previous.active = this.page > 0;

        Button pageLabel = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.medieval-machinery.castle_manager.page",
                        this.page + 1, pageCount), b -> {
                }).bounds(this.width / 2 - 78, navY, 156, 20).build());
        // Disabled so it acts as a label showing the one-based page number out of pageCount.
        pageLabel.active = false;

        Button next = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            if (this.page + 1 < pageCount) {
                this.page++;
                this.clearWidgets();
                this.rebuild();
            }
        }).bounds(this.width / 2 + 84, navY, 32, 20).build());
        next.active = this.page + 1 < pageCount;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> this.onClose())
                .bounds(this.width / 2 - 60, navY + 28, 120, 20).build());
    }

    /**
     * Reads the snapshot again on every call; render calls it each frame for its empty check.
     */
    private List<ClientCommandGroupStatus.Castle> managedCastles() {
        List<ClientCommandGroupStatus.Castle> result = new ArrayList<>();
        for (ClientCommandGroupStatus.Castle castle : ClientCommandGroupStatus.castles()) {
            if (UNASSIGNED_SCOPE_ID.equals(castle.id())) {
                continue;
            }
            result.add(castle);
        }
        result.sort(Comparator.comparing(ClientCommandGroupStatus.Castle::name,
                String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Goes back to the screen that opened this one instead of closing to the game.
            this.minecraft.setScreen(this.parent);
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
        // The background is drawn explicitly because the override above is empty, so it lies
        // beneath the text and widgets drawn after it.
        super.renderBackground(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 16, 0xFFFFFF);
        context.drawCenteredString(this.font,
                Component.translatable("screen.medieval-machinery.castle_manager.hint"),
                this.width / 2, 30, 0xCFCFCF);
        // Shown when no castles exist or only the filtered one does; the navigation and back
        // buttons still render.
        if (this.managedCastles().isEmpty()) {
            context.drawCenteredString(this.font,
                    Component.translatable("screen.medieval-machinery.castle_manager.empty"),
                    this.width / 2, this.height / 2 - 10, 0xAAAAAA);
        }
        super.render(context, mouseX, mouseY, delta);
    }
}
