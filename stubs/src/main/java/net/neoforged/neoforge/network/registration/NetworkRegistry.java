// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Client and server in one process, as in single-player: a payload is encoded through its
 * registered codec, decoded again and handed to the receiving side's handler.
 */
public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> toServer, IPayloadHandler<?> toClient) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
    /** Payloads sent to players whose client was not this process, by player name, until that client takes them. */
    private static final Map<String, java.util.List<CustomPacketPayload>> HELD = new LinkedHashMap<>();

    /** The server player whose client is this process (set by the start: the current player). */
    public static Supplier<ServerPlayer> localPlayer = () -> null;
    /** Whether a player's client is this process (the start: the current player's name). */
    public static java.util.function.Predicate<ServerPlayer> isLocal = p -> true;
    /** The client-side player that to-client handlers see (the client replaces this with its LocalPlayer). */
    public static Function<ServerPlayer, Player> clientPlayer = p -> p;
    /** Runs the client's handling of a to-client payload (the client defers it while its own code runs, as the network would). */
    public static Consumer<Runnable> clientExecutor = Runnable::run;
    /** Sees every payload delivered: (direction and id, player). */
    public static Consumer<String> trace = s -> {};

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toServer, IPayloadHandler<T> toClient) {
        ResourceLocation id = type.id();
        Entry old = ENTRIES.get(id);
        if (old != null) {
            throw new IllegalStateException("Payload " + id + " registered twice");
        }
        ENTRIES.put(id, new Entry(codec, toServer, toClient));
    }

    /** Sends a payload from the local client to the server, as the local player. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = localPlayer.get();
        if (sender == null) {
            throw new IllegalStateException("No local player to send " + payload.type().id() + " from");
        }
        deliver(payload, sender, true);
    }

    /** Sends a payload to a player's client; only the local client (this process) runs it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!isLocal.test(player)) {
            // Another player's client is not in this process: still check that it encodes.
            encodeDecode(payload, player, entry(payload, false));
            trace.accept("payload to " + player.getGameProfile().getName() + " (not local): " + payload.type().id());
            HELD.computeIfAbsent(player.getGameProfile().getName(), k -> new java.util.ArrayList<>()).add(payload);
            return;
        }
        deliver(payload, player, false);
    }

    /** Hands the payloads held for this player to its client, now that it is the local one; returns how many. */
    public static int deliverHeld(ServerPlayer player) {
        java.util.List<CustomPacketPayload> held = HELD.remove(player.getGameProfile().getName());
        if (held == null) return 0;
        for (CustomPacketPayload payload : held) deliver(payload, player, false);
        return held.size();
    }

    private static Entry entry(CustomPacketPayload payload, boolean toServer) {
        Entry entry = ENTRIES.get(payload.type().id());
        if (entry == null || (toServer ? entry.toServer() : entry.toClient()) == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered "
                    + (toServer ? "to the server" : "to the client"));
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload encodeDecode(CustomPacketPayload payload, ServerPlayer player, Entry entry) {
        RegistryAccess access = player.getServer() != null ? player.getServer().registryAccess()
                : ServerLifecycleHooks.getCurrentServer().registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, ServerPlayer player, boolean toServer) {
        Entry entry = entry(payload, toServer);
        CustomPacketPayload decoded = encodeDecode(payload, player, entry);
        trace.accept((toServer ? "payload from " : "payload to ") + player.getGameProfile().getName() + ": " + payload.type().id());
        IPayloadHandler<CustomPacketPayload> handler =
                (IPayloadHandler<CustomPacketPayload>) (toServer ? entry.toServer() : entry.toClient());
        if (toServer) handler.handle(decoded, new Context(player, true));
        else clientExecutor.accept(() -> handler.handle(decoded, new Context(player, false)));
    }

    private record Context(ServerPlayer serverPlayer, boolean toServer) implements IPayloadContext {
        @Override
        public Player player() {
            return toServer ? serverPlayer : clientPlayer.apply(serverPlayer);
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
