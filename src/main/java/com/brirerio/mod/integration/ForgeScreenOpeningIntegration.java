/*
 * Opens a wicker basket's menu, with extra client data, on server-side main-hand right-clicks and
 * cancels the click; register subscribes the static handler to the NeoForge event bus.
 */
package com.brirerio.mod.integration;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Opens the wicker basket screen through openMenu, which sends the extra data from
 * writeScreenOpeningData to the client.
 */
public final class ForgeScreenOpeningIntegration {
	/**
	 * Set on the first register call so later calls return early and the handler is never
	 * subscribed twice.
	 */
	private static boolean registered;

	private ForgeScreenOpeningIntegration() {
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		NeoForge.EVENT_BUS.register(ForgeScreenOpeningIntegration.class);
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Only main-hand, server-side clicks are handled, and none while isShiftKeyDown is true.
		if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().isClientSide
				|| event.getEntity().isShiftKeyDown()) {
			return;
		}
		// openMenu with a data writer belongs to ServerPlayer, so any other player type is
		// skipped.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		BlockEntity blockEntity = event.getLevel().getBlockEntity(event.getPos());
		if (blockEntity instanceof WickerBasketBlockEntity basket) {
			player.openMenu(basket, buf -> basket.writeScreenOpeningData(player, buf));
			// Cancelling with CONSUME keeps the block's own use handling from also running after
			// the menu opens.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.CONSUME);
		}
	}
}
