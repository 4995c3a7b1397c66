/*
 * Sends one player a snapshot of the raid settings and applies the edits that player sends back.
 * openFor reads DragonKnightRaidSettings for the player's world and starting kingdom, then writes
 * its fields into an OPEN packet. registerServer installs the SAVE receiver, which reads the reply
 * and passes the change to the server thread. The field order on each channel must match the
 * reader on the other side.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.npc.organization.DragonKnightRaidSettings;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class RaidSetupNetworking {
    public static final class_2960 OPEN = BrireRio.id("raid/setup_open");
    public static final class_2960 SAVE = BrireRio.id("raid/setup_save");

    private RaidSetupNetworking() {}

    public static void openFor(class_3222 player, UUID startingKingdomId, boolean firstVictory) {
        DragonKnightRaidSettings.Snapshot snapshot = DragonKnightRaidSettings.get(player.method_51469())
                .snapshot(player.method_51469(), startingKingdomId, player);
        class_2540 buf = PacketByteBufs.create();
        // The client must read the fields in this write order: kingdom id, enabled, ammo level as
        // a varint, then the first-victory, server-defaults and editable flags.
        buf.method_10797(startingKingdomId);
        buf.method_52964(snapshot.enabled());
        buf.method_10804(snapshot.ammoLevel());
        buf.method_52964(firstVictory);
        buf.method_52964(snapshot.usesServerDefaults());
        buf.method_52964(snapshot.editable());
        FabricPayloads.send(player, OPEN, buf);
    }

    public static void registerServer() {
        FabricPayloads.registerGlobalReceiver(SAVE, (server, player, handler, buf, sender) -> {
            // Every field is read here, before the hop to the server thread, so the scheduled task
            // captures plain values rather than the buffer.
            UUID startingKingdomId = buf.method_10790();
            // action 1 resets to defaults, anything else stores the sent values
            int action = buf.method_10816();
            // enabled and ammoLevel are read even when the action is a reset, so the reads follow
            // the one fixed packet layout. reset then ignores them.
            boolean enabled = buf.readBoolean();
            int ammoLevel = buf.method_10816();
            // The settings change on the server thread, not on the network thread that received
            // the packet.
            server.execute(() -> {
                DragonKnightRaidSettings settings = DragonKnightRaidSettings.get(player.method_51469());
                if (action == 1) {
                    settings.reset(player.method_51469(), startingKingdomId, player);
                } else {
                    settings.set(player.method_51469(), startingKingdomId, player, enabled, ammoLevel);
                }
            });
        });
    }
}
