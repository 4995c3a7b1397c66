/*
 * Exchanges raid settings identified by a UUID between server and client. openFor builds a
 * DragonKnightRaidSettings snapshot for the player's level and sends it in an Open packet, whose
 * fields the client passes to ForgeRaidSetupClientHandler.open. The client replies through send
 * with a Save packet. The server applies that on its thread, either as a reset or as a new enabled
 * flag and ammo level.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.network.ForgeRaidSetupClientHandler;
import com.brirerio.mod.npc.organization.DragonKnightRaidSettings;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeRaidSetupNetworking
{
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(ResourceLocation.fromNamespaceAndPath("medieval-machinery","raid_setup"));

    private ForgeRaidSetupNetworking()
    {
    }

    public static void register(final PayloadRegistrar registrar)
    {
        // Save carries index 0 and flag true because it goes client to server; Open carries index
        // 1 and goes to the client.
        CHANNEL.register(registrar, 0, Save.class, Save::write, Save::read, ForgeRaidSetupNetworking::save, true);
        CHANNEL.register(registrar, 1, Open.class, Open::write, Open::read, ForgeRaidSetupNetworking::open, false);
    }

    public static void openFor(final ServerPlayer player, final UUID id, final boolean first)
    {
        // The snapshot is taken for this level, id and player; the enabled flag, ammo level,
        // defaults flag and editable flag all come from it, while first is passed through from the
        // caller.
        final var snapshot = DragonKnightRaidSettings.get(player.serverLevel()).snapshot(player.serverLevel(), id, player);
        CHANNEL.sendToPlayer(player, new Open(id, snapshot.enabled(), snapshot.ammoLevel(), first, snapshot.usesServerDefaults(), snapshot.editable()));
    }

    public static void send(final UUID id, final boolean enabled, final int ammo, final boolean reset)
    {
        CHANNEL.sendToServer(new Save(id, enabled, ammo, reset));
    }

    private static void open(final Open packet, final Supplier<IPayloadContext> supplier)
    {
        final IPayloadContext ctx = supplier.get();
        // All six Open fields reach the client handler in record order.
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeRaidSetupClientHandler.open(packet.id,packet.enabled,packet.ammo,packet.first,packet.defaults,packet.editable)));
    }

    private static void save(final Save packet, final Supplier<IPayloadContext> supplier)
    {
        final IPayloadContext ctx = supplier.get();
        final ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null)
        {
            ctx.enqueueWork(() ->
            {
                final var settings = DragonKnightRaidSettings.get(player.serverLevel());
                // A reset ignores the enabled and ammo values in the packet.
                if (packet.reset)
                {
                    settings.reset(player.serverLevel(), packet.id, player);
                }
                else
                {
                    // Otherwise the client's enabled flag and ammo level are passed to the
                    // settings along with the acting player.
                    settings.set(player.serverLevel(), packet.id, player, packet.enabled, packet.ammo);
                }
            });
        }
    }

    /**
     * write and read must keep the same field order: UUID, enabled, varint ammo, then first,
     * defaults and editable.
     */
    private record Open(UUID id,boolean enabled,int ammo,boolean first,boolean defaults,boolean editable)
    {
        static void write(final Open p, final FriendlyByteBuf b)
        {
            b.writeUUID(p.id);
            b.writeBoolean(p.enabled);
            b.writeVarInt(p.ammo);
            b.writeBoolean(p.first);
            b.writeBoolean(p.defaults);
            b.writeBoolean(p.editable);
        }

        static Open read(final FriendlyByteBuf b)
        {
            return new Open(b.readUUID(),b.readBoolean(),b.readVarInt(),b.readBoolean(),b.readBoolean(),b.readBoolean());
        }
    }

    /**
     * Field order on the wire is UUID, enabled, varint ammo, reset; read mirrors write.
     */
    private record Save(UUID id,boolean enabled,int ammo,boolean reset)
    {
        static void write(final Save p, final FriendlyByteBuf b)
        {
            b.writeUUID(p.id);
            b.writeBoolean(p.enabled);
            b.writeVarInt(p.ammo);
            b.writeBoolean(p.reset);
        }

        static Save read(final FriendlyByteBuf b)
        {
            return new Save(b.readUUID(),b.readBoolean(),b.readVarInt(),b.readBoolean());
        }
    }
}
