/*
 * Gates the crafting of order sigils on kingdom membership and stamps crafted sigils with the
 * crafter's kingdom. canPlayerCraft allows any non-sigil item and any client-side check, and on
 * the server requires that KingdomManager find a kingdom containing the player.
 * notifyMissingKingdom throttles its warning per player UUID through a shared map, which
 * clearWarning and clearWarnings empty. stampForPlayer writes the kingdom id, the sigil's own
 * order and the kingdom name into an unstamped sigil.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class OrderSigilCrafting {
    private static final Map<UUID, Long> LAST_WARNING_TICK = new HashMap<>();

    private OrderSigilCrafting() {
    }

    public static boolean isCraftedSigil(ItemStack stack) {
        return stack.getItem() instanceof OrderSigilItem;
    }

    /**
     * A server-side Player that is not a ServerPlayer is refused.
     */
    public static boolean canPlayerCraft(Player player, ItemStack stack) {
        if (!isCraftedSigil(stack)) {
            return true;
        }
        if (player.level().isClientSide) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return kingdomFor(serverPlayer) != null;
        }
        return false;
    }

    public static void notifyMissingKingdom(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        long now = serverPlayer.serverLevel().getGameTime();
        Long last = LAST_WARNING_TICK.get(serverPlayer.getUUID());
        // Suppresses repeats within 20 game ticks; if the clock is behind the stored time, the
        // warning is shown again and the stored time is reset.
        if (last != null && now >= last && now - last < 20L) {
            return;
        }
        LAST_WARNING_TICK.put(serverPlayer.getUUID(), now);
        // Passing true shows the message above the hotbar instead of in chat.
        serverPlayer.displayClientMessage(
            Component.translatable("message.medieval-machinery.kingdom.create_first"),
            true
        );
    }

    private static KingdomData kingdomFor(ServerPlayer player) {
        return KingdomManager.get(player.serverLevel()).findByMember(player.getUUID());
    }

    public static void clearWarning(UUID player) {
        LAST_WARNING_TICK.remove(player);
    }

    public static void clearWarnings() {
        LAST_WARNING_TICK.clear();
    }

    /**
     * Stamped sigils keep their existing data, and a player with no kingdom leaves the stack
     * unstamped.
     */
    public static void stampForPlayer(Player player, ItemStack stack) {
        if (!isCraftedSigil(stack) || OrderSigilItem.isStamped(stack)) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            KingdomData kingdom = kingdomFor(serverPlayer);
            if (kingdom == null) {
                return;
            }
            OrderSigilItem item = (OrderSigilItem) stack.getItem();
            OrderSigilItem.stamp(stack, kingdom.getId(), item.getOrderStyle(), kingdom.getName());
        }
    }
}
