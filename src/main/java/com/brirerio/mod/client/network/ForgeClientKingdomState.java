/*
 * Decodes kingdom, onboarding and diplomacy payloads into immutable records and stores each in its
 * own volatile field. It then notifies ClientKingdomNetworking, which reads the stored value back
 * through the getters when it builds a screen. The kind number picks the decoder. Each decoder
 * must read fields in exactly the order and with the same length limits the sender used, or later
 * reads consume the wrong bytes. The fields are volatile because the screen code reads them inside
 * a task that runs later on the client thread.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;
import com.brirerio.mod.npc.organization.KingdomRelation;
import com.brirerio.mod.npc.organization.OrderStyle;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public final class ForgeClientKingdomState {
    /**
     * Null until the first kind 0 payload has been decoded.
     */
    private static volatile Snapshot kingdomSnapshot;
    private static volatile Snapshot onboardingSnapshot;
    /**
     * Decoded from the kind 1 payload ahead of the onboarding snapshot body.
     */
    private static volatile boolean onboardingFromWatchpost;
    private static volatile DiplomacySnapshot diplomacySnapshot;

    public record KingdomEntry(UUID kingdomId, String name, OrderStyle mainOrder, int memberCount) {
    }

    public record Snapshot(
            boolean hasKingdom,
            String name,
            OrderStyle mainOrder,
            String role,
            UUID kingdomId,
            int memberCount,
            boolean king,
            boolean canManageMembers,
            boolean openToJoin,
            boolean hasInvite,
            String inviteKingdom,
            List<KingdomEntry> joinableKingdoms
    ) {
    }

    public record DiplomacyEntry(
            UUID kingdomId,
            String name,
            OrderStyle mainOrder,
            KingdomDiplomacyStance ownStance,
            KingdomDiplomacyStance otherStance,
            KingdomRelation relation
    ) {
    }

    public record DiplomacySnapshot(
            boolean hasKingdom,
            UUID ownKingdomId,
            boolean canManage,
            List<DiplomacyEntry> kingdoms
    ) {
    }

    private ForgeClientKingdomState() {
    }

    public static Snapshot kingdomSnapshot() {
        return kingdomSnapshot;
    }

    public static Snapshot onboardingSnapshot() {
        return onboardingSnapshot;
    }

    public static boolean onboardingFromWatchpost() {
        return onboardingFromWatchpost;
    }

    public static DiplomacySnapshot diplomacySnapshot() {
        return diplomacySnapshot;
    }

    /**
     * Unpooled.wrappedBuffer wraps the byte array rather than copying it. Each field is written
     * before the notification because the scheduled task reads it back through the getter. Unknown
     * kinds are dropped without reading the payload.
     */
    public static void accept(int kind, byte[] payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        switch (kind) {
            case 0 -> {
                kingdomSnapshot = readSnapshot(buf);
                ClientKingdomNetworking.onSnapshotAccepted();
            }
            case 1 -> {
                onboardingFromWatchpost = buf.readBoolean();
                onboardingSnapshot = readSnapshot(buf);
                ClientKingdomNetworking.onOnboardingSnapshotAccepted();
            }
            case 2 -> {
                diplomacySnapshot = readDiplomacy(buf);
                ClientKingdomNetworking.onDiplomacySnapshotAccepted();
            }
            default -> {
            }
        }
    }

    /**
     * Kingdom detail fields are present only when the leading flag is true; otherwise they keep
     * the defaults set above. The invite flag and the joinable-kingdom list follow in both cases.
     */
    private static Snapshot readSnapshot(FriendlyByteBuf buf) {
        boolean has = buf.readBoolean();
        String name = "";
        String role = "";
        OrderStyle order = OrderStyle.NONE;
        UUID id = new UUID(0L, 0L);
        int members = 0;
        boolean king = false;
        boolean manage = false;
        boolean open = false;
        if (has) {
            // A string longer than its readUtf limit makes FriendlyByteBuf throw, which aborts the
            // whole decode.
            name = buf.readUtf(48);
            order = OrderStyle.fromSerializedName(buf.readUtf(32));
            role = buf.readUtf(24);
            id = buf.readUUID();
            members = buf.readVarInt();
            king = buf.readBoolean();
            manage = buf.readBoolean();
            open = buf.readBoolean();
        }
        boolean hasInvite = buf.readBoolean();
        String invite = hasInvite ? buf.readUtf(48) : "";
        // Each joinable entry is a UUID, a name of up to 48 characters, an order name of up to 32
        // and a VarInt member count.
        int count = buf.readVarInt();
        List<KingdomEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new KingdomEntry(
                    buf.readUUID(),
                    buf.readUtf(48),
                    OrderStyle.fromSerializedName(buf.readUtf(32)),
                    buf.readVarInt()));
        }
        return new Snapshot(has, name, order, role, id, members, king, manage, open,
                hasInvite, invite, List.copyOf(entries));
    }

    private static DiplomacySnapshot readDiplomacy(FriendlyByteBuf buf) {
        boolean has = buf.readBoolean();
        // Without a kingdom the payload carries nothing more, so the defaults are returned without
        // further reads.
        if (!has) {
            return new DiplomacySnapshot(false, new UUID(0L, 0L), false, List.of());
        }
        UUID ownId = buf.readUUID();
        boolean canManage = buf.readBoolean();
        int count = buf.readVarInt();
        List<DiplomacyEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(48);
            OrderStyle order = OrderStyle.fromSerializedName(buf.readUtf(32));
            KingdomDiplomacyStance own = KingdomDiplomacyStance.fromName(buf.readUtf(16));
            KingdomDiplomacyStance other = KingdomDiplomacyStance.fromName(buf.readUtf(16));
            KingdomRelation relation;
            // An unrecognised relation name maps to NEUTRAL instead of failing the packet, and the
            // remaining entries are still read.
            try {
                relation = KingdomRelation.valueOf(buf.readUtf(24));
            } catch (IllegalArgumentException ex) {
                relation = KingdomRelation.NEUTRAL;
            }
            entries.add(new DiplomacyEntry(id, name, order, own, other, relation));
        }
        return new DiplomacySnapshot(true, ownId, canManage, List.copyOf(entries));
    }
}
