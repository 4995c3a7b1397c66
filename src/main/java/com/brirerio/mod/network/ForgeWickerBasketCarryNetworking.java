/*
 * Mirrors each player's carried wicker basket to clients. sync sends one carrier's basket, as NBT,
 * to every online player including the carrier, while syncAllTo sends one Sync per online player
 * to a single recipient. A null tag means no basket, and the client hands both cases to
 * ClientWickerBasketCarryState.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.storage.ClientWickerBasketCarryState;
import com.brirerio.mod.storage.WickerBasketCarrier;
import com.brirerio.mod.storage.WickerBasketCarryData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeWickerBasketCarryNetworking {
	private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(
			ResourceLocation.fromNamespaceAndPath("medieval-machinery", "wicker_basket_carry"));
	/**
	 * Makes repeat calls to register do nothing, since the channel throws if a packet class is
	 * registered twice.
	 */
	private static boolean registered;

	private ForgeWickerBasketCarryNetworking() {
	}

	public static void register(PayloadRegistrar registrar) {
		if (registered) return;
		registered = true;
		CHANNEL.register(registrar, 0, Sync.class, Sync::encode, Sync::decode, Sync::handle, false);
	}

	public static void sync(ServerPlayer carriedBy) {
		// The cast throws ClassCastException for a player that does not implement
		// WickerBasketCarrier.
		WickerBasketCarryData d = ((WickerBasketCarrier) carriedBy).brireRio$getCarriedBasket();
		Sync msg = new Sync(carriedBy.getUUID(), d == null ? null : d.toNbt());
		// With no server attached, the built message is discarded and nothing is sent.
		if (carriedBy.getServer() == null) return;
		for (ServerPlayer p : carriedBy.getServer().getPlayerList().getPlayers())
			CHANNEL.sendToPlayer(p, msg);
	}

	public static void syncAllTo(ServerPlayer recipient) {
		if (recipient.getServer() == null) return;
		for (ServerPlayer p : recipient.getServer().getPlayerList().getPlayers()) {
			WickerBasketCarryData d = ((WickerBasketCarrier) p).brireRio$getCarriedBasket();
			CHANNEL.sendToPlayer(recipient, new Sync(p.getUUID(), d == null ? null : d.toNbt()));
		}
	}

	record Sync(UUID player, CompoundTag data) {
		static void encode(Sync msg, FriendlyByteBuf buf) {
			buf.writeUUID(msg.player);
			// A presence flag is written so a missing basket crosses the wire as null rather than
			// as an empty tag.
			buf.writeBoolean(msg.data != null);
			if (msg.data != null) buf.writeNbt(msg.data);
		}

		static Sync decode(FriendlyByteBuf buf) {
			UUID id = buf.readUUID();
			return new Sync(id, buf.readBoolean() ? buf.readNbt() : null);
		}

		static void handle(Sync msg, Supplier<IPayloadContext> supplier) {
			IPayloadContext context = supplier.get();
			context.enqueueWork(() -> NeoPayloadChannel.runClient(
					() -> () -> ClientWickerBasketCarryState.accept(msg.player, msg.data)));
		}
	}
}
