/*
 * Builds a client overlay for commanding soldier groups: a castle selector and a paged strip of
 * group tiles at the top, three category tabs, and a switchable panel of buttons for combat,
 * movement, organization, group management and the kingdom. The chosen target is held in
 * selectedScope (7 for all groups, 1000 plus slot for one group), saved through
 * CommandSelectionPreferences, and passed with every command sent through
 * ClientSoldierCommandNetworking. Panel widgets are removed and recreated by rebuildPanel whenever
 * the panel, scope, scroll position or incoming data changes. updateCurrentCommandButtons then
 * disables the buttons that match the selected group's current stance, order, formation, fire and
 * shield values, so a disabled button marks the active setting. tick polls the group status every
 * ten ticks, while the public refresh methods and acceptKingdomSnapshot rebuild the relevant
 * widgets, and render draws labels, formation glyphs and a member scrollbar around the widgets.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.organization.OrderMaterials;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Screen keeps one list of widgets, so each on-screen region below has its own list. That lets a
 * region be removed and rebuilt without disturbing the castle row, the group strip or the category
 * tabs.
 */
public final class CommandOverlayScreen extends Screen {
    /**
     * Selects what sits below the category row. Only the first three values have category buttons;
     * GROUPS and KINGDOM are reached from the bottom navigation, and KINGDOM is also forced when a
     * kingdom snapshot arrives.
     */
    private enum Panel {
        COMBAT, MOVEMENT, ORGANIZATION, GROUPS, KINGDOM
    }

    /**
     * Holds the previous button, the disabled name label and the next button, so
     * buildCastleSelector can remove exactly these three before adding new ones.
     */
    private final List<Button> castleWidgets = new ArrayList<>();
    /**
     * One tile per group on the current page, in page order. refreshGroupTiles and render pair
     * this list index by index with the page slice of visibleGroups, so both must be computed from
     * the same groupPage.
     */
    private final List<Button> groupTiles = new ArrayList<>();
    /**
     * Holds the all-groups, page-arrow and plus buttons that are built alongside the tiles; they
     * are removed together with the tiles in clearGroupWidgets.
     */
    private final List<Button> groupAuxWidgets = new ArrayList<>();
    /**
     * Zero-based page of the group strip; buildGroupTiles clamps it into 0..pageCount-1 whenever
     * the strip is rebuilt.
     */
    private int groupPage;
    /**
     * Tiles per page: 13 groups give (13 + 5) / 6 = 3 pages, with the last page holding one tile.
     */
    private static final int GROUPS_PER_PAGE = 6;
    /**
     * Every button created for the current panel. clearPanelWidgets removes them as a set, so a
     * panel button not registered here would stay on screen after a panel switch.
     */
    private final List<Button> panelWidgets = new ArrayList<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Text fields created by the kingdom panel, removed with the panel buttons.
     */
    private final List<EditBox> panelFields = new ArrayList<>();
    /**
     * These maps link each command value to its button so updateCurrentCommandButtons can disable
     * the one matching the group's current state. They are emptied on every rebuild, so panels
     * without such buttons leave them empty and the update loops do nothing.
     */
    private final Map<NpcCombatStance, Button> stanceCommandButtons = new EnumMap<>(NpcCombatStance.class);
    private final Map<NpcOrderType, Button> orderCommandButtons = new EnumMap<>(NpcOrderType.class);
    private final Map<NpcFormation, Button> formationCommandButtons = new EnumMap<>(NpcFormation.class);
    private final Map<NpcShieldMode, Button> shieldCommandButtons = new EnumMap<>(NpcShieldMode.class);
    /**
     * The following buttons are non-null only while the combat panel is built; clearPanelWidgets
     * resets them to null.
     */
    private Button holdFireButton;
    private Button fireAtWillButton;
    private Button areaFireButton;
    /**
     * Set only by the movement panel; updateCurrentCommandButtons checks it for null before
     * touching it.
     */
    private Button myPositionButton;
    /**
     * Records which move button issued the current move: true for the player's position, false for
     * the looked-at block, null when not known. Reads use Boolean.TRUE.equals, so null behaves
     * like false.
     */
    private Boolean moveToPlayerSelection;
    /**
     * Order ordinal seen in the previous status update, or -1 before any update.
     */
    private int lastObservedOrder = -1;
    /**
     * Counts ticks up to 10 between status polls in tick.
     */
    private int commandStatusRefreshTicks;
    /**
     * Static, so the value pushed in from outside through setLastLookedAtBlock is kept between
     * openings of the screen. It gates the move and area volley buttons and feeds the look-target
     * line in render.
     */
    private static BlockPos lastLookedAtBlock;
    /**
     * -1 means no entity has been recorded; the attack button is only enabled for ids of 0 or
     * more.
     */
    private static int lastLookedAtEntityId = -1;

    /**
     * When true, the group panel lists soldiers of group 0 with Add buttons instead of the
     * selected group's members with Remove buttons.
     */
    private boolean managementUngrouped;
    /**
     * Index of the first member row shown in the group panel; clamped to 0..maxScroll each time
     * buildGroupManagement runs.
     */
    private int managementMemberScroll;

    /**
     * Every OrderStyle except NONE, in declaration order. cycleKingdomOrder walks only this array,
     * so NONE cannot be picked in the kingdom panel.
     */
    private static final OrderStyle[] KINGDOM_ORDERS = Arrays.stream(OrderStyle.values())
            .filter(style -> style != OrderStyle.NONE).toArray(OrderStyle[]::new);
    /**
     * Last kingdom snapshot received. While it is null the kingdom panel builds only a disabled
     * loading label.
     */
    private ClientKingdomNetworking.Snapshot kingdomSnapshot;
    private EditBox kingdomNameField;
    private EditBox kingdomInviteField;
    /**
     * Order shown in the kingdom picker; acceptKingdomSnapshot resets it to GOLD whenever there is
     * no kingdom.
     */
    private OrderStyle selectedKingdomOrder = OrderStyle.GOLD;
    private Button kingdomOrderButton;
    /**
     * The priority is kept only on this screen: it starts at CLOSEST for each new screen and is
     * never read back from the group status. The label therefore shows the last value sent from
     * this instance.
     */
    private Button targetPriorityButton;
    private com.brirerio.mod.npc.core.NpcTargetPriority selectedTargetPriority =
            com.brirerio.mod.npc.core.NpcTargetPriority.CLOSEST;

    // Escopo selecionado na UI: 7 = todos os grupos, 1000 + slot = grupo daquele slot.
    private int selectedScope;
    /**
     * Slot 3 gives scope 1003. Zero or negative slots give 0, which groupForScope maps back to
     * group 0 and which updateCurrentCommandButtons then skips.
     */
    private static int scopeForGroupSlot(int slot) {
        return slot <= 0 ? 0 : 1000 + slot;
    }
    /**
     * The combat panel is shown first for every new screen; only the scope is restored from
     * preferences.
     */
    private Panel panel = Panel.COMBAT;

    /**
     * Restores the scope saved by an earlier screen. init checks it against the groups known at
     * the time the widgets are built.
     */
    public CommandOverlayScreen() {
        super(Component.translatable("screen.medieval-machinery.command.title"));
        this.selectedScope = CommandSelectionPreferences.getSelectedScope();
    }

    /**
     * Stores an immutable copy, so a mutable position passed in cannot change the stored target
     * after the call; null clears the target.
     */
    public static void setLastLookedAtBlock(BlockPos blockPos) {
        lastLookedAtBlock = blockPos == null ? null : blockPos.immutable();
    }

    /**
     * Stored as given; any negative id leaves the attack button disabled on the next combat panel
     * build.
     */
    public static void setLastLookedAtEntity(int entityId) {
        lastLookedAtEntityId = entityId;
    }

