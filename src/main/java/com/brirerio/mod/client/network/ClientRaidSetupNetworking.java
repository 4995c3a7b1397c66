/*
 * Bridges the raid setup screen and the server. Incoming open packets are decoded into the fields
 * the screen needs and the screen is opened on the client thread, while save() encodes the
 * player's edits and sends them back on the save channel.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.screen.RaidSetupScreen;
import com.brirerio.mod.network.RaidSetupNetworking;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

/**
 * Client side of the raid setup packets.
 */
@Environment(EnvType.CLIENT)
public final class ClientRaidSetupNetworking {
    private ClientRaidSetupNetworking() {
    }

    public static void register() {
        // Fields are read in exactly the order the sender wrote them. All reads happen before
        // client.execute because the payload buffer is released once this receiver returns.
        FabricClientPayloads.registerGlobalReceiver(RaidSetupNetworking.OPEN, (client, handler, buf, sender) -> {
            UUID kingdom = buf.method_10790();
            boolean enabled = buf.readBoolean();
            int ammo = buf.method_10816();
            boolean first = buf.readBoolean();
            boolean defaults = buf.readBoolean();
            boolean edit = buf.readBoolean();
            client.execute(() -> client.method_1507(new RaidSetupScreen(kingdom, enabled, ammo,
                    first, defaults, edit)));
        });
    }

    /**
     * Writes the kingdom UUID, then reset as a varint of 1 or 0, then enabled, then ammo as a
     * varint. The receiving side must decode in this same order, which differs from the open
     * packet's layout.
     */
    public static void save(UUID kingdom, boolean enabled, int ammo, boolean reset) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(kingdom);
        buf.method_10804(reset ? 1 : 0);
        buf.method_52964(enabled);
        buf.method_10804(ammo);
        FabricClientPayloads.send(RaidSetupNetworking.SAVE, buf);
    }
}
