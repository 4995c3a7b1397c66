/*
 * Handles chat-driven actions on a player's own kingdom. Each one finds the kingdom by membership,
 * delegates the change to KingdomManager and reports the result in chat. createKingdom also takes
 * one item of the order's foundation material, unless the player has creative instabuild, and
 * gives out an order sigil stamped with the new kingdom's id and name.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class KingdomGameplayService {

    private KingdomGameplayService() {
    }

    /**
     * Checks run in this order: existing membership, then a valid order with a material, then
     * payment, then creation. Each failure sends its own message.
     */
    public static boolean createKingdom(ServerPlayer player, String name, OrderStyle order) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        if (manager.findByMember(player.getUUID()) != null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.already_member"), false);
            return false;
        }

        Item material = OrderMaterials.materialFor(order);
        if (order == OrderStyle.NONE || material == null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invalid_order"), false);
            return false;
        }
        if (!player.getAbilities().instabuild && !consumeOne(player, material)) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.missing_foundation_material", new ItemStack(material).getHoverName()), false);
            return false;
        }

        KingdomData kingdom = manager.create(player.getUUID(), name, order);
        if (kingdom == null) {
            return false;
        }
        // The sigil is stamped with the created kingdom's id and its sanitized name, not the raw
        // input.
        ItemStack sigil = ((OrderSigilItem) ModItems.getOrderSigil(order)).stamp(kingdom.getId(), kingdom.getName());
        give(player, sigil);
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.created", kingdom.getName(), order.getSerializedName()), false);
        return true;
    }

    public static boolean rename(ServerPlayer player, String name) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        KingdomData kingdom = manager.findByMember(player.getUUID());
        // Any failure, including having no kingdom, is reported with the same king_only message;
        // the permission decision is made inside KingdomManager.rename.
        if (kingdom == null || !manager.rename(kingdom.getId(), player.getUUID(), name)) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.king_only"), false);
            return false;
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.renamed", kingdom.getName()), false);
        return true;
    }

    public static boolean changeMainOrder(ServerPlayer player, OrderStyle order) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        KingdomData kingdom = manager.findByMember(player.getUUID());
        // NONE is rejected here before KingdomManager is asked.
        if (kingdom == null || order == OrderStyle.NONE || !manager.setMainOrder(kingdom.getId(), player.getUUID(), order)) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.king_only"), false);
            return false;
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.main_order_changed", order.getSerializedName()), false);
        return true;
    }

    /**
     * Only the exact lowercase strings "open" and "closed" are accepted; anything else returns
     * false without a message.
     */
    public static boolean changeJoinMode(ServerPlayer player, String value) {
        if (!"open".equals(value) && !"closed".equals(value)) {
            return false;
        }
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        KingdomData kingdom = manager.findByMember(player.getUUID());
        boolean open = "open".equals(value);
        if (kingdom == null || !manager.setOpenToJoin(kingdom.getId(), player.getUUID(), open)) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.king_only"), false);
            return false;
        }
        player.displayClientMessage(Component.translatable(open
                ? "gui.medieval-machinery.kingdom.join_open"
                : "gui.medieval-machinery.kingdom.join_closed"), false);
        return true;
    }

    /**
     * Takes one item from the first matching slot in inventory index order, then marks the
     * inventory changed.
     */
    private static boolean consumeOne(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * If the inventory cannot take the stack, it is dropped at the player instead of being lost.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
