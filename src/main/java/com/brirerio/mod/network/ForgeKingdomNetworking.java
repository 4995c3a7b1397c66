/*
 * Server-side kingdom and diplomacy networking plus the client-side senders that feed it. Clients
 * send four request types: a snapshot request, a kingdom action, a diplomacy request and a
 * diplomacy stance change. The server applies each one on the main thread through KingdomManager,
 * KingdomGameplayService or KingdomDiplomacyService, messages the players involved, and answers
 * with a SnapshotPacket. A SnapshotPacket carries a kind ordinal and a raw byte payload that
 * ForgeClientKingdomState decodes. The payload layouts written here by sendDiplomacySnapshot and
 * writeSnapshotPayload must be read in the same field order and with the same limits on the
 * client.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.network.ForgeClientKingdomState;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomDiplomacyManager;
import com.brirerio.mod.npc.organization.KingdomDiplomacyService;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;
import com.brirerio.mod.npc.organization.KingdomGameplayService;
import com.brirerio.mod.npc.organization.KingdomManager;
import com.brirerio.mod.npc.organization.KingdomPermission;
import com.brirerio.mod.npc.organization.KingdomRole;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.SystemKingdoms;

import io.netty.buffer.Unpooled;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeKingdomNetworking {
    /**
     * Every payload below is registered on this one channel, and each gets a sequential id from
     * register.
     */
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(ResourceLocation.fromNamespaceAndPath("medieval-machinery", "kingdom"));

    /**
     * Wire codes carried in ActionPacket.action; sendAction callers and the switch in handleAction
     * must agree on these numbers.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_RENAME = 1;
    public static final int ACTION_CHANGE_ORDER = 2;
    public static final int ACTION_INVITE = 3;
    public static final int ACTION_ACCEPT_INVITE = 4;
    public static final int ACTION_DECLINE_INVITE = 5;
    public static final int ACTION_PROMOTE = 6;
    public static final int ACTION_DEMOTE = 7;
    public static final int ACTION_KICK = 8;
    public static final int ACTION_LEAVE = 9;
    /** Dołączenie do istniejącego kingdomu po jego UUID. */
    public static final int ACTION_JOIN = 10;
    public static final int ACTION_JOIN_MODE = 11;

    private ForgeKingdomNetworking() {
    }

    /**
     * Ids run 0 to 4 in call order, so reordering these calls changes the ids. The last argument
     * is true for the four request packets handled on the server and false for the snapshot
     * packet, which the client handles.
     */
    public static void register(PayloadRegistrar registrar) {
        int id = 0;
        CHANNEL.register(registrar, id++, RequestPacket.class, RequestPacket::encode, RequestPacket::decode, ForgeKingdomNetworking::handleRequest, true);
        CHANNEL.register(registrar, id++, ActionPacket.class, ActionPacket::encode, ActionPacket::decode, ForgeKingdomNetworking::handleAction, true);
        CHANNEL.register(registrar, id++, DiplomacyRequestPacket.class, DiplomacyRequestPacket::encode, DiplomacyRequestPacket::decode, ForgeKingdomNetworking::handleDiplomacyRequest, true);
        CHANNEL.register(registrar, id++, DiplomacyActionPacket.class, DiplomacyActionPacket::encode, DiplomacyActionPacket::decode, ForgeKingdomNetworking::handleDiplomacyAction, true);
        CHANNEL.register(registrar, id, SnapshotPacket.class, SnapshotPacket::encode, SnapshotPacket::decode, ForgeKingdomNetworking::handleSnapshot, false);
    }

    /**
     * A null sender is ignored. Otherwise the reply is queued with enqueueWork so the snapshot is
     * built on the main server thread, not the network thread.
     */
    private static void handleRequest(RequestPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer p = NeoPayloadChannel.sender(ctx);
        if (p != null) ctx.enqueueWork(() -> sendSnapshot(p));
    }

    /**
     * The switch runs inside enqueueWork because every branch reads or changes world saved data.
     * orderName is parsed before the switch even though only CREATE and CHANGE_ORDER use it.
     */
    private static void handleAction(ActionPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player == null) return;
        ctx.enqueueWork(() -> {
            KingdomManager manager = KingdomManager.get(player.serverLevel());
            OrderStyle order = OrderStyle.fromSerializedName(packet.orderName);
            switch (packet.action) {
                case ACTION_CREATE -> KingdomGameplayService.createKingdom(player, packet.value, order);
                case ACTION_RENAME -> KingdomGameplayService.rename(player, packet.value);
                case ACTION_CHANGE_ORDER -> KingdomGameplayService.changeMainOrder(player, order);
                case ACTION_INVITE -> invite(player, packet.value, manager);
                case ACTION_ACCEPT_INVITE -> { if (manager.acceptInvite(player.getUUID())) player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invite_accepted"), false); }
                case ACTION_DECLINE_INVITE -> manager.declineInvite(player.getUUID());
                case ACTION_PROMOTE -> changeMemberRole(player, packet.value, manager, KingdomRole.OFFICER);
                case ACTION_DEMOTE -> changeMemberRole(player, packet.value, manager, KingdomRole.MEMBER);
                case ACTION_KICK -> kickMember(player, packet.value, manager);
                case ACTION_LEAVE -> {
                    if (manager.leave(player.getUUID())) player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.left"), false);
                    else player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.leave_failed"), false);
                }
                // value is expected to hold a kingdom UUID in text form; joinExisting drops it
                // silently if it does not parse.
                case ACTION_JOIN -> joinExisting(player, packet.value, manager);
                case ACTION_JOIN_MODE -> KingdomGameplayService.changeJoinMode(player, packet.value);
                default -> {
                }
            }
            // This runs after every action, including unknown codes that hit the empty default, so
            // the client screen always gets the state that follows the request.
            sendSnapshot(player);
        });
    }

    private static void handleDiplomacyRequest(DiplomacyRequestPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer p = NeoPayloadChannel.sender(ctx);
        if (p != null) ctx.enqueueWork(() -> sendDiplomacySnapshot(p));
    }

    private static void handleDiplomacyAction(DiplomacyActionPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player == null) return;
        // The request succeeds without any change when the player is in a kingdom and already
        // holds the requested stance. Example: the stored stance is WAR and WAR is requested, so
        // unchanged is true and setStance is skipped; only the requester's snapshot is refreshed
        // by the last branch.
        ctx.enqueueWork(() -> {
            KingdomDiplomacyStance stance = KingdomDiplomacyStance.fromName(packet.stance);
            KingdomManager manager = KingdomManager.get(player.serverLevel());
            KingdomData source = manager.findByMember(player.getUUID());
            KingdomData targetKingdom = manager.get(packet.target);
            // Without a kingdom, previous defaults to NEUTRAL. unchanged is then false, so
            // setStance is still called.
            KingdomDiplomacyStance previous = source == null
                    ? KingdomDiplomacyStance.NEUTRAL
                    : KingdomDiplomacyManager.get(player.serverLevel()).getStance(source.getId(), packet.target);
            boolean unchanged = source != null && previous == stance;
            boolean changed = !unchanged && KingdomDiplomacyService.setStance(player, packet.target, stance);
            // This reports failure when nothing was set or when either kingdom is missing. Either
            // way the requester gets a fresh snapshot so the client drops its optimistic choice.
            if (!changed && !unchanged || source == null || targetKingdom == null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.diplomacy.change_failed"), false);
                sendDiplomacySnapshot(player);
            } else if (changed) {
                player.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.diplomacy.changed",
                        targetKingdom.getName(),
                        stanceText(stance)), false);
                notifyTargetKingdom(player, source, targetKingdom, stance);
                // Both sides' online members are refreshed because each snapshot row shows the
                // stance in both directions.
                sendDiplomacySnapshotToKingdom(player, source);
                sendDiplomacySnapshotToKingdom(player, targetKingdom);
            } else {
                sendDiplomacySnapshot(player);
            }
        });
    }

    private static void handleSnapshot(SnapshotPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        // The client-state call sits inside the nested supplier given to
        // NeoPayloadChannel.runClient, so ForgeClientKingdomState is referenced only within that
        // lambda.
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeClientKingdomState.accept(packet.kind, packet.payload)));
    }

    public static void requestSnapshot() { CHANNEL.sendToServer(new RequestPacket()); }
    /**
     * Nulls become an empty string and the NONE order name because writeUtf cannot encode null.
     */
    public static void sendAction(int action, String value, OrderStyle order) {
        CHANNEL.sendToServer(new ActionPacket(action, value == null ? "" : value,
                order == null ? OrderStyle.NONE.getSerializedName() : order.getSerializedName()));
    }
    public static void requestDiplomacy() { CHANNEL.sendToServer(new DiplomacyRequestPacket()); }
    /**
     * The stance travels as its enum name() and is parsed back with
     * KingdomDiplomacyStance.fromName. Null arguments send nothing.
     */
    public static void setDiplomacy(UUID target, KingdomDiplomacyStance stance) {
        if (target != null && stance != null) CHANNEL.sendToServer(new DiplomacyActionPacket(target, stance.name()));
    }

    /**
     * The ordinal is what goes on the wire (KINGDOM 0, ONBOARDING 1, DIPLOMACY 2), so reordering
     * these constants changes what the client sees.
     */
    private enum SnapshotKind { KINGDOM, ONBOARDING, DIPLOMACY }
    /**
     * The readable region is copied with getBytes at an absolute index, so the buffer's reader
     * index is not moved. Example: a diplomacy snapshot for a player without a kingdom holds one
     * boolean, so the packet carries a one-byte array.
     */
    private static void sendPayload(ServerPlayer player, SnapshotKind kind, FriendlyByteBuf payload) {
        byte[] bytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), bytes);
        CHANNEL.sendToPlayer(player, new SnapshotPacket(kind.ordinal(), bytes));
    }

    /**
     * Has no fields; its arrival alone asks the server for a KINGDOM snapshot.
     */
    private record RequestPacket() {
        static void encode(RequestPacket packet, FriendlyByteBuf buf) {
        }

        static RequestPacket decode(FriendlyByteBuf buf) {
            return new RequestPacket();
        }
    }

    /**
     * Has no fields; its arrival alone asks the server for a DIPLOMACY snapshot.
     */
    private record DiplomacyRequestPacket() {
        static void encode(DiplomacyRequestPacket packet, FriendlyByteBuf buf) {
        }

        static DiplomacyRequestPacket decode(FriendlyByteBuf buf) {
            return new DiplomacyRequestPacket();
        }
    }

    /**
     * value holds a kingdom name, a player name, a kingdom UUID string or a join mode, depending
     * on action. A 36-character UUID string fits within the 48-character limit.
     */
    private record ActionPacket(int action, String value, String orderName) {
        static void encode(ActionPacket packet, FriendlyByteBuf buf) {
            buf.writeVarInt(packet.action);
            // FriendlyByteBuf rejects strings longer than the given maximum, so a value over 48
            // characters or an order name over 32 fails to encode.
            buf.writeUtf(packet.value, 48);
            buf.writeUtf(packet.orderName, 32);
        }

        static ActionPacket decode(FriendlyByteBuf buf) {
            // Reads back in the order and with the limits used by encode; changing one side alone
            // breaks decoding.
            return new ActionPacket(buf.readVarInt(), buf.readUtf(48), buf.readUtf(32));
        }
    }

    /**
     * Layout is the target UUID as two longs followed by the stance name, capped at 16 characters.
     */
    private record DiplomacyActionPacket(UUID target, String stance) {
        static void encode(DiplomacyActionPacket packet, FriendlyByteBuf buf) {
            buf.writeUUID(packet.target);
            buf.writeUtf(packet.stance, 16);
        }

        static DiplomacyActionPacket decode(FriendlyByteBuf buf) {
            return new DiplomacyActionPacket(buf.readUUID(), buf.readUtf(16));
        }
    }

    /**
     * kind is a SnapshotKind ordinal. payload is written length-prefixed, so the client receives
     * exactly the bytes copied by sendPayload.
     */
    private record SnapshotPacket(int kind, byte[] payload) {
        static void encode(SnapshotPacket packet, FriendlyByteBuf buf) {
            buf.writeVarInt(packet.kind);
            buf.writeByteArray(packet.payload);
        }

        static SnapshotPacket decode(FriendlyByteBuf buf) {
            return new SnapshotPacket(buf.readVarInt(), buf.readByteArray());
        }
    }

    /**
     * Builds the key from the lower-cased enum name; for example WAR gives
     * "diplomacy.stance.medieval-machinery.war". Locale.ROOT keeps the lower-casing independent of
     * the server locale.
     */
    private static Component stanceText(KingdomDiplomacyStance stance) {
        return Component.translatable("diplomacy.stance.medieval-machinery."
                + stance.name().toLowerCase(java.util.Locale.ROOT));
    }

    private static void notifyTargetKingdom(ServerPlayer actor, KingdomData source, KingdomData target, KingdomDiplomacyStance stance) {
        // The switch lists all three stances and has no default, so each stance maps to its own
        // notice key.
        String key = switch (stance) {
            case ALLY -> "message.medieval-machinery.diplomacy.alliance_offer";
            case WAR -> "message.medieval-machinery.diplomacy.war_declared";
            case NEUTRAL -> "message.medieval-machinery.diplomacy.neutral_notice";
        };
        // Only members online on this server get the notice; getPlayer returns null for the
        // others, and they are skipped.
        for (UUID memberId : target.getMembers().keySet()) {
            ServerPlayer member = actor.getServer().getPlayerList().getPlayer(memberId);
            if (member == null) continue;
            member.displayClientMessage(Component.translatable(key, source.getName()), false);
        }
    }

    private static void sendDiplomacySnapshotToKingdom(ServerPlayer actor, KingdomData kingdom) {
        // Returns quietly on a null actor, a null kingdom or a missing server, because the member
        // lookup needs the actor's server.
        if (actor == null || kingdom == null || actor.getServer() == null) return;
        for (UUID memberId : kingdom.getMembers().keySet()) {
            ServerPlayer member = actor.getServer().getPlayerList().getPlayer(memberId);
            if (member != null) sendDiplomacySnapshot(member);
        }
    }

    /**
     * Layout: a has-kingdom flag; then, if set, the own kingdom id, whether this player may manage
     * diplomacy, a count, and for each other kingdom its id, name, order, our stance toward it,
     * its stance toward us and the effective relation.
     */
    public static void sendDiplomacySnapshot(ServerPlayer player) {
        KingdomManager kingdoms = KingdomManager.get(player.serverLevel());
        KingdomData own = kingdoms.findByMember(player.getUUID());
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeBoolean(own != null);
        if (own != null) {
            KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(player.serverLevel());
            out.writeUUID(own.getId());
            out.writeBoolean(own.hasPermission(player.getUUID(), KingdomPermission.MANAGE_DIPLOMACY));
            // The player's own kingdom is left out. Sorting by name ignoring case gives a stable
            // order; for example "beta", "Alpha" and "Gamma" come out as Alpha, beta, Gamma.
            List<KingdomData> others = kingdoms.getKingdoms().stream()
                    .filter(k -> !k.getId().equals(own.getId()))
                    .sorted(Comparator.comparing(KingdomData::getName, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            out.writeVarInt(others.size());
            for (KingdomData other : others) {
                out.writeUUID(other.getId());
                out.writeUtf(other.getName(), 48);
                out.writeUtf(other.getMainOrder().getSerializedName(), 32);
                // getStance is asked in both directions because the stance one kingdom sets can
                // differ from the other's; getEffectiveRelation gives the combined result.
                out.writeUtf(diplomacy.getStance(own.getId(), other.getId()).name(), 16);
                out.writeUtf(diplomacy.getStance(other.getId(), own.getId()).name(), 16);
                out.writeUtf(diplomacy.getEffectiveRelation(own.getId(), other.getId()).name(), 24);
            }
        }
        sendPayload(player, SnapshotKind.DIPLOMACY, out);
    }

    /**
     * The target is looked up among online players by exact name. Failure covers three cases: the
     * inviter has no kingdom, the target is offline, or the manager refuses the invite. All three
     * show one generic message.
     */
    private static void invite(ServerPlayer player, String targetName, KingdomManager manager) {
        KingdomData kingdom = manager.findByMember(player.getUUID());
        ServerPlayer target = player.getServer().getPlayerList().getPlayerByName(targetName);
        if (kingdom == null || target == null || !manager.invite(kingdom.getId(), player.getUUID(), target.getUUID())) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invite_failed"), false);
            return;
        }
        // On success both players are told, the inviter with the target's profile name and the
        // target with the kingdom name.
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invite_sent", target.getGameProfile().getName()), false);
        target.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invited", kingdom.getName()), false);
    }

    /**
     * Promote and demote both come here, with OFFICER or MEMBER as the role. Permission checks are
     * left to setMemberRole.
     */
    private static void changeMemberRole(ServerPlayer player, String targetName, KingdomManager manager, KingdomRole role) {
        KingdomData kingdom = manager.findByMember(player.getUUID());
        ServerPlayer target = player.getServer().getPlayerList().getPlayerByName(targetName);
        if (kingdom == null || target == null || !manager.setMemberRole(kingdom.getId(), player.getUUID(), target.getUUID(), role)) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.member_change_failed"), false);
            return;
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.member_role_changed",
                target.getGameProfile().getName(),
                Component.translatable("kingdom.role.medieval-machinery." + role.name().toLowerCase(Locale.ROOT))), false);
        // The target's screen is refreshed here because handleAction refreshes only the acting
        // player.
        sendSnapshot(target);
    }

    /**
     * Follows the same lookup and failure rules as changeMemberRole, but with removeMember.
     */
    private static void kickMember(ServerPlayer player, String targetName, KingdomManager manager) {
        KingdomData kingdom = manager.findByMember(player.getUUID());
        ServerPlayer target = player.getServer().getPlayerList().getPlayerByName(targetName);
        if (kingdom == null || target == null || !manager.removeMember(kingdom.getId(), player.getUUID(), target.getUUID())) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.member_change_failed"), false);
            return;
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.member_kicked", target.getGameProfile().getName()), false);
        target.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.kicked", kingdom.getName()), false);
        // The kicked player gets a snapshot with no kingdom, so their screen leaves the kingdom
        // view.
        sendSnapshot(target);
    }

    /**
     * Players who are already in a kingdom, malformed ids, the DRAGON_KNIGHTS system kingdom and
     * unknown ids all return without any message. Only a refusal from addMember is reported.
     */
    private static void joinExisting(ServerPlayer player, String kingdomId, KingdomManager manager) {
        if (manager.findByMember(player.getUUID()) != null) return;
        UUID id;
        try {
            id = UUID.fromString(kingdomId);
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (SystemKingdoms.DRAGON_KNIGHTS_ID.equals(id)) return;
        KingdomData kingdom = manager.get(id);
        if (kingdom == null) return;
        if (!manager.addMember(id, player.getUUID())) {
            // The message shown says an invite is required, which covers any refusal from
            // addMember.
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.join_invite_required"), false);
            return;
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.joined", kingdom.getName()), false);
    }

    /**
     * Writes a fromWatchpost flag before the shared kingdom payload, so the client's onboarding
     * reader must consume that boolean first.
     */
    public static void sendOnboardingSnapshot(ServerPlayer player, boolean fromWatchpost) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeBoolean(fromWatchpost);
        writeSnapshotPayload(player, manager, out, true);
        sendPayload(player, SnapshotKind.ONBOARDING, out);
    }

    public static void sendSnapshot(ServerPlayer player) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        writeSnapshotPayload(player, manager, out, true);
        sendPayload(player, SnapshotKind.KINGDOM, out);
    }

    /**
     * Layout: a has-kingdom flag; then, if set, the name, order, role name, id, member count,
     * is-king flag, can-manage-members flag and open-to-join flag. After that come a has-invite
     * flag with the inviting kingdom's name, and a count of joinable kingdoms.
     */
    private static void writeSnapshotPayload(ServerPlayer player, KingdomManager manager, FriendlyByteBuf out, boolean includeKingdomList) {
        KingdomData kingdom = manager.findByMember(player.getUUID());
        KingdomData invite = manager.getPendingInvite(player.getUUID());
        out.writeBoolean(kingdom != null);
        if (kingdom != null) {
            out.writeUtf(kingdom.getName(), 48);
            out.writeUtf(kingdom.getMainOrder().getSerializedName(), 32);
            out.writeUtf(kingdom.getRole(player.getUUID()).name(), 24);
            out.writeUUID(kingdom.getId());
            out.writeVarInt(kingdom.getMembers().size());
            // The is-king flag compares the stored king id with this player; it is true only for
            // the kingdom's king.
            out.writeBoolean(kingdom.getKingId().equals(player.getUUID()));
            out.writeBoolean(kingdom.hasPermission(player.getUUID(), KingdomPermission.MANAGE_MEMBERS));
            out.writeBoolean(kingdom.isOpenToJoin());
        }
        out.writeBoolean(invite != null);
        if (invite != null) {
            out.writeUtf(invite.getName(), 48);
        }
        // Only kingdoms open to joining are listed, sorted by name ignoring case; the player's own
        // kingdom appears if it is open. When includeKingdomList is false, a zero count is still
        // written so the layout stays the same.
        List<KingdomData> joinable = includeKingdomList ? manager.getKingdoms().stream()
                .filter(KingdomData::isOpenToJoin)
                .sorted(Comparator.comparing(KingdomData::getName, String.CASE_INSENSITIVE_ORDER))
                .toList() : List.of();
        out.writeVarInt(joinable.size());
        for (KingdomData existing : joinable) {
            out.writeUUID(existing.getId());
            out.writeUtf(existing.getName(), 48);
            out.writeUtf(existing.getMainOrder().getSerializedName(), 32);
            // The member count is the size of the members map, so it includes every member, online
            // or not.
            out.writeVarInt(existing.getMembers().size());
        }
    }

}
