/*
 * Lets the player hand a command group to another online player or to a castle, or detach it from
 * any castle, by picking from a paged list of buttons. The constructor's mode flag picks which
 * list init builds. init sorts the list by name and shows one page, and the arrow buttons change
 * the page and rebuild the widgets. A choice sends a transfer request through the client
 * networking, asks for a fresh group status and returns to the parent screen.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public final class GroupTransferSelectionScreen extends Screen {
    /**
     * Rows per page. In castle mode the first row is taken by the "without castle" button, so only
     * PAGE_SIZE - 1 castles fit on each page.
     */
    private static final int PAGE_SIZE = 6;

    private final Screen parent;
    private final int groupSlot;
    private final boolean playerMode;
    /**
     * Kept across rebuildWidgets so the arrow buttons can move between pages; init clamps it to
     * the last page.
     */
    private int page;

    public GroupTransferSelectionScreen(Screen parent, int groupSlot, boolean playerMode) {
        super(Component.translatable(playerMode
                ? "screen.medieval-machinery.command.group.transfer"
                : "screen.medieval-machinery.command.group.transfer_castle"));
        this.parent = parent;
        this.groupSlot = groupSlot;
        this.playerMode = playerMode;
    }

    @Override
    protected void init() {
        // Lays out a 268-pixel-wide column centred on the screen, with its top never higher than y
        // = 55.
        int left = this.width / 2 - 134;
        int top = Math.max(55, this.height / 2 - 91);
        if (this.playerMode) {
            List<PlayerInfo> players = new ArrayList<>();
            if (this.minecraft != null && this.minecraft.getConnection() != null) {
                players.addAll(this.minecraft.getConnection().getOnlinePlayers());
            }
            if (this.minecraft != null && this.minecraft.player != null) {
                UUID ownId = this.minecraft.player.getUUID();
                // Removes the local player from the list so a group cannot be transferred to its
                // own owner.
                players.removeIf(player -> ownId.equals(player.getProfile().getId()));
            }
            players.sort(Comparator.comparing(player -> player.getProfile().getName(), String.CASE_INSENSITIVE_ORDER));
            // Ceiling division with at least one page, e.g. 13 players give (13 + 5) / 6 = 3 pages
            // and 0 players give 1.
            int pages = Math.max(1, (players.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // Clamping keeps the page index valid if the list shrank since the last rebuild, such
            // as when players leave.
            this.page = Math.min(this.page, pages - 1);
            for (int i = this.page * PAGE_SIZE; i < Math.min(players.size(), (this.page + 1) * PAGE_SIZE); i++) {
                // The name is taken out of the loop into a local so each button's lambda keeps its
                // own player.
                String playerName = players.get(i).getProfile().getName();
                int row = i - this.page * PAGE_SIZE;
                this.addRenderableWidget(Button.builder(Component.literal(playerName), button -> {
                    ClientSoldierCommandNetworking.transferGroup(this.groupSlot, playerName);
                    this.finish();
                }).bounds(left, top + row * 23, 268, 20).build());
            }
            this.addNavigation(left, top, pages);
        } else {
            List<ClientCommandGroupStatus.Castle> castles = new ArrayList<>(ClientCommandGroupStatus.castles());
            // Drops the entry whose id equals this fixed UUID, so it is never offered as a target.
            castles.removeIf(candidate -> candidate.id().equals(UUID.fromString("00000000-0000-0000-0000-00000000a551")));
            castles.sort(Comparator.comparing(ClientCommandGroupStatus.Castle::name, String.CASE_INSENSITIVE_ORDER));
            // Ceiling division by 5 castles per page, e.g. 11 castles give (11 + 4) / 5 = 3 pages,
            // and 0 castles still give 1 page.
            int pages = Math.max(1, (castles.size() + PAGE_SIZE - 2) / (PAGE_SIZE - 1));
            this.page = Math.min(this.page, pages - 1);
            // Shown on every page as row 0; passing null asks to detach the group from its castle.
            this.addRenderableWidget(Button.builder(Component.translatable(
                    "screen.medieval-machinery.command.group.without_castle"), button -> {
                ClientSoldierCommandNetworking.transferGroupToCastle(this.groupSlot, null);
                this.finish();
            }).bounds(left, top, 268, 20).build());
            for (int i = this.page * (PAGE_SIZE - 1); i < Math.min(castles.size(), (this.page + 1) * (PAGE_SIZE - 1)); i++) {
                ClientCommandGroupStatus.Castle castle = castles.get(i);
                // The + 1 starts castles below the fixed "without castle" row.
                int row = i - this.page * (PAGE_SIZE - 1) + 1;
                this.addRenderableWidget(Button.builder(Component.literal(castle.name()), button -> {
                    ClientSoldierCommandNetworking.transferGroupToCastle(this.groupSlot, castle.id());
                    this.finish();
                }).bounds(left, top + row * 23, 268, 20).build());
            }
            this.addNavigation(left, top, pages);
        }
        // Placed 184 pixels below the list but pulled up so it stays at least 28 pixels above the
        // bottom edge.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.onClose())
                .bounds(this.width / 2 - 100, Math.min(this.height - 28, top + 184), 200, 20).build());
    }

    private void addNavigation(int left, int top, int pages) {
        // With a single page no arrow buttons are added.
        if (pages <= 1) {
            return;
        }
        Button previous = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            this.page--;
            this.rebuildWidgets();
        }).bounds(left, top + 142, 35, 20).build());
        // The arrows are disabled at either end, which keeps page inside 0 to pages - 1 without
        // checks in the click handlers.
        previous.active = this.page > 0;
        Button next = this.addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            this.page++;
            this.rebuildWidgets();
        }).bounds(left + 233, top + 142, 35, 20).build());
        next.active = this.page + 1 < pages;
    }

    private void finish() {
        // Requests new group status before closing so the parent screen can show the changed
        // ownership.
        ClientCommandGroupStatus.request();
        this.onClose();
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2,
                Math.max(34, this.height / 2 - 116), 0xFFFFFF);
        // Shows the hint when no connection exists or no online entry is someone other than the
        // local player, which matches the case where the player list has no buttons.
        if (this.playerMode && (this.minecraft == null
                || this.minecraft.getConnection() == null
                || this.minecraft.getConnection().getOnlinePlayers().stream().noneMatch(entry ->
                this.minecraft.player == null || !entry.getProfile().getId().equals(this.minecraft.player.getUUID())))) {
            context.drawCenteredString(this.font, Component.translatable(
                    "screen.medieval-machinery.command.group.no_players"), this.width / 2, this.height / 2 - 12,
                    0xFFD0D0D0);
        }
        super.render(context, mouseX, mouseY, delta);
    }

    /**
     * Left empty so the only background drawn is the one from the explicit super.renderBackground
     * call at the start of render.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }
}
