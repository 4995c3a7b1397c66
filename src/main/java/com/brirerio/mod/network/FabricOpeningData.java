/*
 * Lets a screen factory write its opening data into a packet buffer while Fabric carries it as a
 * plain byte array; buffer wraps such an array back into a readable buffer.
 */
package com.brirerio.mod.network;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public interface FabricOpeningData extends ExtendedScreenHandlerFactory<byte[]> {
    void writeScreenOpeningData(class_3222 player, class_2540 buf);

    @Override
    default byte[] getScreenOpeningData(class_3222 player) {
        class_2540 buf = PacketByteBufs.create();
        try {
            writeScreenOpeningData(player, buf);
            // Copies exactly the written bytes; the finally block releases the buffer even if the
            // writer throws.
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            return data;
        } finally {
            buf.release();
        }
    }

    static class_2540 buffer(byte[] data) {
        return new class_2540(Unpooled.wrappedBuffer(data));
    }
}
