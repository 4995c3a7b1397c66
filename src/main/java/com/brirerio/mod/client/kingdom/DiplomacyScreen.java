/*
 * Builds a diplomacy panel from a diplomacy snapshot: a filterable, scrollable list of other
 * kingdoms, a detail view of the selected one, and buttons that ask the server to change this
 * kingdom's stance toward it. Each filter change or row click runs the same chain: fix the
 * selection, rebuild the row buttons, then enable or disable the stance buttons. The snapshot is
 * never changed here, so results of a stance request show only after a new snapshot arrives
 * through the networking class. War and alliance-break requests go through a confirmation screen
 * first, while other stances are sent at once.
 */
package com.brirerio.mod.client.kingdom;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;
import com.brirerio.mod.npc.organization.KingdomRelation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DiplomacyScreen extends Screen {
    /**
     * Layout sizes in GUI pixels; the panel is centered horizontally and its top is kept at least
     * 10 from the screen edge.
     */
    private static final int PANEL_WIDTH = 470;
    private static final int PANEL_HEIGHT = 310;
    private static final int LIST_WIDTH = 190;
    private static final int ROW_HEIGHT = 20;
    /**
     * With 20-pixel rows starting at top + 72, seven rows span down to top + 210, just above the
     * scroll buttons at top + 216.
     */
    private static final int VISIBLE_ROWS = 7;

    private final ClientKingdomNetworking.DiplomacySnapshot snapshot;
    /**
     * Kept separately from the selection so a filter change can fall back to this kingdom whenever
     * it is still in the filtered list.
     */
    private final UUID preferredTarget;
    private Filter filter = Filter.ALL;
    private UUID selectedKingdomId;
    private int listOffset;
    /**
     * Holds both the filter buttons and the rebuilt row and scroll buttons; rebuildKingdomRows
     * tells them apart only by their Y position.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();
    private Button allyButton;
    private Button neutralButton;
    private Button warButton;

    public DiplomacyScreen(ClientKingdomNetworking.DiplomacySnapshot snapshot) {
        this(snapshot, null);
    }

    public DiplomacyScreen(ClientKingdomNetworking.DiplomacySnapshot snapshot, UUID preferredTarget) {
        super(Component.translatable("gui.medieval-machinery.diplomacy.title"));
        this.snapshot = snapshot;
        this.preferredTarget = preferredTarget;
        // The preferred target is only a first guess; ensureSelection in init replaces it when it
        // is absent from the filtered list.
        this.selectedKingdomId = preferredTarget;
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = Math.max(10, (this.height - PANEL_HEIGHT) / 2);
        // The filter buttons sit at top + 42, above the top + 62 cut-off that rebuildKingdomRows
        // uses, so row rebuilds never remove them.
        addFilterButton(Filter.ALL, left + 12, top + 42, 82);
        addFilterButton(Filter.ALLIED, left + 98, top + 42, 82);
        addFilterButton(Filter.NEUTRAL, left + 184, top + 42, 82);
        addFilterButton(Filter.WAR, left + 270, top + 42, 82);
        addFilterButton(Filter.OFFERS, left + 356, top + 42, 102);

        int buttonX = left + LIST_WIDTH + 30;
        allyButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.diplomacy.ally"),
                button -> requestSet(KingdomDiplomacyStance.ALLY)
        ).bounds(buttonX, top + 211, 112, 20).build());
        neutralButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.diplomacy.neutral"),
                button -> requestSet(KingdomDiplomacyStance.NEUTRAL)
        ).bounds(buttonX + 118, top + 211, 112, 20).build());
        warButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.diplomacy.war"),
                button -> requestSet(KingdomDiplomacyStance.WAR)
        ).bounds(buttonX, top + 237, 230, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable("gui.medieval-machinery.diplomacy.refresh"),
                button -> ClientKingdomNetworking.requestDiplomacy(this.selectedKingdomId)
        ).bounds(left + 12, top + 271, 106, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new CommandOverlayScreen());
            }
        }).bounds(left + PANEL_WIDTH - 118, top + 271, 106, 20).build());

        // Order matters: the selection must be valid before rows mark the selected one inactive
        // and before the stance buttons read it.
        ensureSelection();
        rebuildKingdomRows();
        refreshActionButtons();
    }

    private void addFilterButton(Filter value, int x, int y, int w) {
        // Choosing a filter clears the selection and scroll position, so ensureSelection picks the
        // preferred target or else the first entry of the new list.
        Button button = addRenderableWidget(Button.builder(Component.translatable(value.key), b -> {
            this.filter = value;
            this.listOffset = 0;
            this.selectedKingdomId = null;
            ensureSelection();
            rebuildKingdomRows();
            refreshActionButtons();
        }).bounds(x, y, w, 20).build());
        this.dynamicButtons.add(button);
    }

    private List<ClientKingdomNetworking.DiplomacyEntry> filteredEntries() {
        // Without a kingdom of its own the player has no list at all, which also leaves the
        // selection null.
        if (!this.snapshot.hasKingdom()) {
            return List.of();
        }
        return this.snapshot.kingdoms().stream()
                .filter(this::matchesFilter)
                .sorted(Comparator.comparingInt(this::sortPriority)
                        .thenComparing(ClientKingdomNetworking.DiplomacyEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private boolean matchesFilter(ClientKingdomNetworking.DiplomacyEntry entry) {
        return switch (this.filter) {
            case ALL -> true;
            case ALLIED -> entry.relation() == KingdomRelation.ALLIED;
            case NEUTRAL -> entry.relation() == KingdomRelation.NEUTRAL;
            case WAR -> entry.relation() == KingdomRelation.WAR;
            // OFFERS shows alliance proposals in both directions, unlike the stance counts in
            // render, which count only incoming ones.
            case OFFERS -> isIncomingAlliance(entry) || isOutgoingAlliance(entry);
        };
    }

    private int sortPriority(ClientKingdomNetworking.DiplomacyEntry entry) {
        // An incoming offer is checked before the relation, so a kingdom that is at war yet has
        // offered alliance still sorts first.
        if (isIncomingAlliance(entry)) {
            return 0; // offers first
        }
        if (entry.relation() == KingdomRelation.WAR) {
            return 1;
        }
        if (entry.relation() == KingdomRelation.ALLIED) {
            return 2;
        }
        if (isOutgoingAlliance(entry)) {
            return 3;
        }
        return 4;
    }

    /**
     * Keeps the current selection if it is visible under the filter, else tries the preferred
     * target, else takes the top sorted entry, and clears it when the list is empty.
     */
    private void ensureSelection() {
        List<ClientKingdomNetworking.DiplomacyEntry> entries = filteredEntries();
        if (entries.isEmpty()) {
            this.selectedKingdomId = null;
            return;
        }
        if (this.selectedKingdomId != null
                && entries.stream().anyMatch(e -> e.kingdomId().equals(this.selectedKingdomId))) {
            return;
        }
        if (this.preferredTarget != null
                && entries.stream().anyMatch(e -> e.kingdomId().equals(this.preferredTarget))) {
            this.selectedKingdomId = this.preferredTarget;
            return;
        }
        this.selectedKingdomId = entries.get(0).kingdomId();
    }

    private void rebuildKingdomRows() {
        // Iterates over a copy because matching buttons are removed from dynamicButtons inside the
        // loop.
        for (Button widget : List.copyOf(this.dynamicButtons)) {
            // Anything below top + 62 is a row or scroll button from the last build, and the
            // filter buttons at top + 42 stay; the top is recomputed the same way as in init.
            if (widget.getY() > Math.max(10, (this.height - PANEL_HEIGHT) / 2) + 62) {
                removeWidget(widget);
                this.dynamicButtons.remove(widget);
            }
        }

        int left = (this.width - PANEL_WIDTH) / 2;
        int top = Math.max(10, (this.height - PANEL_HEIGHT) / 2);
        List<ClientKingdomNetworking.DiplomacyEntry> entries = filteredEntries();
        if (entries.isEmpty()) {
            return;
        }
        // Example: 10 entries give maxOffset 3, so an offset of 5 left over from a longer list is
        // clamped to 3 and rows 3 to 9 are shown.
        int maxOffset = Math.max(0, entries.size() - VISIBLE_ROWS);
        this.listOffset = Math.max(0, Math.min(this.listOffset, maxOffset));
        int end = Math.min(entries.size(), this.listOffset + VISIBLE_ROWS);
        for (int i = this.listOffset; i < end; i++) {
            ClientKingdomNetworking.DiplomacyEntry entry = entries.get(i);
            String marker = relationMarker(entry);
            // Clicking a row changes only the selection; ensureSelection is not needed because the
            // clicked entry is already in the filtered list.
            Button row = addRenderableWidget(Button.builder(Component.literal(marker + entry.name()), b -> {
                this.selectedKingdomId = entry.kingdomId();
                // Stores the choice in the networking class so a later screen can open with it.
                ClientKingdomNetworking.rememberDiplomacyTarget(this.selectedKingdomId);
                rebuildKingdomRows();
                refreshActionButtons();
            }).bounds(left + 12, top + 72 + (i - this.listOffset) * ROW_HEIGHT, LIST_WIDTH - 24, 18).build());
            // The selected row is disabled, which both marks it visually and blocks a pointless
            // re-click.
            row.active = !entry.kingdomId().equals(this.selectedKingdomId);
            this.dynamicButtons.add(row);
        }

        // Scroll buttons exist only when the list overflows; each click rebuilds the rows, and the
        // handlers use the maxOffset from the build they belong to.
        if (entries.size() > VISIBLE_ROWS) {
            Button up = addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (this.listOffset > 0) {
                    this.listOffset--;
                    rebuildKingdomRows();
                }
            }).bounds(left + 12, top + 216, 78, 18).build());
            up.active = this.listOffset > 0;
            this.dynamicButtons.add(up);

            Button down = addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                if (this.listOffset < maxOffset) {
                    this.listOffset++;
                    rebuildKingdomRows();
                }
            }).bounds(left + 96, top + 216, 78, 18).build());
            down.active = this.listOffset < maxOffset;
            this.dynamicButtons.add(down);
        }
    }

    /**
     * The marker prefixes the name: "+ " for an incoming offer, which wins over the relation, "= "
     * for allied, "! " for war, and blank padding otherwise so names stay aligned.
     */
    private String relationMarker(ClientKingdomNetworking.DiplomacyEntry entry) {
        if (isIncomingAlliance(entry)) {
            return "+ ";
        }
        return switch (entry.relation()) {
            case ALLIED -> "= ";
            case WAR -> "! ";
            default -> "  ";
        };
    }

    /**
     * Looks in the full snapshot, not the filtered list, so the details still appear if the
     * selected kingdom is hidden by the filter.
     */
    private ClientKingdomNetworking.DiplomacyEntry selected() {
        if (this.selectedKingdomId == null) {
            return null;
        }
        return this.snapshot.kingdoms().stream()
                .filter(e -> e.kingdomId().equals(this.selectedKingdomId))
                .findFirst()
                .orElse(null);
    }

    private void refreshActionButtons() {
        ClientKingdomNetworking.DiplomacyEntry entry = selected();
        // When editable is false the && short-circuits, so the entry.ownStance() calls below never
        // run on a null entry.
        boolean editable = entry != null && this.snapshot.canManage();
        boolean incomingAlly = isIncomingAlliance(entry);
        if (allyButton != null) {
            // With an incoming offer the ally button is relabelled as accepting the alliance.
            allyButton.setMessage(incomingAlly
                    ? Component.translatable("gui.medieval-machinery.diplomacy.accept_ally")
                    : Component.translatable("gui.medieval-machinery.diplomacy.ally"));
            // The ally button stays active for an incoming offer so it can be accepted, and
            // otherwise only while this kingdom has not already chosen ally.
            allyButton.active = editable && (incomingAlly || entry.ownStance() != KingdomDiplomacyStance.ALLY);
        }
        if (neutralButton != null) {
            // Each stance button is disabled when this kingdom already holds that stance.
            neutralButton.active = editable && entry.ownStance() != KingdomDiplomacyStance.NEUTRAL;
        }
        if (warButton != null) {
            warButton.active = editable && entry.ownStance() != KingdomDiplomacyStance.WAR;
        }
    }

    /**
     * Incoming means the other kingdom chose ally while this one has not; outgoing is the reverse.
     * Both return false for null.
     */
    private boolean isIncomingAlliance(ClientKingdomNetworking.DiplomacyEntry entry) {
        return entry != null
                && entry.otherStance() == KingdomDiplomacyStance.ALLY
                && entry.ownStance() != KingdomDiplomacyStance.ALLY;
    }

    private boolean isOutgoingAlliance(ClientKingdomNetworking.DiplomacyEntry entry) {
        return entry != null
                && entry.ownStance() == KingdomDiplomacyStance.ALLY
                && entry.otherStance() != KingdomDiplomacyStance.ALLY;
    }

    /**
     * The same management check runs here as in refreshActionButtons, so a click cannot act on a
     * null or read-only selection.
     */
    private void requestSet(KingdomDiplomacyStance stance) {
        ClientKingdomNetworking.DiplomacyEntry entry = selected();
        if (entry == null || !this.snapshot.canManage()) {
            return;
        }
        boolean confirmWar = stance == KingdomDiplomacyStance.WAR;
        // Only choosing neutral while the effective relation is allied counts as breaking an
        // alliance; moving to neutral from war needs no confirmation.
        boolean confirmAllianceBreak = stance == KingdomDiplomacyStance.NEUTRAL
                && entry.relation() == KingdomRelation.ALLIED;
        if (!confirmWar && !confirmAllianceBreak) {
            apply(entry, stance);
            return;
        }
        // This screen is passed along so the confirmation screen has this instance and its apply
        // method at hand.
        if (this.minecraft != null) {
            this.minecraft.setScreen(new DiplomacyConfirmScreen(
                    this,
                    entry,
                    stance,
                    confirmWar
                            ? Component.translatable("gui.medieval-machinery.diplomacy.confirm_war.title")
                            : Component.translatable("gui.medieval-machinery.diplomacy.confirm_break_alliance.title"),
                    confirmWar
                            ? Component.translatable("gui.medieval-machinery.diplomacy.confirm_war.text", entry.name())
                            : Component.translatable("gui.medieval-machinery.diplomacy.confirm_break_alliance.text", entry.name())
            ));
        }
    }

    /**
     * Package-private so code in this package can send a stance; it sets the selection to the
     * target and sends the request, leaving the snapshot as it is.
     */
    void apply(ClientKingdomNetworking.DiplomacyEntry entry, KingdomDiplomacyStance stance) {
        this.selectedKingdomId = entry.kingdomId();
        ClientKingdomNetworking.setDiplomacy(entry.kingdomId(), stance);
    }

    private enum Filter {
        ALL("gui.medieval-machinery.diplomacy.filter.all"),
        ALLIED("gui.medieval-machinery.diplomacy.filter.allied"),
        NEUTRAL("gui.medieval-machinery.diplomacy.filter.neutral"),
        WAR("gui.medieval-machinery.diplomacy.filter.war"),
        OFFERS("gui.medieval-machinery.diplomacy.filter.offers");

        private final String key;

        Filter(String key) {
            this.key = key;
        }
    }

    /**
     * Builds translation keys from the lower-cased enum name; Locale.ROOT keeps the case change
     * the same in every system locale.
     */
    private Component stance(KingdomDiplomacyStance stance) {
        return Component.translatable("diplomacy.stance.medieval-machinery." + stance.name().toLowerCase(Locale.ROOT));
    }

    private Component relation(KingdomRelation relation) {
        return Component.translatable("diplomacy.relation.medieval-machinery." + relation.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Draws its own translucent full-screen dim, since renderBackground is empty.
        context.fill(0, 0, this.width, this.height, 0x88000000);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = Math.max(10, (this.height - PANEL_HEIGHT) / 2);
        context.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xCC151515);
        context.drawCenteredString(this.font, this.title, this.width / 2, top + 12, 0xFFFFFF);

        // With no kingdom only the title and this notice are drawn, but super.render still draws
        // all widgets.
        if (!this.snapshot.hasKingdom()) {
            context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.diplomacy.no_kingdom"),
                    this.width / 2, top + 120, 0xE0E0E0);
            super.render(context, mouseX, mouseY, delta);
            return;
        }

        // The summary counts cover the whole snapshot, whatever filter is active.
        long allies = this.snapshot.kingdoms().stream().filter(e -> e.relation() == KingdomRelation.ALLIED).count();
        long neutral = this.snapshot.kingdoms().stream().filter(e -> e.relation() == KingdomRelation.NEUTRAL).count();
        long wars = this.snapshot.kingdoms().stream().filter(e -> e.relation() == KingdomRelation.WAR).count();
        long offers = this.snapshot.kingdoms().stream().filter(this::isIncomingAlliance).count();
        context.drawCenteredString(this.font,
                Component.translatable("gui.medieval-machinery.diplomacy.summary", allies, neutral, wars, offers),
                this.width / 2, top + 28, 0xD8D8D8);

        List<ClientKingdomNetworking.DiplomacyEntry> entries = filteredEntries();
        // An empty snapshot and an empty filter result get different messages: the first means
        // there are no other kingdoms, the second that the filter hides them all.
        if (this.snapshot.kingdoms().isEmpty()) {
            context.drawCenteredString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.no_others"),
                    this.width / 2, top + 120, 0xE0E0E0);
        } else if (entries.isEmpty()) {
            context.drawString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.filter.empty"),
                    left + 18, top + 92, 0xB0B0B0, false);
        }

        context.drawString(this.font, Component.translatable("gui.medieval-machinery.diplomacy.kingdoms"),
                left + 12, top + 62, 0xFFFFFF, false);

        ClientKingdomNetworking.DiplomacyEntry entry = selected();
        int detailLeft = left + LIST_WIDTH + 18;
        if (entry != null) {
            context.drawCenteredString(this.font, Component.literal(entry.name()),
                    detailLeft + 128, top + 80, 0xFFFFFF);
            context.drawString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.order",
                            Component.translatable("order.medieval-machinery." + entry.mainOrder().getSerializedName())),
                    detailLeft, top + 104, 0xD0D0D0, false);
            context.drawString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.own_stance", stance(entry.ownStance())),
                    detailLeft, top + 124, 0xE0E0E0, false);
            context.drawString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.other_stance", stance(entry.otherStance())),
                    detailLeft, top + 144, 0xE0E0E0, false);
            context.drawString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.effective", relation(entry.relation())),
                    detailLeft, top + 164, 0xFFFFFF, false);
            // Only one status line is shown, checked in this order: incoming offer, outgoing
            // offer, then a war that the other side declared.
            if (isIncomingAlliance(entry)) {
                context.drawString(this.font,
                        Component.translatable("gui.medieval-machinery.diplomacy.incoming_alliance"),
                        detailLeft, top + 184, 0x80FF80, false);
            } else if (isOutgoingAlliance(entry)) {
                context.drawString(this.font,
                        Component.translatable("gui.medieval-machinery.diplomacy.outgoing_alliance"),
                        detailLeft, top + 184, 0xD8D880, false);
            } else if (entry.relation() == KingdomRelation.WAR
                    && entry.ownStance() != KingdomDiplomacyStance.WAR) {
                context.drawString(this.font,
                        Component.translatable("gui.medieval-machinery.diplomacy.incoming_war"),
                        detailLeft, top + 184, 0xFF8080, false);
            }
        }

        // Read-only players still see the details; only the stance buttons are disabled, through
        // canManage in refreshActionButtons.
        if (!this.snapshot.canManage()) {
            context.drawCenteredString(this.font,
                    Component.translatable("gui.medieval-machinery.diplomacy.read_only"),
                    left + 235, top + 260, 0xB0B0B0);
        }

        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // render() draws its own dimmed backdrop
    }
}
