package com.brirerio.mod.client.network;

import com.brirerio.mod.network.FabricPayloads;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Client half of the Fabric custom-payload bridge. Received payloads are unpacked into a buffer
 * before being handed to the receiver.
 */
@Environment(EnvType.CLIENT)
public final class FabricClientPayloads {
    private FabricClientPayloads() {
    }

    /**
     * The channel and buffer travel together as one payload, so the receiving side must unpack
     * with the same channel.
     */
    public static void send(class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.send(FabricPayloads.pack(channel, buf));
    }

    /**
     * The buffer is released once the receiver returns. Handlers must consume or copy values before
     * returning.
     */
    public static void registerGlobalReceiver(class_2960 channel, Receiver receiver) {
        // Registers under the payload id derived from channel, so both send and receive must go
        // through FabricPayloads with the same channel.
        ClientPlayNetworking.registerGlobalReceiver(FabricPayloads.id(channel), (payload, context) -> {
            class_2540 buf = FabricPayloads.unpack((FabricPayloads.Data) payload);
            try {
                receiver.receive(context.client(), context.client().method_1562(), buf, context.responseSender());
            } finally {
                // Released even if the receiver throws. Tasks deferred to another thread must
                // therefore never read buf.
                buf.release();
            }
        });
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Receiver {
        /**
         * handler is the client's network handler, looked up from client when each payload
         * arrives.
         */
        void receive(class_310 client, class_634 handler,
                     class_2540 buf, PacketSender sender);
    }
}
