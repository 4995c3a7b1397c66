/*
 * Shows an onboarding panel for a player with no kingdom: it lists joinable kingdoms as paged join
 * buttons, offers accept and decline for a pending invite, and lets the player name and found a
 * kingdom with a chosen order. init rebuilds every widget from the current snapshot, and
 * acceptSnapshot swaps in new data and either rebuilds or leaves once the snapshot reports
 * membership. The order picker is a custom dropdown. It is drawn in render and hit-tested in
 * mouseClicked, and each recomputes the same geometry from the screen size, so the two must be
 * changed together. The scroll offsets, the chosen order and the typed name live in fields, so
 * they survive each rebuild.
 */
package com.brirerio.mod.client.kingdom;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.npc.organization.OrderMaterials;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class KingdomOnboardingScreen extends Screen {
    /**
     * Rows of join buttons when there is no invite; visibleKingdoms lowers this to 3 with an
     * invite, because the invite buttons push the list 38 pixels further down.
     */
    private static final int VISIBLE_KINGDOMS = 5;
    private static final int VISIBLE_ORDERS = 6;
    /**
     * Every order except NONE, in enum order; orderOffset and the dropdown rows index into this
     * array.
     */
    private static final OrderStyle[] ORDERS = Arrays.stream(OrderStyle.values())
            .filter(style -> style != OrderStyle.NONE).toArray(OrderStyle[]::new);

    /**
     * Not final, because acceptSnapshot replaces it.
     */
    private ClientKingdomNetworking.Snapshot snapshot;
    /**
     * Decides where finishAfterMembership goes: true closes all screens, false opens the command
     * overlay.
     */
    private final boolean fromWatchpost;
    /**
     * Index of the first kingdom shown; init clamps it again on every rebuild.
     */
    private int kingdomOffset;
    private OrderStyle selectedOrder = OrderStyle.GOLD;
    private EditBox nameField;
    private Button orderButton;
    private boolean orderDropdownOpen;
    private int orderOffset;

    public KingdomOnboardingScreen(ClientKingdomNetworking.Snapshot snapshot, boolean fromWatchpost) {
        super(Component.translatable("gui.medieval-machinery.kingdom.onboarding_title"));
        this.snapshot = snapshot;
        this.fromWatchpost = fromWatchpost;
    }

    @Override
    protected void init() {
        // init is also called by acceptSnapshot and scrollKingdoms, so the old widgets must be
        // cleared first or buttons would stack up.
        clearWidgets();
        if (snapshot.hasKingdom()) {
            finishAfterMembership();
            return;
        }

        int panelW = 380;
        int left = (width - panelW) / 2;
        // The panel is centred and its top never sits higher than 12 pixels.
        int top = Math.max(12, (height - 330) / 2);
        List<ClientKingdomNetworking.KingdomEntry> kingdoms = snapshot.joinableKingdoms();
        int visible = visibleKingdoms();
        // Example: with 7 kingdoms and 5 visible, the offset can be at most 2. If the list shrinks
        // to 3, 3 - 5 = -2, and the outer max turns that into 0.
        kingdomOffset = Math.max(0, Math.min(kingdomOffset, kingdoms.size() - visible));
        // With an invite, the list starts below the invite line and the accept/decline row at top
        // + 78; without one, it takes that spot.
        int listY = top + (snapshot.hasInvite() ? 116 : 78);
        if (snapshot.hasInvite()) {
            addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.accept_invite"),
                    b -> ClientKingdomNetworking.acceptInvite()).bounds(left + 24, top + 78, 162, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.decline_invite"),
                    b -> ClientKingdomNetworking.declineInvite()).bounds(left + 194, top + 78, 162, 20).build());
        }
        int y = listY;
        // End is capped by the list size, so the last page can hold fewer rows.
        int end = Math.min(kingdoms.size(), kingdomOffset + visible);
        for (int i = kingdomOffset; i < end; i++) {
            ClientKingdomNetworking.KingdomEntry entry = kingdoms.get(i);
            Component label = Component.translatable("gui.medieval-machinery.kingdom.join_entry",
                    entry.name(), entry.memberCount());
            // Each lambda captures its own entry, so each button sends that kingdom's id.
            addRenderableWidget(Button.builder(label,
                    b -> ClientKingdomNetworking.joinKingdom(entry.kingdomId()))
                    .bounds(left + 24, y, panelW - 48, 20).build());
            y += 23;
        }
        // Arrows appear only when the list overflows. The down arrow lines up with the last
        // visible row: with 5 visible it sits at listY + 4 * 23 = listY + 92.
        if (kingdoms.size() > visible) {
            Button up = addRenderableWidget(Button.builder(Component.literal("▲"),
                    b -> scrollKingdoms(-1)).bounds(left + panelW - 20, listY, 16, 20).build());
            Button down = addRenderableWidget(Button.builder(Component.literal("▼"),
                    b -> scrollKingdoms(1)).bounds(left + panelW - 20, listY + (visible - 1) * 23, 16, 20).build());
            up.active = kingdomOffset > 0;
            down.active = kingdomOffset + visible < kingdoms.size();
        }

        int createY = top + 206;
        // The typed name is read from the old field before it is replaced, so a rebuild does not
        // wipe it.
        String previousName = nameField != null ? nameField.getValue() : "";
        nameField = new EditBox(font, left + 24, createY, 176, 20,
                Component.translatable("gui.medieval-machinery.kingdom.name"));
        nameField.setMaxLength(48);
        nameField.setValue(previousName);
        addRenderableWidget(nameField);
        // Only toggles the flag; the list itself is drawn by render and is not a widget.
        orderButton = addRenderableWidget(Button.builder(orderText(),
                b -> orderDropdownOpen = !orderDropdownOpen).bounds(left + 210, createY, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.create"),
                b -> createKingdom()).bounds(left + 24, createY + 50, panelW - 48, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(left + 130, createY + 78, 120, 20).build());
    }

    public void acceptSnapshot(ClientKingdomNetworking.Snapshot updated) {
        this.snapshot = updated;
        // Once the player belongs to a kingdom, nothing is rebuilt and the screen is left at once.
        if (updated.hasKingdom()) finishAfterMembership();
        else init();
    }

    private int visibleKingdoms() {
        return snapshot.hasInvite() ? 3 : VISIBLE_KINGDOMS;
    }

    /**
     * The new offset is clamped between 0 and list size minus visible rows. The screen is then
     * rebuilt, because the join buttons are created for fixed entries.
     */
    private void scrollKingdoms(int direction) {
        int max = Math.max(0, snapshot.joinableKingdoms().size() - visibleKingdoms());
        kingdomOffset = Math.max(0, Math.min(max, kingdomOffset + direction));
        init();
    }

    private void selectOrder(OrderStyle order) {
        selectedOrder = order;
        orderDropdownOpen = false;
        // The label is updated in place instead of rebuilding, so the name field and offsets are
        // left untouched.
        if (orderButton != null) orderButton.setMessage(orderText());
    }

    private void scrollOrders(int direction) {
        // Example: with 8 orders and 6 visible, the offset stays within 0 to 2; with 6 or fewer it
        // stays 0.
        int max = Math.max(0, ORDERS.length - VISIBLE_ORDERS);
        orderOffset = Math.max(0, Math.min(max, orderOffset + direction));
    }

    private Component orderText() {
        // An empty literal root holds the translated order name and the arrow as siblings.
        return Component.literal("")
                .append(Component.translatable("order.medieval-machinery." + selectedOrder.getSerializedName()))
                .append("  ▼");
    }

    private void createKingdom() {
        if (nameField == null) return;
        String name = nameField.getValue().trim();
        // Names that are blank or only whitespace send no request.
        if (name.isEmpty()) return;
        ClientKingdomNetworking.createKingdom(name, selectedOrder);
    }

    private void finishAfterMembership() {
        // minecraft is null before the screen is attached, so nothing happens then.
        if (minecraft == null) return;
        minecraft.setScreen(fromWatchpost ? null : new CommandOverlayScreen());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Dims the whole game view itself, since renderBackground is overridden to draw nothing.
        context.fill(0, 0, width, height, 0x99000000);
        int panelW = 380;
        int left = (width - panelW) / 2;
        int top = Math.max(12, (height - 330) / 2);
        context.fill(left, top, left + panelW, top + 318, 0xE0181612);
        context.renderOutline(left, top, panelW, 318, 0xFF8A775C);
        context.drawCenteredString(font, title, width / 2, top + 14, 0xFFFFFF);
        Component onboardingMessage = Component.translatable("gui.medieval-machinery.kingdom.onboarding_message");
        // Wraps the message to the panel's inner width; each wrapped line then moves down by the
        // font height plus 2.
        List<FormattedCharSequence> messageLines = font.split(
                onboardingMessage,
                panelW - 48
        );
        int messageY = top + 34;
        for (FormattedCharSequence line : messageLines) {
            context.drawCenteredString(font, line, width / 2, messageY, 0xE6E0D6);
            messageY += font.lineHeight + 2;
        }
        if (snapshot.hasInvite()) {
            context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.invite_from",
                    snapshot.inviteKingdom()), left + 24, top + 60, 0xA8E080);
        }
        context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.existing"), left + 24,
                top + (snapshot.hasInvite() ? 104 : 60), 0xD8C7A6);
        if (snapshot.joinableKingdoms().isEmpty()) {
            // Sits 6 pixels below where the first join button would start, inside that 20-pixel
            // row.
            context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.none_available"),
                    left + 24, top + (snapshot.hasInvite() ? 122 : 84), 0xAFAFAF);
        }
        int createY = top + 206;
        context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.create_section"),
                left + 24, createY - 16, 0xD8C7A6);
        Item material = OrderMaterials.materialFor(selectedOrder);
        // When materialFor returns null, no cost line is drawn.
        if (material != null) {
            context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.foundation_cost",
                    new ItemStack(material).getHoverName()), left + 24, createY + 26, 0xD0D0D0);
        }
        // Widgets are drawn after the panel so they sit on top of it, and the dropdown is drawn
        // after the widgets.
        super.render(context, mouseX, mouseY, delta);
        if (orderDropdownOpen) {
            // Draw the dropdown above the widgets, opening upwards from the order button
            context.pose().pushPose();
            context.pose().translate(0.0F, 0.0F, 300.0F);
            // The y value puts the list's bottom edge 1 pixel above the order button: createY
            // minus rows times 20, minus 1.
            renderOrderDropdown(context, mouseX, mouseY, left + 210, createY - Math.min(VISIBLE_ORDERS, ORDERS.length) * 20 - 1, 146);
            context.pose().popPose();
        }
    }

    private void renderOrderDropdown(GuiGraphics context, int mouseX, int mouseY, int x, int y, int width) {
        int visible = Math.min(VISIBLE_ORDERS, ORDERS.length);
        int rowHeight = 20;
        int listHeight = visible * rowHeight;
        // A 10-pixel scroll strip appears only when the orders overflow; row hover and highlight
        // leave that strip out.
        int scrollWidth = ORDERS.length > VISIBLE_ORDERS ? 10 : 0;
        context.fill(x, y, x + width, y + listHeight, 0xFF181612);
        context.renderOutline(x, y, width, listHeight, 0xFF8A775C);
        int end = Math.min(ORDERS.length, orderOffset + visible);
        for (int i = orderOffset; i < end; i++) {
            int row = i - orderOffset;
            int rowY = y + row * rowHeight;
            boolean hovered = mouseX >= x && mouseX < x + width - scrollWidth
                    && mouseY >= rowY && mouseY < rowY + rowHeight;
            if (hovered) {
                context.fill(x + 1, rowY + 1, x + width - scrollWidth - 1, rowY + rowHeight - 1, 0xFF4A453D);
            }
            Component label = Component.translatable("order.medieval-machinery." + ORDERS[i].getSerializedName());
            context.drawString(font, label, x + 4, rowY + 6, 0xFFFFFF);
        }
        if (scrollWidth > 0) {
            int trackX = x + width - scrollWidth;
            context.fill(trackX, y, x + width, y + listHeight, 0xFF24211D);
            int maxOffset = ORDERS.length - VISIBLE_ORDERS;
            // The thumb is sized to the visible fraction, with a minimum of 18. Example: 8 orders
            // give 120 * 6 / 8 = 90 and a travel of 30; at offset 1 of max 2, thumbY is y + 15.
            int thumbHeight = Math.max(18, listHeight * VISIBLE_ORDERS / ORDERS.length);
            int travel = listHeight - thumbHeight;
            int thumbY = y + (maxOffset == 0 ? 0 : travel * orderOffset / maxOffset);
            context.fill(trackX + 2, thumbY + 1, x + width - 2, thumbY + thumbHeight - 1, 0xFF9A9184);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks interact with the open dropdown; other buttons go straight to the
        // widgets.
        if (orderDropdownOpen && button == 0) {
            int panelW = 380;
            int left = (width - panelW) / 2;
            int top = Math.max(12, (height - 330) / 2);
            int createY = top + 206;
            int x = left + 210;
            int visible = Math.min(VISIBLE_ORDERS, ORDERS.length);
            // Same geometry as render uses, so clicks match the drawn rows.
            int y = createY - visible * 20 - 1;
            int w = 146;
            int h = visible * 20;
            int scrollWidth = ORDERS.length > VISIBLE_ORDERS ? 10 : 0;
            if (mouseX >= x && mouseX < x + w - scrollWidth && mouseY >= y && mouseY < y + h) {
                // Row comes from the distance below the top: a click 45 pixels down falls in row
                // 2.
                int row = (int)((mouseY - y) / 20.0);
                int index = orderOffset + row;
                // The bounds check covers a short last page, and the click is consumed either way.
                if (index >= 0 && index < ORDERS.length) selectOrder(ORDERS[index]);
                return true;
            }
            if (scrollWidth > 0 && mouseX >= x + w - scrollWidth && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                int maxOffset = ORDERS.length - VISIBLE_ORDERS;
                double relative = (mouseY - y) / h;
                // Clicking the track jumps in proportion to the click: three quarters down with a
                // max of 2 gives round(1.5) = 2.
                orderOffset = Math.max(0, Math.min(maxOffset, (int)Math.round(relative * maxOffset)));
                return true;
            }
            // Clicks on the order button itself are left to that button, whose toggle closes the
            // list; closing here as well would make the toggle reopen it.
            if (!(mouseX >= x && mouseX < x + w && mouseY >= createY && mouseY < createY + 20)) {
                orderDropdownOpen = false;
            }
        }
        // Clicks that close the dropdown still reach the widgets, so the same click can press a
        // button.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double amount) {
        // A scroll with no vertical amount never moves the dropdown.
        if (amount == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, amount);
        }
        if (orderDropdownOpen) {
            // A positive amount means wheel up, which moves toward the start of the list. The
            // kingdom list has no wheel scrolling.
            scrollOrders(amount > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, amount);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }
}
