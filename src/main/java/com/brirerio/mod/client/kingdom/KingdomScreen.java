/*
 * Shows a kingdom management panel whose controls depend on the snapshot given at construction:
 * whether the player has a kingdom, is king, and can manage members. Without a kingdom it offers
 * name entry, an order cycler, invite accept/decline and founding. With one, it offers rename and
 * order change for kings, invite/promote/demote/kick on a typed player name, diplomacy, a
 * join-mode toggle for kings and leave for others. Buttons only send requests through
 * ClientKingdomNetworking; nothing in this class replaces the snapshot, so its contents stay as
 * constructed. Closing returns to the command overlay.
 */
package com.brirerio.mod.client.kingdom;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.npc.organization.OrderMaterials;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class KingdomScreen extends Screen {
    /**
     * Every order except NONE, in enum order; cycle steps through this array.
     */
    private static final OrderStyle[] ORDERS = Arrays.stream(OrderStyle.values())
            .filter(s -> s != OrderStyle.NONE).toArray(OrderStyle[]::new);

    private final ClientKingdomNetworking.Snapshot snapshot;
    private EditBox nameField;
    private EditBox inviteField;
    private OrderStyle selectedOrder;
    private Button orderButton;

    public KingdomScreen(ClientKingdomNetworking.Snapshot snapshot) {
        super(Component.translatable("gui.medieval-machinery.kingdom.title"));
        this.snapshot = snapshot;
        // Starts at the kingdom's current order, so change_order sends whatever the player cycled
        // to from there.
        this.selectedOrder = snapshot.hasKingdom() ? snapshot.mainOrder() : OrderStyle.GOLD;
    }

    @Override
    protected void init() {
        int w = 320;
        int left = (width - w) / 2;
        // The panel is centred and its top never sits higher than 10 pixels.
        int top = Math.max(10, (height - 300) / 2);
        int y = top + 58;
        nameField = new EditBox(font, left + 20, y, w - 40, 20,
                Component.translatable("gui.medieval-machinery.kingdom.name"));
        nameField.setMaxLength(48);
        // For members, the field is prefilled with the kingdom name so rename can edit it.
        nameField.setValue(snapshot.hasKingdom() ? snapshot.name() : "");
        addRenderableWidget(nameField);
        y += 32;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> cycle(-1))
                .bounds(left + 20, y, 28, 20).build());
        // The middle button also steps forward, like the right arrow.
        orderButton = addRenderableWidget(Button.builder(orderText(), b -> cycle(1))
                .bounds(left + 52, y, w - 104, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> cycle(1))
                .bounds(left + w - 48, y, 28, 20).build());
        y += 34;
        if (!snapshot.hasKingdom()) {
            if (snapshot.hasInvite()) {
                addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.accept_invite"),
                        b -> ClientKingdomNetworking.acceptInvite()).bounds(left + 20, y, 125, 20).build());
                addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.decline_invite"),
                        b -> ClientKingdomNetworking.declineInvite()).bounds(left + 155, y, 125, 20).build());
            }
            y += 34;
            addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.create"), b -> {
                String n = nameField.getValue().trim();
                if (!n.isEmpty()) ClientKingdomNetworking.createKingdom(n, selectedOrder);
            }).bounds(left + 20, y, w - 40, 20).build());
        } else {
            if (snapshot.king()) {
                addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.rename"), b -> {
                    String n = nameField.getValue().trim();
                    if (!n.isEmpty()) ClientKingdomNetworking.rename(n);
                }).bounds(left + 20, y, 125, 20).build());
                addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.change_order"),
                        b -> ClientKingdomNetworking.changeOrder(selectedOrder)).bounds(left + 155, y, 125, 20).build());
            } else nameField.setEditable(false);
            y += 34;
            if (snapshot.canManageMembers()) {
                // inviteField exists only for players who can manage members, and every member
                // action reads the player name from it.
                inviteField = new EditBox(font, left + 20, y, 180, 20,
                        Component.translatable("gui.medieval-machinery.kingdom.player_name"));
                inviteField.setMaxLength(16);
                addRenderableWidget(inviteField);
                addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.invite"),
                        b -> withTarget(ClientKingdomNetworking::invite)).bounds(left + 208, y, 92, 20).build());
                y += 26;
                if (snapshot.king()) {
                    addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.promote"),
                            b -> withTarget(ClientKingdomNetworking::promote)).bounds(left + 20, y, 88, 20).build());
                    addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.demote"),
                            b -> withTarget(ClientKingdomNetworking::demote)).bounds(left + 116, y, 88, 20).build());
                    addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.kick"),
                            b -> withTarget(ClientKingdomNetworking::kick)).bounds(left + 212, y, 88, 20).build());
                } else {
                    addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.kick"),
                            b -> withTarget(ClientKingdomNetworking::kick)).bounds(left + 208, y, 92, 20).build());
                }
            }
            // The bottom row gets a fixed y, so it does not move with how many member rows sit
            // above it.
            y = top + 216;
            addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.diplomacy"),
                    b -> ClientKingdomNetworking.requestDiplomacy()).bounds(left + 170, y, 130, 20).build());
            if (snapshot.king()) {
                // The label shows the snapshot's current mode, and a click requests the opposite
                // mode.
                addRenderableWidget(Button.builder(Component.translatable(snapshot.openToJoin()
                                ? "gui.medieval-machinery.kingdom.join_open" : "gui.medieval-machinery.kingdom.join_closed"),
                        b -> ClientKingdomNetworking.changeJoinMode(!snapshot.openToJoin()))
                        .bounds(left + 20, y, 145, 20).build());
            }
            // Leave is offered only to non-kings, taking the left slot that the join toggle uses
            // for kings.
            if (!snapshot.king()) addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.kingdom.leave"),
                    b -> ClientKingdomNetworking.leave()).bounds(left + 20, y, 130, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 110, top + 252, 100, 20).build());
    }

    private void withTarget(Consumer<String> action) {
        // inviteField is null for players without member rights, and blank names are ignored.
        if (inviteField == null) return;
        String n = inviteField.getValue().trim();
        if (!n.isEmpty()) action.accept(n);
    }

    private void cycle(int d) {
        // Linear search for the current index; if selectedOrder is not in ORDERS, for example
        // NONE, i stays 0.
        int i = 0; for (int n = 0; n < ORDERS.length; n++) if (ORDERS[n] == selectedOrder) i = n;
        // floorMod wraps both ways: from index 0 with d = -1 it gives the last order, and from the
        // last with d = 1 it gives 0.
        selectedOrder = ORDERS[Math.floorMod(i + d, ORDERS.length)];
        if (orderButton != null) orderButton.setMessage(orderText());
    }

    private Component orderText() {
        return Component.translatable("order.medieval-machinery." + selectedOrder.getSerializedName());
    }

    private Component roleText() {
        // Lowercasing with Locale.ROOT keeps the translation key the same whatever the default
        // locale is.
        return Component.translatable("kingdom.role.medieval-machinery." + snapshot.role().toLowerCase(Locale.ROOT));
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, width, height, 0x88000000);
        int w = 320;
        int left = (width - w) / 2;
        int top = Math.max(10, (height - 300) / 2);
        context.drawString(font, title, left + (w - font.width(title)) / 2, top + 14, 0xFFFFFF, false);
        if (!snapshot.hasKingdom()) {
            context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.not_created"),
                    left + 20, top + 36, 0xE0E0E0, false);
            Item material = OrderMaterials.materialFor(selectedOrder);
            if (material != null) context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.foundation_cost",
                    new ItemStack(material).getHoverName()), left + 20, top + 114, 0xD0D0D0, false);
            if (snapshot.hasInvite()) context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.invite_from",
                    snapshot.inviteKingdom()), left + 20, top + 188, 0xA8E080, false);
        } else {
            // Shows only the first 8 characters of the kingdom id's string form.
            context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.info_line",
                            roleText(), snapshot.memberCount(), snapshot.kingdomId().toString().substring(0, 8)),
                    left + 20, top + 36, 0xE0E0E0, false);
            if (snapshot.canManageMembers()) context.drawString(font, Component.translatable("gui.medieval-machinery.kingdom.member_hint"),
                    left + 20, top + 238, 0xD0D0D0, false);
        }
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() { if (minecraft != null) minecraft.setScreen(new CommandOverlayScreen()); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}
}
