/*
 * Client screen for a watchpost container, with two layouts chosen by menu.isCaptureMode(). In
 * capture mode the screen shows only a sigil slot, the player inventory and one button that sends
 * a container button click. Otherwise it shows villager, soldier and tax figures read from the
 * menu on every frame, a recruitment panel with role and group dropdowns and a recruit button, and
 * management buttons. Those buttons send requests through ForgeWatchpostNetworking or swap to the
 * rename and promotion screens. render, mouseClicked, mouseDragged and mouseScrolled share the
 * dropdown open flags, scroll offsets and drag flags, and popups are drawn after the inherited
 * render so they sit on top.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WatchpostScreen extends AbstractContainerScreen<WatchpostScreenHandler> {
    /**
     * Rows shown at once in the group popup, counting the leading "Standard" row; maxGroupScroll
     * and the scrollbar math depend on it.
     */
    private static final int GROUP_VISIBLE_ROWS = 6;
    private static final int ROLE_VISIBLE_ROWS = 6;
    /**
     * Order here is the order of the role popup and of maxRoleScroll; ENGINEER has a label in
     * roleLabel but is not offered here, so it can never be selected.
     */
    private static final NpcRole[] RECRUITABLE_ROLES = {
            NpcRole.SWORDSMAN,
            NpcRole.AXEMAN,
            NpcRole.ARCHER,
            NpcRole.CROSSBOWMAN,
            NpcRole.SPEARMAN,
            NpcRole.CANNONEER,
            NpcRole.KNIGHT,
            NpcRole.QUARTERMASTER,
            NpcRole.SCOUT,
            NpcRole.MOUNTED_ARCHER,
            NpcRole.MOUNTED_KNIGHT
    };
    /**
     * Open and drag flags plus scroll offsets for each popup; mouseClicked keeps at most one popup
     * open by closing the other whenever one is toggled.
     */
    private boolean roleDropdownOpen;
    private int roleScrollOffset;
    private boolean draggingRoleScrollbar;
    private NpcRole selectedRecruitRole = NpcRole.SWORDSMAN;
    private boolean groupDropdownOpen;
    private int groupScrollOffset;
    private boolean draggingGroupScrollbar;
    /**
     * Null means the "Standard" row is chosen and is sent as-is with the recruit request;
     * otherwise it is the id of a RecruitmentGroupOption from the menu.
     */
    private UUID selectedRecruitGroupId;
    private String selectedRecruitGroupName = "Standard";
    /**
     * Stays null when init takes the capture-mode branch, which is why render checks it before
     * relabelling.
     */
    private Button recruitButton;

    public WatchpostScreen(WatchpostScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // Size must be set before init runs, because the inherited init centres leftPos and topPos
        // from imageWidth and imageHeight.
        this.imageWidth = 420;
        this.imageHeight = 382;
        this.inventoryLabelX = 130;
        this.inventoryLabelY = 270;
    }

    @Override
    protected void init() {
        super.init();
        // Capture mode builds only the capture button and returns, so none of the recruitment or
        // management widgets exist in that layout.
        if (menu.isCaptureMode()) {
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.medieval-machinery.watchpost.capture_button"),
                            button -> {
                                if (minecraft != null && minecraft.gameMode != null) {
                                    // Sends button id 100 to the server-side menu with this
                                    // container's id; the menu's button handler has to recognise
                                    // the same number.
                                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100);
                                }
                            })
                    .bounds(leftPos + 230, topPos + 92, 170, 20)
                    .build());
            return;
        }

        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.rename"),
                        b -> openRenameScreen())
                .bounds(leftPos + 236, topPos + 28, 78, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.manage_supply"),
                        button -> beginSupplyAssignment())
                .bounds(leftPos + 232, topPos + 130, 168, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.manage_castle_area"),
                        button -> beginCastleAreaAssignment())
                .bounds(leftPos + 232, topPos + 154, 168, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.manage_tax"),
                        button -> beginTaxAssignment())
                .bounds(leftPos + 232, topPos + 202, 168, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.promote"),
                        button -> openPromotionScreen())
                .bounds(leftPos + 232, topPos + 242, 168, 20)
                .build());

        // Every init call, including the one the game makes when the window is resized, resets the
        // recruit choices to swordsman and the "Standard" group with both role and group popups
        // closed.
        selectedRecruitRole = NpcRole.SWORDSMAN;
        roleDropdownOpen = false;
        roleScrollOffset = 0;
        selectedRecruitGroupId = null;
        selectedRecruitGroupName = "Standard";
        groupDropdownOpen = false;
        groupScrollOffset = 0;
        // The label is rebuilt each frame in render, so the value given here only serves until the
        // first frame.
        recruitButton = addRenderableWidget(Button.builder(
                        recruitButtonLabel(),
                        button -> sendRecruit(selectedRecruitRole))
                .bounds(leftPos + 20, topPos + 218, 184, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.medieval-machinery.watchpost.manage_rally"),
                        button -> beginRallyAssignment())
                .bounds(leftPos + 20, topPos + 246, 184, 20)
                .build());
    }

    /**
     * Maps a role to its translation key suffix; any role without its own case falls back to the
     * swordsman key.
     */
    private Component roleLabel(NpcRole role) {
        String key = switch (role) {
            case SWORDSMAN -> "swordsman";
            case AXEMAN -> "axeman";
            case ARCHER -> "archer";
            case CROSSBOWMAN -> "crossbowman";
            case SPEARMAN -> "spearman";
            case CANNONEER -> "cannoneer";
            case KNIGHT -> "knight";
            case QUARTERMASTER -> "quartermaster";
            case SCOUT -> "scout";
            case ENGINEER -> "engineer";
            case MOUNTED_ARCHER -> "mounted_archer";
            case MOUNTED_KNIGHT -> "mounted_knight";
            default -> "swordsman";
        };
        return Component.translatable("npc.medieval-machinery.role." + key);
    }

    /**
     * Shows the cost variant only when costs are enabled and the selected role costs at least one
     * emerald; a cost of 0 or less gives the plain label.
     */
    private Component recruitButtonLabel() {
        int emeraldCost = menu.getRecruitmentEmeraldCost(selectedRecruitRole);
        if (!menu.areRecruitmentCostsEnabled() || emeraldCost <= 0) {
            return Component.translatable("gui.medieval-machinery.watchpost.recruit_button");
        }

        return Component.translatable("gui.medieval-machinery.watchpost.recruit_button_cost", emeraldCost);
    }

    /**
     * Quietly does nothing without a player or a role.
     */
    private void sendRecruit(NpcRole role) {
        if (minecraft == null || minecraft.player == null || role == null) {
            return;
        }

        // The role travels as its enum ordinal, so the receiving side must use the same NpcRole
        // order; reordering the enum changes which role a click recruits.
        ForgeWatchpostNetworking.recruit(menu.getWatchpostPos(), role.ordinal(), selectedRecruitGroupId);
    }

    /**
     * Each begin method sends a different mode number with the watchpost position; the networking
     * side decides what each number starts.
     */
    private void beginRallyAssignment() {
        ForgeWatchpostNetworking.beginEdit(3, menu.getWatchpostPos());
    }

    private void beginCastleAreaAssignment() {
        ForgeWatchpostNetworking.beginEdit(4, menu.getWatchpostPos());
    }

    private void beginSupplyAssignment() {
        ForgeWatchpostNetworking.beginEdit(5, menu.getWatchpostPos());
    }

    private void beginTaxAssignment() {
        ForgeWatchpostNetworking.beginEdit(6, menu.getWatchpostPos());
    }

    private void openPromotionScreen() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        // Position and options are read from the menu before the container is closed, then a
        // standalone screen replaces this one.
        BlockPos watchpostPos = menu.getWatchpostPos();
        List<WatchpostScreenHandler.PromotionOption> options = menu.getPromotionOptions();
        minecraft.player.closeContainer();
        minecraft.setScreen(new WatchpostPromotionScreen(watchpostPos, options));
    }

    private void openRenameScreen() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        BlockPos watchpostPos = menu.getWatchpostPos();
        String currentName = menu.getCastleName();
        minecraft.player.closeContainer();
        minecraft.setScreen(new WatchpostRenameScreen(watchpostPos, currentName));
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        int panel = 0xFFC6C6C6;

        context.fill(left, top, left + imageWidth, top + imageHeight, panel);
        context.fill(left, top, left + imageWidth, top + 2, 0xFFFFFFFF);
        context.fill(left, top, left + 2, top + imageHeight, 0xFFFFFFFF);
        context.fill(left, top + imageHeight - 2, left + imageWidth, top + imageHeight, 0xFF555555);
        context.fill(left + imageWidth - 2, top, left + imageWidth, top + imageHeight, 0xFF555555);

        // Both layouts draw the same slot frames: one sigil slot, then the player inventory.
        if (menu.isCaptureMode()) {
            drawVanillaSlot(context, left + 366, top + 48);

            // Three rows of nine start at y 284 with an 18 pixel pitch, ending at 338; the hotbar
            // row sits at 342, leaving a 4 pixel gap.
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 9; ++col) {
                    drawVanillaSlot(context, left + 129 + col * 18, top + 284 + row * 18);
                }
            }

            for (int col = 0; col < 9; ++col) {
                drawVanillaSlot(context, left + 129 + col * 18, top + 342);
            }
            return;
        }

        // Only the normal layout gets the vertical divider between the recruit and management
        // columns and the horizontal rule above the inventory.
        context.fill(left + 214, top + 104, left + 216, top + 280, 0xFF9A9A9A);
        context.fill(left + 12, top + 276, left + imageWidth - 12, top + 278, 0xFF777777);
        context.fill(left + 12, top + 278, left + imageWidth - 12, top + 279, 0xFFFFFFFF);

        drawVanillaSlot(context, left + 366, top + 48);

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                drawVanillaSlot(context, left + 129 + col * 18, top + 284 + row * 18);
            }
        }

        for (int col = 0; col < 9; ++col) {
            drawVanillaSlot(context, left + 129 + col * 18, top + 342);
        }
    }

    /**
     * Copies the 18 by 18 slot frame at u 7, v 17 from the vanilla 256 by 256 chest texture, so
     * the slots match vanilla containers.
     */
    private static void drawVanillaSlot(GuiGraphics context, int slotX, int slotY) {
        ResourceLocation vanillaGeneric54 = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
        context.blit(vanillaGeneric54, slotX, slotY, 7.0f, 17.0f, 18, 18, 256, 256);
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        int dark = 0x404040;
        context.drawString(this.font, this.title, 16, 14, dark, false);
        context.drawString(this.font, Component.literal(menu.getCastleName()), 16, 36, dark, false);

        // Capture mode shows only the title, castle name, sigil caption, hint and inventory title,
        // then returns.
        if (menu.isCaptureMode()) {
            context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.capture_sigil"), 320, 34, dark, false);
            context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.capture_hint"),
                    20, 72, dark, false);
            context.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, dark, false);
            return;
        }

        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.order_sigil"), 330, 34, dark, false);

        // All counts and the tax balance are read from the menu on every frame, so values synced
        // into the menu show up without reopening the screen.
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.villagers", menu.getTotalVillagerCount(), menu.getMinimumVillagers()),
                16, 70, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.employed", menu.getEmployedVillagerCount()),
                126, 70, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.available", menu.getAvailableVillagerCount()),
                226, 70, 0xA06000, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.soldiers", menu.getSoldierCount()),
                330, 70, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.recruit_heading").withStyle(ChatFormatting.BOLD),
                20, 106, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.recruit_role"),
                20, 122, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.recruit_group"),
                20, 170, dark, false);

        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.management_heading"), 232, 106, dark, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.tax_account", menu.getTaxBalance()), 232, 180, 0x177A36, false);
        context.drawString(this.font, Component.translatable("gui.medieval-machinery.watchpost.tax_villagers", menu.getTaxVillagerCount()), 232, 192, 0x606060, false);

        context.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, dark, false);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Relabelled every frame because the cost depends on the selected role and on menu values
        // that can change while the screen is open.
        if (recruitButton != null) {
            recruitButton.setMessage(recruitButtonLabel());
        }

        // Widgets, slots and labels are drawn first; in the normal layout the dropdown fields and
        // popups are drawn afterwards so they cover them.
        super.render(context, mouseX, mouseY, delta);
        if (menu.isCaptureMode()) {
            renderTooltip(context, mouseX, mouseY);
            return;
        }
        drawDropdownField(context, leftPos + 20, topPos + 134, 184, roleLabel(selectedRecruitRole), roleDropdownOpen);
        // Must follow drawDropdownField, since it paints over the right part of the role field
        // that was just drawn.
        drawSelectedRoleCost(context, leftPos + 20, topPos + 134, 184);
        drawDropdownField(context, leftPos + 20, topPos + 182, 184, Component.literal(selectedRecruitGroupName), groupDropdownOpen);
        // Role popup before group popup; as only one can be open they never overlap each other.
        drawRoleDropdown(context, mouseX, mouseY);
        drawGroupDropdown(context, mouseX, mouseY);
        renderTooltip(context, mouseX, mouseY);
    }

    /**
     * Read from the menu on each call rather than cached, so the row count can change between
     * frames.
     */
    private List<WatchpostScreenHandler.RecruitmentGroupOption> recruitmentGroups() {
        return menu.getRecruitmentGroups();
    }

    private int groupPopupX() {
        return leftPos + 20;
    }

    private int groupPopupY() {
        return topPos + 202;
    }

    /**
     * Total rows are the groups plus the "Standard" row; with 8 groups that is 9 rows and a
     * maximum offset of 9 - 6 = 3, and with 5 or fewer groups it is 0.
     */
    private int maxGroupScroll() {
        return Math.max(0, recruitmentGroups().size() + 1 - GROUP_VISIBLE_ROWS);
    }

    /**
     * Turns a visible row into a list index by adding the scroll offset; index 0 is "Standard" and
     * index n is group n - 1.
     */
    private void selectGroupRow(int visibleRow) {
        int listIndex = groupScrollOffset + visibleRow;
        if (listIndex == 0) {
            selectedRecruitGroupId = null;
            selectedRecruitGroupName = "Standard";
        } else {
            List<WatchpostScreenHandler.RecruitmentGroupOption> groups = recruitmentGroups();
            int index = listIndex - 1;
            // A row past the end of the list, possible if the group list shrank, returns early and
            // leaves the popup open without changing the selection.
            if (index < 0 || index >= groups.size()) {
                return;
            }
            WatchpostScreenHandler.RecruitmentGroupOption option = groups.get(index);
            selectedRecruitGroupId = option.id();
            selectedRecruitGroupName = option.name();
        }
        groupDropdownOpen = false;
    }

    /**
     * Draws a 20 pixel tall field with a darker 20 pixel arrow box on the right; the body is
     * lighter while the popup is open.
     */
    private void drawDropdownField(GuiGraphics context, int fx, int fy, int width, Component label, boolean open) {
        context.fill(fx, fy, fx + width, fy + 20, 0xFF4A4A4A);
        context.fill(fx + 1, fy + 1, fx + width - 1, fy + 19, open ? 0xFF777777 : 0xFF626262);
        context.fill(fx + width - 20, fy + 1, fx + width - 1, fy + 19, 0xFF555555);
        context.drawString(this.font, label, fx + 6, fy + 6, 0xFFFFFFFF, false);
        context.drawString(this.font, Component.literal(open ? "▲" : "▼"), fx + width - 15, fy + 6, 0xFFFFFFFF, false);
    }

    private int rolePopupX() {
        return leftPos + 20;
    }

    private int rolePopupY() {
        return topPos + 154;
    }

    /**
     * 11 roles with 6 visible rows give a maximum offset of 5.
     */
    private int maxRoleScroll() {
        return Math.max(0, RECRUITABLE_ROLES.length - ROLE_VISIBLE_ROWS);
    }

    /**
     * The popup starts at topPos + 154, directly under the role field spanning 134 to 154, and is
     * 184 pixels wide like the field.
     */
    private void drawRoleDropdown(GuiGraphics context, int mouseX, int mouseY) {
        if (!roleDropdownOpen) {
            return;
        }

        int px = rolePopupX();
        int py = rolePopupY();
        int width = 184;
        // Rows shown are capped by the roles left after the offset, so the popup never indexes
        // past the end of RECRUITABLE_ROLES.
        int visible = Math.min(ROLE_VISIBLE_ROWS, RECRUITABLE_ROLES.length - roleScrollOffset);
        int height = visible * 20 + 4;
        context.pose().pushPose();
        // Pushes the popup forward in depth so widgets and item icons drawn earlier underneath do
        // not show through; the pose is popped at the end.
        context.pose().translate(0.0f, 0.0f, 520.0f);
        context.fill(px - 3, py - 3, px + width + 3, py + height + 1, 0xFF101010);
        context.fill(px - 1, py - 1, px + width + 1, py + height - 1, 0xFFF0F0F0);

        for (int row = 0; row < visible; ++row) {
            int index = roleScrollOffset + row;
            int ry = py + row * 20;
            NpcRole role = RECRUITABLE_ROLES[index];
            // When scrolling is possible, the right 10 pixels are left for the scrollbar and rows
            // stop short of it.
            int contentRight = maxRoleScroll() > 0 ? px + width - 10 : px + width;
            boolean hover = mouseX >= px && mouseX < contentRight && mouseY >= ry && mouseY < ry + 20;
            boolean selected = role == selectedRecruitRole;
            context.fill(px, ry, contentRight, ry + 19,
                    selected ? 0xFF5A5A5A : hover ? 0xFF858585 : 0xFF686868);
            context.drawString(this.font, roleLabel(role), px + 5, ry + 6, 0xFFFFFFFF, false);

            int emeraldCost = menu.getRecruitmentEmeraldCost(role);
            if (menu.areRecruitmentCostsEnabled() && emeraldCost > 0) {
                ItemStack emerald = new ItemStack(Items.EMERALD);
                // The emerald icon sits 20 pixels in from the row's right edge, and the cost text
                // is right-aligned to end 2 pixels left of it.
                int iconX = contentRight - 20;
                Component costText = Component.literal(Integer.toString(emeraldCost));
                int costTextX = iconX - this.font.width(costText) - 2;
                context.drawString(this.font, costText, costTextX, ry + 6, 0xFF80E880, false);
                context.renderItem(emerald, iconX, ry + 2);
            }
        }

        // The scrollbar sits at px + 175, inside the 10 pixel strip that rows leave free.
        drawScrollbar(context, px + width - 9, py, visible * 20,
                roleScrollOffset, maxRoleScroll(), RECRUITABLE_ROLES.length, ROLE_VISIBLE_ROWS);
        context.pose().popPose();
    }

    /**
     * Same rule as recruitButtonLabel: nothing is drawn unless costs are enabled and the cost is
     * positive.
     */
    private void drawSelectedRoleCost(GuiGraphics context, int fx, int fy, int width) {
        int emeraldCost = menu.getRecruitmentEmeraldCost(selectedRecruitRole);
        if (!menu.areRecruitmentCostsEnabled() || emeraldCost <= 0) {
            return;
        }

        ItemStack emerald = new ItemStack(Items.EMERALD);
        // With width 184 the patch covers fx + 114 to fx + 164, stopping before the arrow box; the
        // icon is at fx + 142 and the text ends at fx + 140.
        int iconX = fx + width - 42;
        context.fill(fx + width - 70, fy + 1, fx + width - 20, fy + 19, 0xFF626262);
        Component costText = Component.literal(Integer.toString(emeraldCost));
        int costTextX = iconX - this.font.width(costText) - 2;
        context.drawString(this.font, costText, costTextX, fy + 6, 0xFF80E880, false);
        context.renderItem(emerald, iconX, fy + 2);
    }

    /**
     * The popup starts at topPos + 202, right under the group field spanning 182 to 202, and is
     * placed slightly behind the role popup in depth.
     */
    private void drawGroupDropdown(GuiGraphics context, int mouseX, int mouseY) {
        if (!groupDropdownOpen) {
            return;
        }

        int px = groupPopupX();
        int py = groupPopupY();
        int width = 184;
        // Adds one for the leading "Standard" row.
        int totalRows = recruitmentGroups().size() + 1;
        int visible = Math.min(GROUP_VISIBLE_ROWS, Math.max(0, totalRows - groupScrollOffset));
        int height = visible * 20 + 4;
        context.pose().pushPose();
        context.pose().translate(0.0f, 0.0f, 500.0f);
        context.fill(px - 3, py - 3, px + width + 3, py + height + 1, 0xFF101010);
        context.fill(px - 1, py - 1, px + width + 1, py + height - 1, 0xFFF0F0F0);
        context.fill(px, py, px + width, py + height - 2, 0xFFC6C6C6);

        for (int row = 0; row < visible; ++row) {
            int index = groupScrollOffset + row;
            int ry = py + row * 20;
            int contentRight = maxGroupScroll() > 0 ? px + width - 10 : px + width;
            boolean hover = mouseX >= px && mouseX < contentRight && mouseY >= ry && mouseY < ry + 20;
            Component label;
            boolean selected;
            // Row 0 is selected when no group id is set; other rows compare the option id with the
            // selected id, which may be null.
            if (index == 0) {
                label = Component.literal("Standard");
                selected = selectedRecruitGroupId == null;
            } else {
                WatchpostScreenHandler.RecruitmentGroupOption option = recruitmentGroups().get(index - 1);
                label = Component.literal(option.name());
                selected = option.id().equals(selectedRecruitGroupId);
            }
            int bg = selected ? 0xFF707070 : hover ? 0xFF9A9A9A : 0xFFC6C6C6;
            context.fill(px, ry, contentRight, ry + 19, bg);
            int textColor = selected ? 0xFFFFFFFF : 0xFF303030;
            context.drawString(this.font, label, px + 5, ry + 6, textColor, false);
        }

        drawScrollbar(context, px + width - 9, py, visible * 20,
                groupScrollOffset, maxGroupScroll(), totalRows, GROUP_VISIBLE_ROWS);
        context.pose().popPose();
    }

    /**
     * Draws nothing when nothing can scroll; otherwise the thumb size and position are
     * proportional to the visible share and the offset.
     */
    private void drawScrollbar(GuiGraphics context, int sx, int sy, int height,
                               int offset, int maxScroll, int totalRows, int visibleRows) {
        if (maxScroll <= 0 || height <= 0 || totalRows <= visibleRows) {
            return;
        }
        context.fill(sx, sy, sx + 7, sy + height - 1, 0xFF3D3D3D);
        // For the role popup, height 120 with 6 of 11 rows gives 720 / 11 = 65 in integer
        // division, above the 14 pixel minimum.
        int thumbHeight = Math.max(14, height * visibleRows / totalRows);
        int travel = Math.max(1, height - thumbHeight);
        // Continuing the example, travel is 120 - 65 = 55, so offset 5 of 5 puts the thumb at sy +
        // 55 and offset 0 at sy.
        int thumbY = sy + (int) Math.round((double) offset * travel / maxScroll);
        context.fill(sx + 1, thumbY, sx + 6, thumbY + thumbHeight, 0xFFB8B8B8);
        context.fill(sx + 2, thumbY + 1, sx + 5, thumbY + thumbHeight - 1, 0xFFD0D0D0);
    }

    /**
     * Inverse of the thumb placement in drawScrollbar: it maps the mouse y to an offset, with the
     * thumb's centre following the cursor.
     */
    private int scrollOffsetFromMouse(double mouseY, int sy, int height,
                                      int maxScroll, int totalRows, int visibleRows) {
        if (maxScroll <= 0 || totalRows <= visibleRows) {
            return 0;
        }
        int thumbHeight = Math.max(14, height * visibleRows / totalRows);
        int travel = Math.max(1, height - thumbHeight);
        // Example with the role popup: mouse at sy + 60 and thumb 65 gives 60 - 32.5 = 27.5, then
        // 27.5 * 5 / 55 = 2.5, which rounds to 3.
        double relative = mouseY - sy - thumbHeight / 2.0;
        int offset = (int) Math.round(relative * maxScroll / travel);
        // Clamped to 0 through maxScroll, so dragging above or below the track pins the list to
        // its first or last position.
        return Math.max(0, Math.min(maxScroll, offset));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Capture mode has no dropdowns, so clicks go straight to the inherited handler.
        if (menu.isCaptureMode()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // While a popup is open, every left click is consumed, so buttons and slots underneath
        // cannot be clicked until the popup closes.
        if (roleDropdownOpen && button == 0) {
            int px = rolePopupX();
            int py = rolePopupY();
            int visible = Math.min(ROLE_VISIBLE_ROWS, RECRUITABLE_ROLES.length - roleScrollOffset);
            int height = visible * 20;
            // The scrollbar hit area is the 9 pixel strip from px + 175 to px + 184, slightly
            // wider than the 7 pixel drawn track; a click there jumps the list and starts a drag.
            if (maxRoleScroll() > 0 && mouseX >= px + 175 && mouseX < px + 184 && mouseY >= py && mouseY < py + height) {
                roleScrollOffset = scrollOffsetFromMouse(mouseY, py, height, maxRoleScroll(), RECRUITABLE_ROLES.length, ROLE_VISIBLE_ROWS);
                draggingRoleScrollbar = true;
                return true;
            }
            // Rows respond only left of the scrollbar strip when one is shown.
            if (mouseX >= px && mouseX < px + (maxRoleScroll() > 0 ? 174 : 184) && mouseY >= py && mouseY < py + height) {
                // Truncating division picks the row: a click 45 pixels below the popup top lands
                // in row 2.
                int row = (int) ((mouseY - py) / 20.0);
                selectedRecruitRole = RECRUITABLE_ROLES[roleScrollOffset + row];
                roleDropdownOpen = false;
                return true;
            }
            // A left click outside the popup only closes it.
            roleDropdownOpen = false;
            return true;
        }

        if (groupDropdownOpen && button == 0) {
            int px = groupPopupX();
            int py = groupPopupY();
            int totalRows = recruitmentGroups().size() + 1;
            int visible = Math.min(GROUP_VISIBLE_ROWS, Math.max(0, totalRows - groupScrollOffset));
            int height = visible * 20;
            // Same hit test as the role popup, with totalRows counting the "Standard" row.
            if (maxGroupScroll() > 0 && mouseX >= px + 175 && mouseX < px + 184 && mouseY >= py && mouseY < py + height) {
                groupScrollOffset = scrollOffsetFromMouse(mouseY, py, height, maxGroupScroll(), totalRows, GROUP_VISIBLE_ROWS);
                draggingGroupScrollbar = true;
                return true;
            }
            // Row selection and closing happen in selectGroupRow, which leaves the popup open when
            // the row no longer exists.
            if (mouseX >= px && mouseX < px + (maxGroupScroll() > 0 ? 174 : 184) && mouseY >= py && mouseY < py + height) {
                int row = (int) ((mouseY - py) / 20.0);
                selectGroupRow(row);
                return true;
            }
            groupDropdownOpen = false;
            return true;
        }

        // A left click on the role field toggles its popup and closes the group popup; the hit
        // area matches the 184 by 20 field drawn in render.
        if (button == 0 && mouseX >= leftPos + 20 && mouseX < leftPos + 204 && mouseY >= topPos + 134 && mouseY < topPos + 154) {
            roleDropdownOpen = !roleDropdownOpen;
            groupDropdownOpen = false;
            return true;
        }
        // Same for the group field, closing the role popup.
        if (button == 0 && mouseX >= leftPos + 20 && mouseX < leftPos + 204 && mouseY >= topPos + 182 && mouseY < topPos + 202) {
            groupDropdownOpen = !groupDropdownOpen;
            roleDropdownOpen = false;
            return true;
        }
        // Clicks outside the fields reach the widgets and slots through the inherited handler.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags move a list only after mouseClicked started the drag on its scrollbar and while
        // its popup is still open.
        if (button == 0 && draggingRoleScrollbar && roleDropdownOpen) {
            // The visible count is recomputed from the current offset on every drag event, as in
            // the click handler.
            int visible = Math.min(ROLE_VISIBLE_ROWS, RECRUITABLE_ROLES.length - roleScrollOffset);
            roleScrollOffset = scrollOffsetFromMouse(mouseY, rolePopupY(), visible * 20, maxRoleScroll(), RECRUITABLE_ROLES.length, ROLE_VISIBLE_ROWS);
            return true;
        }
        if (button == 0 && draggingGroupScrollbar && groupDropdownOpen) {
            int totalRows = recruitmentGroups().size() + 1;
            int visible = Math.min(GROUP_VISIBLE_ROWS, Math.max(0, totalRows - groupScrollOffset));
            groupScrollOffset = scrollOffsetFromMouse(mouseY, groupPopupY(), visible * 20, maxGroupScroll(), totalRows, GROUP_VISIBLE_ROWS);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingRoleScrollbar = false;
            draggingGroupScrollbar = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double amount) {
        if (roleDropdownOpen) {
            if (amount < 0.0) {
                roleScrollOffset += 1;
            }
            if (amount > 0.0) {
                roleScrollOffset -= 1;
            }
            // Clamping keeps the offset within 0 through maxRoleScroll.
            roleScrollOffset = Math.max(0, Math.min(roleScrollOffset, maxRoleScroll()));
            return true;
        }
        if (groupDropdownOpen) {
            if (amount < 0.0) {
                groupScrollOffset += 1;
            }
            if (amount > 0.0) {
                groupScrollOffset -= 1;
            }
            groupScrollOffset = Math.max(0, Math.min(groupScrollOffset, maxGroupScroll()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, amount);
    }

    @Override
    public void onClose() {
        selectedRecruitRole = NpcRole.SWORDSMAN;
        roleDropdownOpen = false;
        draggingRoleScrollbar = false;
        selectedRecruitGroupId = null;
        selectedRecruitGroupName = "Standard";
        groupDropdownOpen = false;
        draggingGroupScrollbar = false;
        super.onClose();
    }
}
