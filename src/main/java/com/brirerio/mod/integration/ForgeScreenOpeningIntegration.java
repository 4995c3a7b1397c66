package com.brirerio.mod.integration;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Opens the wicker basket screen through NetworkHooks, which sends the extra data from
 * writeScreenOpeningData to the client.
 */
public final class ForgeScreenOpeningIntegration {
	private static boolean registered;

	private ForgeScreenOpeningIntegration() {
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		MinecraftForge.EVENT_BUS.register(ForgeScreenOpeningIntegration.class);
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Only main-hand, server-side clicks are handled, and none while m_6144_ is true.
		if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().f_46443_
				|| event.getEntity().m_6144_()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		BlockEntity blockEntity = event.getLevel().m_7702_(event.getPos());
		if (blockEntity instanceof WickerBasketBlockEntity basket) {
			NetworkHooks.openScreen(player, basket,
					(Consumer<FriendlyByteBuf>) buf -> basket.writeScreenOpeningData(player, buf));
			// The click is cancelled with CONSUME so no further block interaction happens.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.CONSUME);
		}
	}
}
