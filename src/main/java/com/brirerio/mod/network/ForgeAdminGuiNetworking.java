/*
 * Carries a guillotine's admin screen over one payload channel. The server sends an open packet
 * holding a block position so the client shows the screen, and the client sends action packets
 * back with position, action code and text. On the server each action is checked for sender,
 * permission, block type and distance, then applied to the guillotine block entity inside enqueued
 * work. register must be called with the registrar before either packet can be sent.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.block.machine.guillotine.PunishmentMode;
import com.brirerio.mod.client.network.ForgeAdminGuiClientHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeAdminGuiNetworking {

    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(
            ResourceLocation.fromNamespaceAndPath("medieval-machinery", "admin_gui")
    );

    /**
     * Action codes shared by sendAction callers and the switch in apply; any code not listed there
     * falls to the default branch and changes nothing.
     */
    public static final int ACTION_MODE_NONE = 0;
    public static final int ACTION_MODE_ADVENTURE = 1;
    public static final int ACTION_MODE_BAN_24H = 2;
    public static final int ACTION_MODE_PERMANENT = 3;
    public static final int ACTION_MODE_CUSTOM = 4;
    public static final int ACTION_TOGGLE_BROADCAST = 10;
    public static final int ACTION_SAVE_NAME = 20;
    public static final int ACTION_SAVE_CUSTOM_COMMAND = 21;
    public static final int ACTION_TOGGLE_HEAD_DROP = 22;
    public static final int ACTION_TOGGLE_EXECUTIONER = 24;

    private ForgeAdminGuiNetworking() {
    }

    public static void register(PayloadRegistrar registrar) {
        // Ids 0 and 1 tell the two packet types apart on this channel.
        CHANNEL.register(registrar, 0, ActionPacket.class, ActionPacket::encode, ActionPacket::decode,
                ForgeAdminGuiNetworking::handleAction, true);
        CHANNEL.register(registrar, 1, OpenPacket.class, OpenPacket::encode, OpenPacket::decode,
                ForgeAdminGuiNetworking::handleOpen, false);
    }

    public static void openFor(ServerPlayer player, BlockPos pos) {
        CHANNEL.sendToPlayer(player, new OpenPacket(pos));
    }

    private static void handleOpen(OpenPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () ->
                ForgeAdminGuiClientHandler.open(packet.pos)));
    }

    private static void handleAction(ActionPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        // A null sender means no server player sent it, so the packet is dropped before any work
        // is queued.
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player == null) return;

        // Block entity changes are queued with enqueueWork instead of run directly in the handler.
        ctx.enqueueWork(() -> apply(player, packet));
    }

    private static void apply(ServerPlayer player, ActionPacket packet) {
        // Permission level 2 is required, so players without it cannot change any setting even if
        // their client sends the packet.
        if (!player.hasPermissions(2)) return;

        BlockPos pos = packet.pos;
        // The position must hold a guillotine in the sender's own level; anything else is ignored.
        if (!(player.level().getBlockEntity(pos) instanceof GuillotineBlockEntity guillotine)) {
            return;
        }
        // Squared distance to the block centre, so 64 means 8 blocks: a player offset by 6 on both
        // x and z gives 36 + 36 = 72 and is rejected.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
            return;
        }

        switch (packet.action) {
            case ACTION_MODE_NONE -> guillotine.setPunishmentMode(PunishmentMode.NONE);
            case ACTION_MODE_ADVENTURE -> guillotine.setPunishmentMode(PunishmentMode.ADVENTURE_10_MINUTES);
            case ACTION_MODE_BAN_24H -> guillotine.setPunishmentMode(PunishmentMode.BAN_24_HOURS);
            case ACTION_MODE_PERMANENT -> guillotine.setPunishmentMode(PunishmentMode.PERMANENT_BAN);
            case ACTION_MODE_CUSTOM -> guillotine.setPunishmentMode(PunishmentMode.CUSTOM_COMMAND);
            case ACTION_TOGGLE_BROADCAST -> guillotine.toggleBroadcastExecution();
            // Text is stored as sent; toggle and mode actions carry an empty string that is never
            // read.
            case ACTION_SAVE_NAME -> guillotine.setDisplayName(packet.textValue);
            case ACTION_SAVE_CUSTOM_COMMAND -> guillotine.setCustomCommand(packet.textValue);
            case ACTION_TOGGLE_HEAD_DROP -> guillotine.toggleHeadDrop();
            case ACTION_TOGGLE_EXECUTIONER -> guillotine.toggleExecutionerEnabled();
            default -> {
            }
        }
    }

    public static void sendAction(BlockPos pos, int action, String value) {
        // Null becomes an empty string so encode always has text to write.
        CHANNEL.sendToServer(new ActionPacket(pos, action, value == null ? "" : value));
    }

    private record OpenPacket(BlockPos pos) {
        static void encode(OpenPacket p, FriendlyByteBuf b) {
            b.writeBlockPos(p.pos);
        }

        static OpenPacket decode(FriendlyByteBuf b) {
            return new OpenPacket(b.readBlockPos());
        }
    }

    /**
     * Field order here is the wire order used by encode and decode.
     */
    private record ActionPacket(BlockPos pos, int action, String textValue) {
        static void encode(ActionPacket p, FriendlyByteBuf b) {
            b.writeBlockPos(p.pos);
            b.writeVarInt(p.action);
            // Both ends cap text at 512 characters, so names and commands longer than that cannot
            // be sent.
            b.writeUtf(p.textValue, 512);
        }

        static ActionPacket decode(FriendlyByteBuf b) {
            return new ActionPacket(b.readBlockPos(), b.readVarInt(), b.readUtf(512));
        }
    }
}
