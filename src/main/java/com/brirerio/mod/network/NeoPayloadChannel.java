/*
 * Gives each packet class on a named channel its own payload type, named namespace:path/number,
 * and carries every message inside one Envelope record. register builds a codec and a
 * one-direction handler for each class. The sends look up the route by the packet's exact runtime
 * class and throw for an unknown class or the wrong direction. Handlers receive the NeoForge
 * context wrapped in a Supplier.
 */
package com.brirerio.mod.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Small adapter that gives each packet class on a named channel a numbered
 * payload id and wraps NeoForge's direction-specific payload registration.
 */
final class NeoPayloadChannel {
	private final ResourceLocation channel;
	/**
	 * Keyed by exact class and filled during registration, and the send methods read it
	 * afterwards.
	 */
	private final Map<Class<?>, Route> routes = new HashMap<>();

	NeoPayloadChannel(ResourceLocation channel) {
		this.channel = channel;
	}

	<T> void register(PayloadRegistrar registrar, int number, Class<T> packetClass,
			BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
			BiConsumer<T, Supplier<IPayloadContext>> handler, boolean serverbound) {
		CustomPacketPayload.Type<Envelope> id = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
				channel.getNamespace(), channel.getPath() + "/" + number));
		if (routes.putIfAbsent(packetClass, new Route(id, serverbound)) != null)
			throw new IllegalStateException("Duplicate packet registration: " + packetClass.getName());
		// encode casts the envelope's message back to packetClass, and decode wraps the decoded
		// packet with this same id.
		StreamCodec<RegistryFriendlyByteBuf, Envelope> codec = StreamCodec.of(
				(buf, envelope) -> encoder.accept(packetClass.cast(envelope.message()), buf),
				buf -> new Envelope(id, decoder.apply(buf)));
		// serverbound selects playToServer, and otherwise playToClient, so a class is handled in
		// one direction only.
		if (serverbound) registrar.playToServer(id, codec,
				(envelope, context) -> handler.accept(packetClass.cast(envelope.message()), () -> context));
		else registrar.playToClient(id, codec,
				(envelope, context) -> handler.accept(packetClass.cast(envelope.message()), () -> context));
	}

	private Envelope wrap(Object packet, boolean serverbound) {
		// Looked up by getClass(), so an instance of a subclass of a registered class has no
		// route.
		Route route = routes.get(packet.getClass());
		if (route == null || route.serverbound() != serverbound)
			throw new IllegalArgumentException("Unregistered packet or wrong direction: " + packet.getClass().getName());
		return new Envelope(route.id(), packet);
	}

	void sendToPlayer(ServerPlayer player, Object packet) {
		PacketDistributor.sendToPlayer(player, wrap(packet, false));
	}

	void sendToServer(Object packet) {
		PacketDistributor.sendToServer(wrap(packet, true));
	}

	static ServerPlayer sender(IPayloadContext context) {
		return context.player() instanceof ServerPlayer player ? player : null;
	}

	static void runClient(Supplier<Runnable> action) {
		// The outer supplier is called only on the client distribution, so on a dedicated server
		// the inner Runnable is never created.
		if (FMLEnvironment.dist == Dist.CLIENT) action.get().run();
	}

	/**
	 * Keeps its route's id, so type() tells NeoForge which registered codec and handler to use.
	 */
	private record Envelope(CustomPacketPayload.Type<Envelope> id, Object message) implements CustomPacketPayload {
		@Override
		public CustomPacketPayload.Type<Envelope> type() {
			return id;
		}
	}

	private record Route(CustomPacketPayload.Type<Envelope> id, boolean serverbound) {
	}
}