    /**
     * Minecraft calls init when the screen opens and again after a resize, after clearing all
     * widgets, so everything here is rebuilt from scratch and each builder must reset its own
     * list.
     */
    @Override
    protected void init() {
        // Falls back to slot 1 when the saved scope is not the all-groups value and maps to group
        // 0 or to a slot missing from the current list. For example, a saved 1004 when only slots
        // 1 to 3 exist becomes 1001 and is saved again.
        if (selectedScope != 7
                && (groupForScope(selectedScope) <= 0
                        || !visibleGroups().contains(groupForScope(selectedScope)))) {
            selectedScope = scopeForGroupSlot(1);
            CommandSelectionPreferences.setSelectedScope(selectedScope);
        }
        // The page must be chosen before the tiles are built, so the strip opens on the page that
        // holds the selected group.
        ensureSelectedGroupPage();
        buildCastleSelector();
        buildGroupTiles();
        buildCategoryButtons();

        // Opens the castle manager with this screen passed as its parent.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.medieval-machinery.castle_manager.open"),
                        button -> {
                            if (minecraft != null) {
                                minecraft.setScreen(new CastleManagementScreen(this));
                            }
                        })
                .bounds(8, 26, 132, 20)
                .build());

        // Places the bottom row 152 below the vertical centre but never closer than 30 to the
        // bottom. With height 240: min(210, 272) = 210. buildGroupManagement and
        // groupManagementVisibleRows repeat this formula to place the transfer row, so the three
        // must change together.
        int bottomY = Math.min(this.height - 30, this.height / 2 + 152);
        int navWidth = 150;
        int navGap = 10;
        // Centres three 150-wide buttons with two 10-pixel gaps: the row is 470 wide, so it starts
        // 235 left of centre.
        int navLeft = this.width / 2 - (navWidth * 3 + navGap * 2) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.command.groups"),
                        button -> setPanel(Panel.GROUPS))
                .bounds(navLeft, bottomY, navWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.medieval-machinery.command.kingdom"),
                        button -> setPanel(Panel.KINGDOM))
                .bounds(navLeft + navWidth + navGap, bottomY, navWidth, 20)
                .build());
        // Diplomacy has no panel of its own here; the button only calls requestDiplomacy.
        addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.diplomacy"),
                        button -> ClientKingdomNetworking.requestDiplomacy())
                .bounds(navLeft + (navWidth + navGap) * 2, bottomY, navWidth, 20)
                .build());

        // Builds the default combat panel, which also applies the current group's button states;
        // requestAuto is then called on ClientCommandGroupStatus.
        rebuildPanel();
        ClientCommandGroupStatus.requestAuto();
    }

    /**
     * Called again from refreshFromServerSnapshot while the screen is open, so it first removes
     * the three previous buttons and empties the list.
     */
    private void buildCastleSelector() {
        for (Button widget : castleWidgets) removeWidget(widget);
        castleWidgets.clear();
        int cy = 26;
        int cx = this.width / 2;
        List<ClientCommandGroupStatus.Castle> castles = ClientCommandGroupStatus.castles();
        // The arrows are enabled only when there is more than one castle to step between.
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"),
                        button -> cycleCastle(-1)).bounds(cx - 170, cy, 28, 20).build());
        previous.active = castles.size() > 1;
        castleWidgets.add(previous);
        // The castle name is shown on a disabled button with an empty action, serving as a label.
        Button name = addRenderableWidget(Button.builder(Component.literal(
                        ClientCommandGroupStatus.selectedCastleName()), button -> {})
                .bounds(cx - 136, cy, 272, 20).build());
        name.active = false;
        castleWidgets.add(name);
        Button next = addRenderableWidget(Button.builder(Component.literal(">"),
                        button -> cycleCastle(1)).bounds(cx + 142, cy, 28, 20).build());
        next.active = castles.size() > 1;
        castleWidgets.add(next);
    }

    /**
     * Finds the selected castle's index, using 0 when the selected id is not in the list, and
     * steps with floorMod so it wraps. With 3 castles, index 0 and direction -1 give 2. It also
     * resets the management view, the scope (to slot 1, saved) and the page before calling
     * selectCastle. It does not rebuild any widgets itself.
     */
    private void cycleCastle(int direction) {
        List<ClientCommandGroupStatus.Castle> castles = ClientCommandGroupStatus.castles();
        if (castles.isEmpty()) return;
        int index = 0;
        UUID selected = ClientCommandGroupStatus.selectedCastleId();
        for (int i = 0; i < castles.size(); i++) {
            if (castles.get(i).id().equals(selected)) { index = i; break; }
        }
        int next = Math.floorMod(index + direction, castles.size());
        managementUngrouped = false;
        managementMemberScroll = 0;
        selectedScope = scopeForGroupSlot(1);
        groupPage = 0;
        CommandSelectionPreferences.setSelectedScope(selectedScope);
        ClientCommandGroupStatus.selectCastle(castles.get(next).id());
    }

    /**
     * Removes the tiles and auxiliary buttons from the screen before emptying both lists;
     * buildGroupTiles only empties the lists.
     */
    private void clearGroupWidgets() {
        for (Button tile : groupTiles) removeWidget(tile);
        for (Button widget : groupAuxWidgets) removeWidget(widget);
        groupTiles.clear(); groupAuxWidgets.clear();
    }

    /**
     * Only empties the lists, without removing widgets. Outside init, which starts with no
     * widgets, callers go through rebuildCustomGroupTiles, which calls clearGroupWidgets first.
     */
    private void buildGroupTiles() {
        groupTiles.clear(); groupAuxWidgets.clear();
        List<Integer> groups = visibleGroups();
        // Ceiling division with at least one page: 0 groups give 1 page, 6 give 1, and 7 give 2.
        int pageCount = Math.max(1, (groups.size() + GROUPS_PER_PAGE - 1) / GROUPS_PER_PAGE);
        // Clamps a page left over from a longer list. For example, page 2 becomes page 1 when the
        // list shrinks to 8 groups.
        groupPage = Math.max(0, Math.min(groupPage, pageCount - 1));
        int from = groupPage * GROUPS_PER_PAGE;
        int to = Math.min(groups.size(), from + GROUPS_PER_PAGE);
        // from never exceeds the list size after the clamp, so subList cannot throw here.
        List<Integer> pageGroups = groups.subList(from, to);
        int tileWidth = 82;
        int gap = 4;
        int navWidth = 24;
        int plusWidth = 36;
        int allWidth = 92;
        // Six tiles need 6*82 + 5*4 = 512. Adding the all-groups button, two arrows, the plus
        // button and four more gaps gives 92+4+24+4+512+4+24+4+36 = 704, so the strip starts 352
        // left of centre.
        int contentWidth = pageGroups.size() * tileWidth + Math.max(0, pageGroups.size() - 1) * gap;
        int totalWidth = allWidth + gap + navWidth + gap + contentWidth + gap + navWidth + gap + plusWidth;
        int x = this.width / 2 - totalWidth / 2;
        int y = 62;
        // Selecting all groups stores scope 7, leaves the ungrouped view, saves the choice and
        // rebuilds the strip so the highlight moves. It then refreshes the button states and
        // rebuilds the panel only when the member list is showing.
        Button allGroups = Button.builder(Component.translatable("screen.medieval-machinery.command.all_groups"),
                b -> {
                    selectedScope = 7;
                    managementUngrouped = false;
                    managementMemberScroll = 0;
                    CommandSelectionPreferences.setSelectedScope(selectedScope);
                    rebuildCustomGroupTiles();
                    updateCurrentCommandButtons();
                    if (panel == Panel.GROUPS) rebuildPanel();
                }).bounds(x, y, allWidth, 32).build();
        // Disabled while already selected; a disabled tile is how the strip marks the current
        // scope.
        allGroups.active = selectedScope != 7;
        addRenderableWidget(allGroups);
        groupAuxWidgets.add(allGroups);
        x += allWidth + gap;
        // Moves one page back and rebuilds the strip; the page stays above zero because the button
        // is disabled on page 0.
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            if (groupPage > 0) { groupPage--; rebuildCustomGroupTiles(); }
        }).bounds(x, y, navWidth, 32).build());
        previous.active = groupPage > 0;
        groupAuxWidgets.add(previous);
        x += navWidth + gap;
        // Tiles are created with empty labels. render draws the group name and member count over
        // each tile.
        for (int group : pageGroups) {
            int value = group;
            int scope = scopeForGroup(value);
            // Same steps as the all-groups handler, but selecting this tile's scope, computed once
            // when the tile is built.
            Button tile = addRenderableWidget(Button.builder(Component.empty(), b -> {
                selectedScope = scope;
                managementUngrouped = false;
                managementMemberScroll = 0;
                CommandSelectionPreferences.setSelectedScope(selectedScope);
                rebuildCustomGroupTiles();
                updateCurrentCommandButtons();
                if (panel == Panel.GROUPS) rebuildPanel();
            }).bounds(x, y, tileWidth, 32).build());
            groupTiles.add(tile);
            x += tileWidth + gap;
        }
        // Moves one page forward only while a later page exists, using the page count captured at
        // build time.
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            if (groupPage + 1 < pageCount) { groupPage++; rebuildCustomGroupTiles(); }
        }).bounds(x, y, navWidth, 32).build());
        next.active = groupPage + 1 < pageCount;
        groupAuxWidgets.add(next);
        x += navWidth + gap;
        // The free custom slot is read at build time to set the plus button's enabled state and
        // read again on click.
        int freeCustom = CommandGroupPreferences.firstFreeCustomGroup();
        // On click, a negative slot or a missing client stops the action; otherwise the rename
        // screen opens for that slot with this screen as its parent.
        Button plus = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            int group = CommandGroupPreferences.firstFreeCustomGroup();
            if (group < 0 || minecraft == null) return;
            minecraft.setScreen(new CommandGroupRenameScreen(this, group));
        }).bounds(x, y, plusWidth, 32).build());
        // Enabled only when the slot found at build time is positive.
        plus.active = freeCustom > 0;
        groupAuxWidgets.add(plus);
        refreshGroupTiles();
    }

    /**
     * Lists the slot of each group reported by ClientCommandGroupStatus, in that order. A new list
     * is built on every call, including every frame in render.
     */
    private List<Integer> visibleGroups() {
        List<Integer> groups = new ArrayList<>();
        for (ClientCommandGroupStatus.Group group : ClientCommandGroupStatus.groups()) {
            groups.add(group.slot());
        }
        return groups;
    }

    /**
     * -1 stands for all groups and maps to 7; every other value goes through scopeForGroupSlot.
     */
    private int scopeForGroup(int group) {
        return group == -1 ? 7
                : scopeForGroupSlot(group);
    }

    /**
     * Reverses scopeForGroup: 7 gives -1, 1003 gives 3, and 1000 gives 0. The smaller ranges map
     * other scope numbers: 2..5 give 1..4, and because 7 returns first, only 8..12 reach the
     * second range, giving 6..10. Anything else gives 0.
     */
    private int groupForScope(int scope) {
        if (scope == 7) return -1;
        if (scope >= 1000) {
            int slot = scope - 1000;
            return slot > 0 ? slot : 0;
        }
        if (scope >= 2 && scope <= 5) return scope - 1;
        if (scope >= 7 && scope <= 12) return scope - 2;
        return 0;
    }

    /**
     * With all groups selected, the current page is kept and only lifted to 0 if negative.
     * Otherwise the page holding the selected slot is chosen: a slot at list index 7 gives page 1,
     * and a slot not in the list gives page 0.
     */
    private void ensureSelectedGroupPage() {
        if (selectedScope == 7) {
            groupPage = Math.max(0, groupPage);
            return;
        }
        int group = groupForScope(selectedScope);
        List<Integer> groups = visibleGroups();
        int index = groups.indexOf(group);
        groupPage = index < 0 ? 0 : index / GROUPS_PER_PAGE;
    }

    /**
     * -1 shows the all-groups label; real slots take their display name from
     * CommandGroupPreferences.
     */
    private Component groupTileText(int group) {
        return group == -1
                ? Component.translatable("screen.medieval-machinery.command.all_groups")
                : CommandGroupPreferences.displayName(group);
    }

    /**
     * Recomputes the page slice with from clamped to the list size, so a page past the end yields
     * an empty slice instead of an exception. The loop stops at the shorter of the slice and the
     * tile list, since groups may have changed since the tiles were built. Only tiles whose scope
     * differs from the selection are enabled.
     */
    public void refreshGroupTiles() {
        List<Integer> groups = visibleGroups();
        int from = Math.min(groups.size(), groupPage * GROUPS_PER_PAGE);
        int to = Math.min(groups.size(), from + GROUPS_PER_PAGE);
        List<Integer> pageGroups = groups.subList(from, to);
        for (int i = 0; i < pageGroups.size() && i < groupTiles.size(); i++) {
            int group = pageGroups.get(i);
            Button tile = groupTiles.get(i);
            tile.setMessage(Component.empty());
            tile.active = scopeForGroup(group) != selectedScope;
        }
    }

    /**
     * Ticks run 20 times per second, so ClientCommandGroupStatus.request() is called every half
     * second while the screen is open.
     */
    @Override public void tick() {
        super.tick();
        if (++commandStatusRefreshTicks >= 10) {
            commandStatusRefreshTicks = 0;
            ClientCommandGroupStatus.request();
        }
    }

    /**
     * Rebuilds the castle row and group strip and reapplies the button states. Only the
     * member-listing GROUPS panel is rebuilt; the other panels keep their widgets and just get new
     * enabled states.
     */
    public void refreshFromServerSnapshot() {
        buildCastleSelector();
        rebuildCustomGroupTiles();
        updateCurrentCommandButtons();
        if (panel == Panel.GROUPS) rebuildPanel();
    }

    /**
     * If the selected slot has no group in ClientCommandGroupStatus, the scope falls back to slot
     * 1 and is saved before the strip is rebuilt.
     */
    public void rebuildCustomGroupTiles() {
        clearGroupWidgets();
        int selectedGroup = groupForScope(selectedScope);
        if (selectedGroup > 0 && ClientCommandGroupStatus.group(selectedGroup) == null) {
            selectedScope = scopeForGroupSlot(1);
            CommandSelectionPreferences.setSelectedScope(selectedScope);
        }
        buildGroupTiles();
        if (panel == Panel.GROUPS) rebuildPanel();
    }

    /**
     * Three 112-wide buttons with 8-pixel gaps make a 352-wide row that starts 176 left of centre.
     * The add order matters: refreshCategoryButtons reads indexes 0, 1 and 2 as combat, movement
     * and organization.
     */
    private void buildCategoryButtons() {
        int y = 104;
        int w = 112;
        int gap = 8;
        int start = this.width / 2 - (w * 3 + gap * 2) / 2;

        categoryButtons.clear();
        categoryButtons.add(addRenderableWidget(categoryButton(
                "screen.medieval-machinery.command.category.combat", Panel.COMBAT, start, y, w)));
        categoryButtons.add(addRenderableWidget(categoryButton(
                "screen.medieval-machinery.command.category.movement", Panel.MOVEMENT, start + w + gap, y, w)));
        categoryButtons.add(addRenderableWidget(categoryButton(
                "screen.medieval-machinery.command.category.organization", Panel.ORGANIZATION, start + (w + gap) * 2, y, w)));

        refreshCategoryButtons();
    }

    /**
     * Each category button switches the panel through setPanel, which also updates the tab states.
     */
    private Button categoryButton(String key, Panel target, int x, int y, int width) {
        return Button.builder(Component.translatable(key), button -> setPanel(target))
                .bounds(x, y, width, 20)
                .build();
    }

    /**
     * A null priority is shown as CLOSEST; the translation key ends with the priority's serialized
     * name.
     */
    private Component targetPriorityText(com.brirerio.mod.npc.core.NpcTargetPriority priority) {
        com.brirerio.mod.npc.core.NpcTargetPriority resolved = priority == null
                ? com.brirerio.mod.npc.core.NpcTargetPriority.CLOSEST : priority;
        return Component.translatable(
                "screen.medieval-machinery.command.target_priority." + resolved.serializedName());
    }

    /**
     * Does nothing when the combat panel is not built, because clearPanelWidgets nulls the button.
     */
    private void updateTargetPriorityButton() {
        if (targetPriorityButton != null) {
            targetPriorityButton.setMessage(Component.translatable(
                    "screen.medieval-machinery.command.target_priority.short",
                    targetPriorityText(selectedTargetPriority)));
        }
    }

    /**
     * Advances to the next priority and wraps from the last value to the first. It then sends the
     * new ordinal for the selected scope and updates the label.
     */
    private void cycleTargetPriority() {
        com.brirerio.mod.npc.core.NpcTargetPriority[] values =
                com.brirerio.mod.npc.core.NpcTargetPriority.values();
        selectedTargetPriority = values[(selectedTargetPriority.ordinal() + 1) % values.length];
        ClientSoldierCommandNetworking.setTargetPriority(selectedScope,
                selectedTargetPriority.ordinal());
        updateTargetPriorityButton();
    }

    /**
     * The tab states are refreshed before the rebuild, so the new panel appears with its own tab
     * disabled.
     */
    private void setPanel(Panel target) {
        this.panel = target;
        refreshCategoryButtons();
        rebuildPanel();
        // Sob demanda: so busca o snapshot do reino quando o painel realmente aparece.
        if (target == Panel.KINGDOM) ClientKingdomNetworking.requestEmbedded();
    }

    /**
     * A null snapshot, or one without a kingdom, resets the order picker to GOLD; otherwise the
     * picker shows the kingdom's main order. After the switch, refreshCategoryButtons leaves all
     * three tabs enabled, since none of them matches KINGDOM.
     */
    public void acceptKingdomSnapshot(ClientKingdomNetworking.Snapshot snapshot) {
        kingdomSnapshot = snapshot;
        selectedKingdomOrder = snapshot != null && snapshot.hasKingdom()
                ? snapshot.mainOrder() : OrderStyle.GOLD;
        // Ao receber o snapshot do reino, troca para o painel do reino.
        if (panel != Panel.KINGDOM) panel = Panel.KINGDOM;
        refreshCategoryButtons();
        rebuildPanel();
    }

    /**
     * Disables the tab of the open panel so it reads as selected. The size guard covers calls made
     * before buildCategoryButtons has run. For GROUPS and KINGDOM all three tabs stay enabled.
     */
    private void refreshCategoryButtons() {
        if (categoryButtons.size() < 3) return;
        categoryButtons.get(0).active = panel != Panel.COMBAT;
        categoryButtons.get(1).active = panel != Panel.MOVEMENT;
        categoryButtons.get(2).active = panel != Panel.ORGANIZATION;
    }

    /**
     * Besides removing widgets, this nulls every field that points at a panel widget. That way
     * updateTargetPriorityButton, updateCurrentCommandButtons and withKingdomTarget skip widgets
     * that are no longer on screen.
     */
    private void clearPanelWidgets() {
        for (Button widget : panelWidgets) {
            removeWidget(widget);
        }
        panelWidgets.clear();
        for (EditBox field : panelFields) removeWidget(field);
        panelFields.clear();
        kingdomNameField = null;
        kingdomInviteField = null;
        kingdomOrderButton = null;
        targetPriorityButton = null;
        stanceCommandButtons.clear();
        orderCommandButtons.clear();
        formationCommandButtons.clear();
        shieldCommandButtons.clear();
        holdFireButton = null;
        areaFireButton = null;
        myPositionButton = null;
        fireAtWillButton = null;
    }

    /**
     * Every panel lays out from a top of 142, under the category row at 104 and the panel title
     * drawn 13 pixels above.
     */
    private void rebuildPanel() {
        clearPanelWidgets();
        int cx = this.width / 2;
        int top = 142;
        switch (panel) {
            // Four 108-wide columns with 8-pixel gaps make a 456-wide block starting 228 left of
            // centre; rows are 24 apart.
            case COMBAT -> {
                int colW = 108;
                int colGap = 8;
                int totalW = colW * 4 + colGap * 3;
                int left = cx - totalW / 2;
                int row = 24;
                stanceCommandButtons.put(NpcCombatStance.PASSIVE, addPanelButton(
                        "screen.medieval-machinery.command.passive", left, top, colW,
                        () -> stance(NpcCombatStance.PASSIVE)));
                stanceCommandButtons.put(NpcCombatStance.NEUTRAL, addPanelButton(
                        "screen.medieval-machinery.command.neutral", left, top + row, colW,
                        () -> stance(NpcCombatStance.NEUTRAL)));
                stanceCommandButtons.put(NpcCombatStance.AGGRESSIVE, addPanelButton(
                        "screen.medieval-machinery.command.aggressive", left, top + row * 2, colW,
                        () -> stance(NpcCombatStance.AGGRESSIVE)));
                stanceCommandButtons.put(NpcCombatStance.RAID, addPanelButton(
                        "screen.medieval-machinery.command.raid", left, top + row * 3, colW,
                        () -> stance(NpcCombatStance.RAID)));

                // The second column holds target handling.
                int col2 = left + colW + colGap;
                addPanelButton("screen.medieval-machinery.command.forget_targets", col2, top, colW,
                        () -> ClientSoldierCommandNetworking.forgetTargets(selectedScope));
                // The entity id is read when the button is clicked, not when it is built.
                Button attackTarget = addPanelButton("screen.medieval-machinery.command.attack_target",
                        col2, top + row, colW,
                        () -> ClientSoldierCommandNetworking.attackTarget(
                                selectedScope, lastLookedAtEntityId));
                // The enabled state reflects the entity id known at build time and only changes on
                // the next panel rebuild.
                attackTarget.active = lastLookedAtEntityId >= 0;
                // Seletor de prioridade de alvo: cada clique avanca para a proxima prioridade.
                targetPriorityButton = addPanelButton(
                        "screen.medieval-machinery.command.target_priority.short",
                        col2, top + row * 2, colW, this::cycleTargetPriority);
                // Replaces the bare translation-key label with one that includes the current
                // priority.
                updateTargetPriorityButton();

                // The third column holds fire control; updateCurrentCommandButtons enables these
                // buttons from the group's holdFire and areaFire values.
                int col3 = col2 + colW + colGap;
                holdFireButton = addPanelButton("screen.medieval-machinery.command.hold_fire", col3, top, colW,
                        () -> ClientSoldierCommandNetworking.setHoldFire(selectedScope, true));
                fireAtWillButton = addPanelButton("screen.medieval-machinery.command.fire_at_will", col3, top + row, colW,
                        () -> ClientSoldierCommandNetworking.setHoldFire(selectedScope, false));
                areaFireButton = addPanelButton("screen.medieval-machinery.command.area_volley", col3, top + row * 2, colW,
                        () -> ClientSoldierCommandNetworking.areaVolley(selectedScope, lastLookedAtBlock));
                // Area volley needs a looked-at block; the block is read again when the button is
                // clicked.
                areaFireButton.active = lastLookedAtBlock != null;

                // The fourth column has buttons only for the AUTO and RAISED shield modes.
                int col4 = col3 + colW + colGap;
                shieldCommandButtons.put(NpcShieldMode.AUTO, addPanelButton(
                        "screen.medieval-machinery.command.shield.auto", col4, top, colW,
                        () -> ClientSoldierCommandNetworking.setShieldMode(
                                selectedScope, NpcShieldMode.AUTO.ordinal())));
                shieldCommandButtons.put(NpcShieldMode.RAISED, addPanelButton(
                        "screen.medieval-machinery.command.shield.raised", col4, top + row, colW,
                        () -> ClientSoldierCommandNetworking.setShieldMode(
                                selectedScope, NpcShieldMode.RAISED.ordinal())));

                // Formation tiles sit 104 below the top (y 246). The switch in formationName
                // covers nine formations, so the row is 9*28 + 8*4 = 284 wide and starts 142 left
                // of centre.
                int formationY = top + 104;
                int tile = 28;
                int gap = 4;
                int total = tile * NpcFormation.values().length + gap * (NpcFormation.values().length - 1);
                int x = cx - total / 2;
                for (NpcFormation formation : NpcFormation.values()) {
                    // These are added directly rather than through addPanelButton because they are
                    // square and unlabelled. They are still registered in panelWidgets so they are
                    // removed with the panel, and renderFormationTiles draws their glyphs.
                    Button button = addRenderableWidget(Button.builder(Component.empty(),
                                    b -> ClientSoldierCommandNetworking.setFormation(
                                            selectedScope, formation.ordinal()))
                            .bounds(x, formationY, tile, tile)
                            .build());
                    panelWidgets.add(button);
                    formationCommandButtons.put(formation, button);
                    x += tile + gap;
                }
                // The spacing and align row sits 34 below the tiles: three 104-wide buttons at
                // cx-166, cx-52 and cx+62 with 10-pixel gaps. Spacing is changed by -1 or +1.
                int formationControlY = formationY + 34;
                addPanelButton("screen.medieval-machinery.command.formation_tighter",
                        cx - 166, formationControlY, 104,
                        () -> ClientSoldierCommandNetworking.adjustFormationSpacing(selectedScope, -1));
                addPanelButton("screen.medieval-machinery.command.align_formation",
                        cx - 52, formationControlY, 104,
                        () -> ClientSoldierCommandNetworking.alignFormation(selectedScope));
                addPanelButton("screen.medieval-machinery.command.formation_wider",
                        cx + 62, formationControlY, 104,
                        () -> ClientSoldierCommandNetworking.adjustFormationSpacing(selectedScope, 1));
            }
            // The movement panel uses two rows, at top+10 and top+40, with the same three x
            // positions as the formation controls.
            case MOVEMENT -> {
                orderCommandButtons.put(NpcOrderType.FOLLOW, addPanelButton(
                        "screen.medieval-machinery.command.follow", cx - 166, top + 10, 104,
                        () -> order(NpcOrderType.FOLLOW)));
                orderCommandButtons.put(NpcOrderType.IDLE, addPanelButton(
                        "screen.medieval-machinery.command.idle", cx - 52, top + 10, 104,
                        () -> order(NpcOrderType.IDLE)));
                orderCommandButtons.put(NpcOrderType.HOLD_POSITION, addPanelButton(
                        "screen.medieval-machinery.command.hold", cx + 62, top + 10, 104,
                        () -> order(NpcOrderType.HOLD_POSITION)));
                orderCommandButtons.put(NpcOrderType.PATROL, addPanelButton(
                        "screen.medieval-machinery.command.patrol", cx - 166, top + 40, 104,
                        () -> order(NpcOrderType.PATROL)));
                // The move button sends to the looked-at block through moveToLookedAtBlock, but is
                // filed under MOVE_TO_POSITION so updateCurrentCommandButtons can apply its
                // special enable rule.
                Button move = addPanelButton("screen.medieval-machinery.command.move_to", cx - 52, top + 40, 104,
                        this::moveToLookedAtBlock);
                myPositionButton = addPanelButton(
                        "screen.medieval-machinery.command.my_position",
                        cx + 62, top + 40, 104, this::moveToPlayerPosition);
                orderCommandButtons.put(NpcOrderType.MOVE_TO_POSITION, move);
                // Disabled at build time when no block has been looked at.
                if (lastLookedAtBlock == null) move.active = false;
            }
            // Supply is centred on its own row; mount and dismount sit below as a pair split 8
            // pixels apart around the centre.
            case ORGANIZATION -> {
                addPanelButton("screen.medieval-machinery.command.supply", cx - 52, top + 10, 104,
                        () -> ClientSoldierCommandNetworking.requestSupply(selectedScope,
                                NpcSupplyRequest.SUPPLY.ordinal()));
                addPanelButton("screen.medieval-machinery.command.mount", cx - 108, top + 40, 104,
                        () -> ClientSoldierCommandNetworking.mount(selectedScope));
                addPanelButton("screen.medieval-machinery.command.dismount", cx + 4, top + 40, 104,
                        () -> ClientSoldierCommandNetworking.dismount(selectedScope));
            }
            case GROUPS -> buildGroupManagement(top);
            case KINGDOM -> buildKingdomPanel(top);
        }
        // Runs for every panel, including GROUPS and KINGDOM, where the command maps are empty and
        // the null checks skip the single buttons.
        updateCurrentCommandButtons();
    }

    /**
     * Group 0 returns early and leaves every button enabled. With all groups selected the group is
     * -1, not 0, so the status queries below are made with -1.
     */
    private void updateCurrentCommandButtons() {
        int group = groupForScope(selectedScope);
        if (group == 0) return;
        // Disables only the stance button whose ordinal equals the reported stance.
        int currentStance = ClientCommandGroupStatus.stance(group);
        for (Map.Entry<NpcCombatStance, Button> entry : stanceCommandButtons.entrySet()) {
            entry.getValue().active = currentStance != entry.getKey().ordinal();
        }
        int currentOrder = ClientCommandGroupStatus.order(group);
        // Leaving a move order forgets which move target was used.
        if (currentOrder != NpcOrderType.MOVE_TO_POSITION.ordinal()
                && lastObservedOrder == NpcOrderType.MOVE_TO_POSITION.ordinal()) {
            moveToPlayerSelection = null;
        }
        // Stored after the check, so the switch away from a move order is detected only once.
        lastObservedOrder = currentOrder;
        for (Map.Entry<NpcOrderType, Button> entry : orderCommandButtons.entrySet()) {
            Button button = entry.getValue();
            // With no looked-at block the move button is always disabled. Otherwise it is disabled
            // only while a move order is active that was not started from the player's position.
            // So after choosing the player's position it stays enabled, letting the player switch
            // to the looked-at block.
            if (entry.getKey() == NpcOrderType.MOVE_TO_POSITION) {
                if (lastLookedAtBlock == null) {
                    button.active = false;
                    continue;
                }
                button.active = currentOrder != NpcOrderType.MOVE_TO_POSITION.ordinal()
                        || Boolean.TRUE.equals(moveToPlayerSelection);
                continue;
            }
            button.active = currentOrder != entry.getKey().ordinal();
        }
        // Mirrors the move button: disabled only while a move order is active and was started from
        // the player's position.
        if (myPositionButton != null) {
            myPositionButton.active = currentOrder != NpcOrderType.MOVE_TO_POSITION.ordinal()
                    || !Boolean.TRUE.equals(moveToPlayerSelection);
        }
        int currentFormation = ClientCommandGroupStatus.formation(group);
        for (Map.Entry<NpcFormation, Button> entry : formationCommandButtons.entrySet()) {
            entry.getValue().active = currentFormation != entry.getKey().ordinal();
        }
        // A value of 1 disables hold fire and 0 disables fire at will; any other value leaves both
        // enabled.
        int currentHoldFire = ClientCommandGroupStatus.holdFire(group);
        if (holdFireButton != null) holdFireButton.active = currentHoldFire != 1;
        if (fireAtWillButton != null) fireAtWillButton.active = currentHoldFire != 0;
        // Area fire is disabled while already active (value 1) or when there is no looked-at
        // block.
        int currentAreaFire = ClientCommandGroupStatus.areaFire(group);
        if (areaFireButton != null) {
            areaFireButton.active = currentAreaFire != 1 && lastLookedAtBlock != null;
        }
        // Disables the shield button whose ordinal equals the reported mode.
        int currentShield = ClientCommandGroupStatus.shieldMode(group);
        for (Map.Entry<NpcShieldMode, Button> entry : shieldCommandButtons.entrySet()) {
            entry.getValue().active = currentShield != entry.getKey().ordinal();
        }
    }

    /**
     * Builds a 20-tall button with a translated label, registers it in panelWidgets so
     * clearPanelWidgets removes it, and wraps the Runnable as the press handler.
     */
    private Button addPanelButton(String key, int x, int y, int width, Runnable action) {
        Button button = addRenderableWidget(Button.builder(Component.translatable(key), button1 -> action.run())
                .bounds(x, y, width, 20)
                .build());
        panelWidgets.add(button);
        return button;
    }

    /**
     * selectedGroup is at least 1, so with all groups selected (groupForScope gives -1) the panel
     * manages slot 1. shownGroup 0 lists soldiers without a group.
     */
    private void buildGroupManagement(int top) {
        int cx = this.width / 2;
        int selectedGroup = Math.max(1, groupForScope(selectedScope));
        int shownGroup = managementUngrouped ? 0 : selectedGroup;
        // Toggles the ungrouped view and resets the scroll. The button is disabled while that view
        // is showing; selecting a tile, all groups, another castle or deleting a group clears the
        // flag again.
        Button noGroup = addRenderableWidget(Button.builder(
                        Component.translatable("screen.medieval-machinery.command.group.ungrouped"),
                        b -> {
                            managementUngrouped = !managementUngrouped;
                            managementMemberScroll = 0;
                            rebuildPanel();
                        })
                .bounds(cx + 85, top + 4, 96, 20)
                .build());
        noGroup.active = !managementUngrouped;
        panelWidgets.add(noGroup);
        // Rename and delete are offered only for slots 6 and up, and not in the ungrouped view.
        if (!managementUngrouped && selectedGroup >= 6) {
            Button rename = addRenderableWidget(Button.builder(
                            Component.translatable("screen.medieval-machinery.command.group.rename_short"),
                            b -> { if (minecraft != null) minecraft.setScreen(new CommandGroupRenameScreen(this, selectedGroup)); })
                    .bounds(cx - 181, top + 4, 86, 20)
                    .build());
            panelWidgets.add(rename);
            Button delete = addRenderableWidget(Button.builder(
                            Component.translatable("screen.medieval-machinery.command.group.delete"),
                            b -> deleteSelectedCustomGroup(selectedGroup))
                    .bounds(cx - 89, top + 4, 86, 20)
                    .build());
            panelWidgets.add(delete);
        }
        List<ClientCommandGroupStatus.Member> members = ClientCommandGroupStatus.membersForGroup(shownGroup);
        // Transfer buttons appear only for a slot that ClientCommandGroupStatus actually knows,
        // and never in the ungrouped view.
        boolean showTransfer = !managementUngrouped
                && ClientCommandGroupStatus.group(selectedGroup) != null;
        // Uses the same formula as the bottom navigation in init, with the transfer row 26 pixels
        // above it.
        int bottomNavigationY = Math.min(this.height - 30, this.height / 2 + 152);
        int transferY = bottomNavigationY - 26;
        int memberStartY = top + 34;
        // Member rows are 23 pixels apart. With transfer buttons, the space runs from y 176 to 4
        // pixels above the transfer row. At height 240: transferY 184, space max(23, 4) = 23, so 1
        // row. At height 480: transferY 366, space 186, 8 rows capped at 5. Without transfer
        // buttons, a fixed 138 gives 6, capped at 5.
        int availableMemberHeight = showTransfer
                ? Math.max(23, transferY - memberStartY - 4) : 138;
        int visibleRows = Math.max(1, Math.min(5, availableMemberHeight / 23));
        // Clamps the scroll after the list changes: 7 members with 5 visible rows allow scrolls 0
        // to 2.
        int maxScroll = Math.max(0, members.size() - visibleRows);
        managementMemberScroll = Math.max(0, Math.min(managementMemberScroll, maxScroll));
        int y = memberStartY;
        // Draws only the rows that exist from the scroll position onward, up to the visible count.
        int rows = Math.min(visibleRows, members.size() - managementMemberScroll);
        for (int row = 0; row < rows; row++) {
            ClientCommandGroupStatus.Member member = members.get(managementMemberScroll + row);
            // The row text shows the name, health rounded to whole numbers out of max health, and
            // an unloaded marker whose translation is resolved to a plain string when the row is
            // built.
            String status = member.name() + "   " + Math.round(member.health()) + "/"
                    + Math.round(member.maxHealth()) + (member.loaded() ? "" : "  ["
                    + Component.translatable("screen.medieval-machinery.command.group.unloaded").getString() + "]");
            // A disabled button serves as the row label; render adds the food and weapon warnings
            // to its right.
            Button info = addRenderableWidget(Button.builder(Component.literal(status), b -> {})
                    .bounds(cx - 231, y, 320, 20)
                    .build());
            info.active = false;
            panelWidgets.add(info);
            // Add assigns the soldier to selectedGroup and Remove assigns it to 0. Both then call
            // ClientCommandGroupStatus.request().
            if (managementUngrouped) {
                Button add = addRenderableWidget(Button.builder(
                                Component.translatable("screen.medieval-machinery.command.group.add"), b -> {
                            ClientSoldierCommandNetworking.assignGroupPersistent(
                                    member.soldierId(), selectedGroup);
                            ClientCommandGroupStatus.request();
                        })
                        .bounds(cx + 95, y, 86, 20)
                        .build());
                panelWidgets.add(add);
            } else {
                Button remove = addRenderableWidget(Button.builder(
                                Component.translatable("screen.medieval-machinery.command.group.remove"), b -> {
                            ClientSoldierCommandNetworking.assignGroupPersistent(member.soldierId(),
                                    0);
                            ClientCommandGroupStatus.request();
                        })
                        .bounds(cx + 95, y, 86, 20)
                        .build());
                panelWidgets.add(remove);
            }
            y += 23;
        }
        // With no members, a disabled placeholder label is shown in place of the rows.
        if (members.isEmpty()) {
            Button empty = addRenderableWidget(Button.builder(
                            Component.translatable("screen.medieval-machinery.command.group.no_members"), b -> {})
                    .bounds(cx - 160, top + 62, 260, 20).build());
            empty.active = false;
            panelWidgets.add(empty);
        }
        // Two 206-wide buttons with an 8-pixel gap make a 420-wide row centred on the screen. The
        // transfer screen receives true from the first button and false from the second.
        if (showTransfer) {
            int transferWidth = 206;
            int gap = 8;
            int total = transferWidth * 2 + gap;
            int left = cx - total / 2;
            Button playerTransfer = addRenderableWidget(Button.builder(
                            Component.translatable("screen.medieval-machinery.command.group.transfer"),
                            b -> { if (minecraft != null) {
                                minecraft.setScreen(new GroupTransferSelectionScreen(this, selectedGroup, true));
                            } })
                    .bounds(left, transferY, transferWidth, 20)
                    .build());
            panelWidgets.add(playerTransfer);
            Button castleTransfer = addRenderableWidget(Button.builder(
                            Component.translatable("screen.medieval-machinery.command.group.transfer_castle"),
                            b -> { if (minecraft != null) {
                                minecraft.setScreen(new GroupTransferSelectionScreen(this, selectedGroup, false));
                            } })
                    .bounds(left + transferWidth + gap, transferY, transferWidth, 20)
                    .build());
            panelWidgets.add(castleTransfer);
        }
    }

    /**
     * Nothing is sent unless CommandGroupPreferences reports the group as a custom one. After
     * deleting, the scope returns to slot 1 (saved), the management view resets and the strip is
     * rebuilt before status is requested.
     */
    private void deleteSelectedCustomGroup(int group) {
        if (!CommandGroupPreferences.isCustomEnabled(group)) return;
        ClientSoldierCommandNetworking.deleteGroup(group);
        selectedScope = scopeForGroupSlot(1);
        managementUngrouped = false;
        managementMemberScroll = 0;
        CommandSelectionPreferences.setSelectedScope(selectedScope);
        rebuildCustomGroupTiles();
        ClientCommandGroupStatus.request();
    }

    /**
     * The kingdom panel uses a 340-wide column starting 170 left of centre; most controls are
     * inset 12 pixels, giving 316 of usable width.
     */
    private void buildKingdomPanel(int top) {
        int cx = this.width / 2;
        int left = cx - 170;
        int panelWidth = 340;
        // Until a snapshot arrives, only the disabled loading label is built and the method stops.
        if (kingdomSnapshot == null) {
            Button loading = addRenderableWidget(Button.builder(
                    Component.translatable("screen.medieval-machinery.command.kingdom.loading"),
                    b -> ClientKingdomNetworking.requestEmbedded())
                    .bounds(cx - 100, top + 30, 200, 20)
                    .build());
            loading.active = false;
            panelWidgets.add(loading);
            return;
        }
        // The name field takes at most 48 characters. It is prefilled with the kingdom name, or
        // left empty when there is no kingdom so a name can be typed for creation. It is read-only
        // for members who are not the king.
        kingdomNameField = new EditBox(font, left + 12, top + 24, panelWidth - 24, 20,
                Component.translatable("gui.medieval-machinery.kingdom.name"));
        kingdomNameField.setMaxLength(48);
        kingdomNameField.setValue(kingdomSnapshot.hasKingdom() ? kingdomSnapshot.name() : "");
        if (kingdomSnapshot.hasKingdom() && !kingdomSnapshot.king()) kingdomNameField.setEditable(false);
        addRenderableWidget(kingdomNameField);
        panelFields.add(kingdomNameField);
        // Both the wide label button and ">" step forward through the orders; "<" steps back.
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> cycleKingdomOrder(-1)).bounds(left + 12, top + 50, 28, 20).build());
        panelWidgets.add(previous);
        kingdomOrderButton = addRenderableWidget(Button.builder(kingdomOrderText(),
                        b -> cycleKingdomOrder(1)).bounds(left + 44, top + 50, panelWidth - 88, 20).build());
        panelWidgets.add(kingdomOrderButton);
        Button next = addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> cycleKingdomOrder(1)).bounds(left + panelWidth - 40, top + 50, 28, 20).build());
        panelWidgets.add(next);
        // Without a kingdom, accept and decline appear only when an invite exists. Create trims
        // the typed name and sends nothing when the result is empty.
        if (!kingdomSnapshot.hasKingdom()) {
            if (kingdomSnapshot.hasInvite()) {
                Button accept = addRenderableWidget(Button.builder(
                                Component.translatable("gui.medieval-machinery.kingdom.accept_invite"),
                                b -> ClientKingdomNetworking.acceptInvite())
                        .bounds(left + 12, top + 82, 150, 20).build());
                panelWidgets.add(accept);
                Button decline = addRenderableWidget(Button.builder(
                                Component.translatable("gui.medieval-machinery.kingdom.decline_invite"),
                                b -> ClientKingdomNetworking.declineInvite())
                        .bounds(left + 178, top + 82, 150, 20).build());
                panelWidgets.add(decline);
            }
            Button create = addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.kingdom.create"), b -> {
                        String name = kingdomNameField == null ? "" : kingdomNameField.getValue().trim();
                        if (!name.isEmpty()) ClientKingdomNetworking.createKingdom(name, selectedKingdomOrder);
                    }).bounds(left + 12, top + 112, panelWidth - 24, 20).build());
            panelWidgets.add(create);
            return;
        }
        // Inside a kingdom, only the king can change the picked order.
        previous.active = kingdomSnapshot.king();
        next.active = kingdomSnapshot.king();
        kingdomOrderButton.active = kingdomSnapshot.king();
        // The king's row offers rename (trimmed and ignored when empty), change to the picked
        // order, and a join-mode toggle. The toggle's label shows the current mode and its click
        // sends the opposite of the snapshot's value.
        if (kingdomSnapshot.king()) {
            Button rename = addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.kingdom.rename"), b -> {
                        String name = kingdomNameField == null ? "" : kingdomNameField.getValue().trim();
                        if (!name.isEmpty()) ClientKingdomNetworking.rename(name);
                    }).bounds(left + 12, top + 82, 100, 20).build());
            panelWidgets.add(rename);
            Button changeOrder = addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.kingdom.change_order"),
                            b -> ClientKingdomNetworking.changeOrder(selectedKingdomOrder))
                    .bounds(left + 120, top + 82, 100, 20).build());
            panelWidgets.add(changeOrder);
            Button joinMode = addRenderableWidget(Button.builder(
                            Component.translatable(kingdomSnapshot.openToJoin()
                                    ? "gui.medieval-machinery.kingdom.join_open"
                                    : "gui.medieval-machinery.kingdom.join_closed"),
                            b -> ClientKingdomNetworking.changeJoinMode(!kingdomSnapshot.openToJoin()))
                    .bounds(left + 228, top + 82, 100, 20).build());
            panelWidgets.add(joinMode);
        }
        // Members who can manage others get a player-name field limited to 16 characters, the
        // Minecraft username limit, plus an invite button. Promote, demote and kick are added only
        // for the king.
        if (kingdomSnapshot.canManageMembers()) {
            kingdomInviteField = new EditBox(font, left + 12, top + 112, 198, 20,
                    Component.translatable("gui.medieval-machinery.kingdom.player_name"));
            kingdomInviteField.setMaxLength(16);
            addRenderableWidget(kingdomInviteField);
            panelFields.add(kingdomInviteField);
            Button invite = addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.kingdom.invite"),
                            b -> withKingdomTarget(ClientKingdomNetworking::invite))
                    .bounds(left + 218, top + 112, 110, 20).build());
            panelWidgets.add(invite);
            if (kingdomSnapshot.king()) {
                Button promote = addRenderableWidget(Button.builder(
                                Component.translatable("gui.medieval-machinery.kingdom.promote"),
                                b -> withKingdomTarget(ClientKingdomNetworking::promote))
                        .bounds(left + 12, top + 140, 100, 20).build());
                panelWidgets.add(promote);
                Button demote = addRenderableWidget(Button.builder(
                                Component.translatable("gui.medieval-machinery.kingdom.demote"),
                                b -> withKingdomTarget(ClientKingdomNetworking::demote))
                        .bounds(left + 120, top + 140, 100, 20).build());
                panelWidgets.add(demote);
                Button kick = addRenderableWidget(Button.builder(
                                Component.translatable("gui.medieval-machinery.kingdom.kick"),
                                b -> withKingdomTarget(ClientKingdomNetworking::kick))
                        .bounds(left + 228, top + 140, 100, 20).build());
                panelWidgets.add(kick);
            }
        }
        // Anyone in the kingdom other than the king gets a leave button on the lowest row.
        if (!kingdomSnapshot.king()) {
            Button leave = addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.kingdom.leave"),
                            b -> ClientKingdomNetworking.leave())
                    .bounds(left + 12, top + 140, 150, 20).build());
            panelWidgets.add(leave);
        }
    }

    /**
     * Called after super.render, so the glyphs appear over the empty formation buttons. The
     * current formation's button is disabled and drawn with a darker fill and a light glyph; the
     * others get a lighter fill and a dark glyph.
     */
    private void renderFormationTiles(GuiGraphics context, int mouseX, int mouseY, int panelTop) {
        context.drawCenteredString(font,
                Component.translatable("screen.medieval-machinery.command.formation.heading"),
                this.width / 2, panelTop + 91, 0xD9D9D9);
        for (java.util.Map.Entry<NpcFormation, Button> entry : formationCommandButtons.entrySet()) {
            Button button = entry.getValue();
            int x = button.getX();
            int y = button.getY();
            int w = button.getWidth();
            int h = button.getHeight();
            context.fill(x + 2, y + 2, x + w - 2, y + h - 2,
                    button.active ? 0x66000000 : 0xAA000000);
            drawFormationGlyph(context, entry.getKey(), x + w / 2, y + h / 2,
                    button.active ? 0xFF111111 : 0xFFF2F2F2);
            // The hover test is half-open, matching the button's pixel bounds, and shows the
            // formation name as a tooltip.
            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                context.renderTooltip(font, formationName(entry.getKey()), mouseX, mouseY);
            }
        }
    }

    /**
     * The switch expression has no default, so it must name every NpcFormation constant for the
     * code to compile.
     */
    private Component formationName(NpcFormation formation) {
        return Component.translatable("screen.medieval-machinery.command.formation." + switch (formation) {
            case FREE -> "free";
            case LINE -> "line";
            case SQUARE -> "square";
            case TRIANGLE -> "triangle";
            case HALF_CIRCLE -> "half_circle";
            case HOLLOW_SQUARE -> "hollow_square";
            case V_FORM -> "v_form";
            case CIRCLE -> "circle";
            case MOVEMENT -> "movement";
        });
    }

    /**
     * Each glyph is drawn around the tile centre within about 11 pixels, so it fits inside the
     * 28-pixel tile. fill excludes its right and bottom edges, so the LINE bar from cx-10 to cx+11
     * is 21 pixels wide and the SQUARE block is 17 by 17.
     */
    private void drawFormationGlyph(GuiGraphics context, NpcFormation formation,
                                    int cx, int cy, int c) {
        switch (formation) {
            case FREE -> {
                drawPixelLine(context, cx - 8, cy - 8, cx + 8, cy + 8, c);
                drawPixelLine(context, cx + 8, cy - 8, cx - 8, cy + 8, c);
            }
            case LINE -> context.fill(cx - 10, cy - 1, cx + 11, cy + 2, c);
            case SQUARE -> context.fill(cx - 8, cy - 8, cx + 9, cy + 9, c);
            case TRIANGLE -> {
                drawPixelLine(context, cx, cy - 10, cx - 10, cy + 8, c);
                drawPixelLine(context, cx - 10, cy + 8, cx + 10, cy + 8, c);
                drawPixelLine(context, cx + 10, cy + 8, cx, cy - 10, c);
            }
            case HALF_CIRCLE -> {
                drawPixelLine(context, cx - 10, cy + 6, cx - 8, cy - 1, c);
                drawPixelLine(context, cx - 8, cy - 1, cx - 4, cy - 6, c);
                drawPixelLine(context, cx - 4, cy - 6, cx + 4, cy - 6, c);
                drawPixelLine(context, cx + 4, cy - 6, cx + 8, cy - 1, c);
                drawPixelLine(context, cx + 8, cy - 1, cx + 10, cy + 6, c);
            }
            // Draws four 3-pixel strips forming the border of a 19-by-19 box.
            case HOLLOW_SQUARE -> {
                context.fill(cx - 9, cy - 9, cx + 10, cy - 6, c);
                context.fill(cx - 9, cy + 7, cx + 10, cy + 10, c);
                context.fill(cx - 9, cy - 6, cx - 6, cy + 7, c);
                context.fill(cx + 7, cy - 6, cx + 10, cy + 7, c);
            }
            case V_FORM -> {
                drawPixelLine(context, cx - 10, cy - 8, cx, cy + 9, c);
                drawPixelLine(context, cx + 10, cy - 8, cx, cy + 9, c);
            }
            // Approximates a ring with eight rectangles, including the top and bottom arcs and the
            // left and right sides.
            case CIRCLE -> {
                context.fill(cx - 5, cy - 10, cx + 6, cy - 7, c);
                context.fill(cx - 9, cy - 7, cx - 5, cy - 3, c);
                context.fill(cx + 6, cy - 7, cx + 10, cy - 3, c);
                context.fill(cx - 11, cy - 3, cx - 8, cy + 5, c);
                context.fill(cx + 8, cy - 3, cx + 11, cy + 5, c);
                context.fill(cx - 9, cy + 5, cx - 5, cy + 8, c);
                context.fill(cx + 6, cy + 5, cx + 10, cy + 8, c);
                context.fill(cx - 5, cy + 8, cx + 6, cy + 11, c);
            }
            // Draws two vertical bars with a downward arrowhead beneath them.
            case MOVEMENT -> {
                context.fill(cx - 5, cy - 9, cx - 2, cy + 7, c);
                context.fill(cx + 2, cy - 9, cx + 5, cy + 7, c);
                drawPixelLine(context, cx - 7, cy + 3, cx, cy + 10, c);
                drawPixelLine(context, cx + 7, cy + 3, cx, cy + 10, c);
            }
        }
    }

    /**
     * Integer Bresenham line that stamps a 3-by-3 square at each step. From (0,0) to (2,1): dx 2,
     * dy -1, err 1. It visits (0,0), then both axes step to (1,1), then only x steps to (2,1), and
     * it stops there.
     */
    private void drawPixelLine(GuiGraphics context, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            context.fill(x0 - 1, y0 - 1, x0 + 2, y0 + 2, color);
            // The endpoint is drawn before this check, so both ends of the line are always
            // stamped.
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Does nothing when the invite field was not built or the trimmed name is empty.
     */
    private void withKingdomTarget(java.util.function.Consumer<String> action) {
        if (kingdomInviteField == null) return;
        String target = kingdomInviteField.getValue().trim();
        if (!target.isEmpty()) action.accept(target);
    }

    /**
     * Uses index 0 when the current order is not in KINGDOM_ORDERS, then wraps with floorMod, so
     * -1 from the first order gives the last.
     */
    private void cycleKingdomOrder(int direction) {
        int index = 0;
        for (int i = 0; i < KINGDOM_ORDERS.length; i++) {
            if (KINGDOM_ORDERS[i] == selectedKingdomOrder) { index = i; break; }
        }
        selectedKingdomOrder = KINGDOM_ORDERS[Math.floorMod(index + direction, KINGDOM_ORDERS.length)];
        if (kingdomOrderButton != null) kingdomOrderButton.setMessage(kingdomOrderText());
    }

    /**
     * Builds the order's translation key from its serialized name.
     */
    private Component kingdomOrderText() {
        return Component.translatable("order.medieval-machinery." + selectedKingdomOrder.getSerializedName());
    }

    /**
     * Lower-cases the role with Locale.ROOT so the translation key does not depend on the user's
     * locale; without a kingdom it shows "-".
     */
    private Component kingdomRoleText() {
        return kingdomSnapshot == null || !kingdomSnapshot.hasKingdom() ? Component.literal("-")
                : Component.translatable("kingdom.role.medieval-machinery."
                + kingdomSnapshot.role().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Any order other than a move clears the record of which move target was used, then sends the
     * order and calls ClientCommandGroupStatus.request().
     */
    private void order(NpcOrderType order) {
        if (order != NpcOrderType.MOVE_TO_POSITION) moveToPlayerSelection = null;
        ClientSoldierCommandNetworking.setOrder(selectedScope, order.ordinal());
        ClientCommandGroupStatus.request();
    }

    /**
     * Sends the stance ordinal for the selected scope and calls
     * ClientCommandGroupStatus.request(); the buttons update when new status is applied.
     */
    private void stance(NpcCombatStance stance) {
        ClientSoldierCommandNetworking.setStance(selectedScope, stance.ordinal());
        ClientCommandGroupStatus.request();
    }

    /**
     * Needs the client and its player. It marks the move as player-targeted before sending the
     * player's block position, then reapplies the button states with that mark.
     */
    private void moveToPlayerPosition() {
        if (minecraft == null || minecraft.player == null) return;
        moveToPlayerSelection = true;
        ClientSoldierCommandNetworking.moveTo(selectedScope, minecraft.player.blockPosition());
        updateCurrentCommandButtons();
    }

    /**
     * Does nothing without a looked-at block; otherwise it marks the move as block-targeted and
     * reapplies the button states.
     */
    private void moveToLookedAtBlock() {
        if (lastLookedAtBlock == null) return;
        moveToPlayerSelection = false;
        ClientSoldierCommandNetworking.moveTo(selectedScope, lastLookedAtBlock);
        updateCurrentCommandButtons();
    }

    /**
     * Repeats the row arithmetic of buildGroupManagement with the panel top fixed at 142.
     * mouseScrolled and render rely on it matching the rows that were actually built.
     */
    private int groupManagementVisibleRows(int selectedGroup) {
        boolean showTransfer = !managementUngrouped
                && ClientCommandGroupStatus.group(selectedGroup) != null;
        if (!showTransfer) return 5;
        final int top = 142;
        int memberStartY = top + 34;
        int bottomNavigationY = Math.min(this.height - 30, this.height / 2 + 152);
        int transferY = bottomNavigationY - 26;
        int availableMemberHeight = Math.max(23, transferY - memberStartY - 4);
        return Math.max(1, Math.min(5, availableMemberHeight / 23));
    }

    /**
     * Only in the groups panel with a non-zero vertical amount. A negative amount moves one row
     * down the list and a positive one moves one row up, both clamped. The panel is then rebuilt
     * and the event is consumed; everything else goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                 double horizontalAmount, double amount) {
        if (amount != 0.0D && panel == Panel.GROUPS) {
            int selectedGroup = Math.max(1, groupForScope(selectedScope));
            int shownGroup = managementUngrouped ? 0 : selectedGroup;
            int visibleRows = groupManagementVisibleRows(selectedGroup);
            int maxScroll = Math.max(0, ClientCommandGroupStatus.membersForGroup(shownGroup).size()
                    - visibleRows);
            if (amount < 0.0D) managementMemberScroll = Math.min(maxScroll, managementMemberScroll + 1);
            if (amount > 0.0D) managementMemberScroll = Math.max(0, managementMemberScroll - 1);
            rebuildPanel();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, amount);
    }

    /**
     * Dims the whole screen with a translucent black fill before drawing the headings and tile
     * labels.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, this.width, this.height, 0x88000000);
        final int groupY = 62;
        final int categoryY = 104;
        final int panelTop = 142;
        int panelBottom = Math.min(this.height - 42, this.height / 2 + 137);

        context.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        context.drawCenteredString(font,
                Component.translatable("screen.medieval-machinery.command.groups_heading"),
                this.width / 2, 46, 0xD9D9D9);

        // Uses the same clamped page slice as refreshGroupTiles, so each label pairs with the tile
        // at the same index.
        List<Integer> groups = visibleGroups();
        int from = Math.min(groups.size(), groupPage * GROUPS_PER_PAGE);
        int to = Math.min(groups.size(), from + GROUPS_PER_PAGE);
        List<Integer> renderedGroups = groups.subList(from, to);
        for (int i = 0; i < renderedGroups.size() && i < groupTiles.size(); i++) {
            int group = renderedGroups.get(i);
            Button tile = groupTiles.get(i);
            // The count shows inRange over total for the group.
            String count = ClientCommandGroupStatus.inRange(group) + "/"
                    + ClientCommandGroupStatus.total(group);
            // An enabled tile (not selected) gets a white name and grey count; the selected,
            // disabled tile gets a pale yellow name and a white count.
            context.drawCenteredString(font, groupTileText(group),
                    tile.getX() + tile.getWidth() / 2, tile.getY() + 4,
                    tile.active ? 0xFFFFFF : 0xFFF2C2);
            context.drawCenteredString(font, Component.literal(count),
                    tile.getX() + tile.getWidth() / 2, tile.getY() + 18,
                    tile.active ? 0xC7C7C7 : 0xFFFFFF);
        }

        context.drawCenteredString(font, panelTitle(), this.width / 2, panelTop - 13, 0xE2C77A);

        // Shows the looked-at block coordinates under the movement panel whenever a block is
        // known.
        if (panel == Panel.MOVEMENT && lastLookedAtBlock != null) {
            context.drawCenteredString(font,
                    Component.translatable("screen.medieval-machinery.command.look_target",
                            lastLookedAtBlock.getX(), lastLookedAtBlock.getY(), lastLookedAtBlock.getZ()),
                    this.width / 2, panelBottom - 15, 0xB8D8B8);
        }

        // The info line shows the role, the member count and the first 8 characters of the kingdom
        // UUID string, which is its first hex group.
        if (panel == Panel.KINGDOM && kingdomSnapshot != null) {
            if (kingdomSnapshot.hasKingdom()) {
                context.drawCenteredString(font, Component.translatable(
                        "gui.medieval-machinery.kingdom.info_line", kingdomRoleText(),
                        kingdomSnapshot.memberCount(),
                        kingdomSnapshot.kingdomId().toString().substring(0, 8)),
                        this.width / 2, panelTop + 170, 0xD0D0D0);
            } else {
                context.drawCenteredString(font, Component.translatable(
                        "gui.medieval-machinery.kingdom.not_created"),
                        this.width / 2, panelTop + 150, 0xD0D0D0);
                // For a kingdom not yet founded, shows the material cost of the currently picked
                // order, and skips the line when OrderMaterials returns no item.
                Item material = OrderMaterials.materialFor(selectedKingdomOrder);
                if (material != null) {
                    context.drawCenteredString(font, Component.translatable(
                            "gui.medieval-machinery.kingdom.foundation_cost",
                            new ItemStack(material).getHoverName()),
                            this.width / 2, panelTop + 164, 0xc8c8c8);
                }
            }
        }

        // Widgets are drawn here; the formation glyphs follow so they sit on top of their buttons.
        super.render(context, mouseX, mouseY, delta);
        if (panel == Panel.COMBAT) renderFormationTiles(context, mouseX, mouseY, panelTop);

        // Recomputes rows with the same rules as buildGroupManagement; the max(0, ...) yields no
        // rows if the scroll is past the end of a shrunken list.
        if (panel == Panel.GROUPS) {
            int selectedGroup = Math.max(1, groupForScope(selectedScope));
            int shownGroup = managementUngrouped ? 0 : selectedGroup;
            List<ClientCommandGroupStatus.Member> members =
                    ClientCommandGroupStatus.membersForGroup(shownGroup);
            int visibleRows = groupManagementVisibleRows(selectedGroup);
            int rows = Math.min(visibleRows, Math.max(0, members.size() - managementMemberScroll));
            // The scrollbar is drawn only for lists longer than five members.
            if (members.size() > 5) {
                // Kept at least 1 so the thumb position never divides by zero. With 10 members and
                // 5 rows: track 112, thumb max(14, 56) = 56, travel 56, and scroll 5 of 5 puts the
                // thumb 56 below the track top.
                int maxScroll = Math.max(1, members.size() - visibleRows);
                int trackX = this.width / 2 - 243;
                int trackY = panelTop + 34;
                int trackHeight = visibleRows * 23 - 3;
                int thumbHeight = Math.max(14, Math.round(trackHeight
                        * ((float) visibleRows / members.size())));
                int thumbTravel = Math.max(0, trackHeight - thumbHeight);
                int thumbY = trackY + Math.round(
                        thumbTravel * ((float) managementMemberScroll / maxScroll));
                context.fill(trackX, trackY, trackX + 8, trackY + trackHeight, 0xFF202020);
                context.fill(trackX + 1, trackY + 1, trackX + 7, trackY + trackHeight - 1, 0xFF4A4A4A);
                context.fill(trackX + 1, thumbY, trackX + 7, thumbY + thumbHeight, 0xFFC6C6C6);
                context.fill(trackX + 2, thumbY + 1, trackX + 6, thumbY + thumbHeight - 1, 0xFF8B8B8B);
            }
            // The food and weapon warnings follow the same 23-pixel rows that buildGroupManagement
            // laid out, starting at the same scroll index.
            int rowY = panelTop + 34;
            for (int row = 0; row < rows; row++) {
                ClientCommandGroupStatus.Member member = members.get(managementMemberScroll + row);
                if (!member.hasFood()) {
                    context.drawString(font, Component.translatable(
                            "screen.medieval-machinery.command.group.no_food"),
                            this.width / 2 - 32, rowY + 6, 0xFFFF5555);
                }
                if (!member.hasWeapon()) {
                    context.drawString(font, Component.translatable(
                            "screen.medieval-machinery.command.group.no_weapon"),
                            this.width / 2 + 28, rowY + 6, 0xFFFF5555);
                }
                rowY += 23;
            }
        }
    }

    /**
     * GROUPS and KINGDOM reuse their bottom-button labels as titles, since they have no category
     * tab.
     */
    private Component panelTitle() {
        MutableComponent component = switch (panel) {
            case COMBAT -> Component.translatable("screen.medieval-machinery.command.category.combat");
            case MOVEMENT -> Component.translatable("screen.medieval-machinery.command.category.movement");
            case ORGANIZATION -> Component.translatable("screen.medieval-machinery.command.category.organization");
            case GROUPS -> Component.translatable("screen.medieval-machinery.command.groups");
            case KINGDOM -> Component.translatable("screen.medieval-machinery.command.kingdom");
        };
        return component;
    }

    /**
     * The game keeps running in singleplayer while this overlay is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Paints nothing, so the translucent fill at the start of render is the only backdrop this
     * class draws.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}
}
