/*
 * Keeps every client informed of which wicker basket each player is carrying. send writes the
 * carrier's UUID and a presence flag, plus the basket NBT only when WickerBasketCarryManager holds
 * data. sync pushes one carrier's state to every online player. On join, the newcomer first
 * receives each online player's state, and then everyone receives the newcomer's.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.storage.WickerBasketCarryData;
import com.brirerio.mod.storage.WickerBasketCarryManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class WickerBasketCarryNetworking {
    public static final class_2960 SYNC = BrireRio.id("wicker_basket/carry_sync");

    private WickerBasketCarryNetworking() {}

    public static void registerServer() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 joined = handler.field_14140;
            for (class_3222 player : PlayerLookup.all(server)) {
                // Here joined is the recipient and each online player is the carrier, so the
                // newcomer learns the existing baskets.
                send(joined, player);
            }
            sync(joined);
        });
    }

    public static void sync(class_3222 carriedBy) {
        for (class_3222 recipient : PlayerLookup.all(carriedBy.method_5682())) {
            send(recipient, carriedBy);
        }
    }

    private static void send(class_3222 recipient, class_3222 carriedBy) {
        WickerBasketCarryData data = WickerBasketCarryManager.get(carriedBy);
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(carriedBy.method_5667());
        // A false flag with no NBT after it tells the client the player carries nothing, which
        // clears any earlier state.
        buffer.method_52964(data != null);
        if (data != null) {
            buffer.method_10794(data.toNbt());
        }
        FabricPayloads.send(recipient, SYNC, buffer);
    }
}
