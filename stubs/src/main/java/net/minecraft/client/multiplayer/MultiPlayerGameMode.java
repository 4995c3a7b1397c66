// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client's game actions. In this process they are applied straight to the player's server
 * side (as the server would on receiving them); menu changes come back through the menu sync.
 */
public class MultiPlayerGameMode {
    private final LocalPlayer player;

    public MultiPlayerGameMode(LocalPlayer player) {
        this.player = player;
    }

    private ServerPlayer server() {
        return player.serverPlayer();
    }

    /** A slot click in the open menu (ignored when the server has another menu open). */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        ServerPlayer sp = server();
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId != containerId) return;
        if (!menu.isValidSlotIndex(slotId)) return;
        menu.clicked(slotId, mouseButton, clickType, sp);
        menu.broadcastChanges();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = server();
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(sp) && menu.clickMenuButton(sp, buttonId)) {
            menu.broadcastChanges();
        }
    }

    public void attack(Player player, Entity target) {
        server().attack(target);
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return server().interactOn(target, hand);
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        ServerPlayer sp = server();
        return sp.gameMode.useItemOn(sp, sp.serverLevel(), sp.getItemInHand(hand), hand, result);
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer sp = server();
        return sp.gameMode.useItem(sp, sp.serverLevel(), sp.getItemInHand(hand), hand);
    }
}
