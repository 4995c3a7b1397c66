/*
 * Exchanges kingdom and diplomacy state between client and server over seven channel ids. Request
 * channels answer with a snapshot, and action channels decode a request, apply it through
 * KingdomManager or the gameplay and diplomacy services, then push fresh snapshots. All work on
 * game state runs inside server.execute, so buffers are read in the receiver and only plain values
 * reach the scheduled task. Snapshot writers fix the field order the client must read back, and
 * the string limits on names (48) and order names (32) match between the reads and the writes.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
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

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * KingdomNetworking는 클라이언트와 서버 사이의 왕국 상태 스냅샷을 교환한다.
 */
public final class KingdomNetworking {
    public static final class_2960 REQUEST = BrireRio.id("kingdom/request");
    public static final class_2960 ACTION = BrireRio.id("kingdom/action");
    public static final class_2960 SNAPSHOT = BrireRio.id("kingdom/snapshot");
    public static final class_2960 ONBOARDING_SNAPSHOT = BrireRio.id("kingdom/onboarding_snapshot");
    public static final class_2960 DIPLOMACY_REQUEST = BrireRio.id("kingdom/diplomacy_request");
    public static final class_2960 DIPLOMACY_ACTION = BrireRio.id("kingdom/diplomacy_action");
    public static final class_2960 DIPLOMACY_SNAPSHOT = BrireRio.id("kingdom/diplomacy_snapshot");

    /**
     * Action codes are sent as the first int of an ACTION packet and must match the numbering the
     * client writes; any other value falls through to the default branch and only triggers a fresh
     * snapshot.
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
    public static final int ACTION_JOIN = 10;
    public static final int ACTION_JOIN_MODE = 11;

    private KingdomNetworking() {
    }

    public static void registerServer() {
        FabricPayloads.registerGlobalReceiver(REQUEST, (server, player, handler, buf, sender) -> server.execute(() -> sendSnapshot(player)));

        // Every ACTION packet carries the same three fields (code, a value string limited to 48,
        // an order name limited to 32) whatever the action, so unused fields are still read to
        // keep the buffer aligned.
        FabricPayloads.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            int action = buf.method_10816();
            String value = buf.method_10800(48);
            String orderName = buf.method_10800(32);
            server.execute(() -> {
                // The manager is fetched per request from the player's current world instead of
                // being cached, so each action works on that world's data.
                KingdomManager manager = KingdomManager.get(player.method_51469());
                OrderStyle order = OrderStyle.fromSerializedName(orderName);
                switch (action) {
                    case ACTION_CREATE -> KingdomGameplayService.createKingdom(player, value, order);
                    case ACTION_RENAME -> KingdomGameplayService.rename(player, value);
                    case ACTION_CHANGE_ORDER -> KingdomGameplayService.changeMainOrder(player, order);
                    case ACTION_INVITE -> invite(player, value, manager);
                    case ACTION_ACCEPT_INVITE -> {
                        if (manager.acceptInvite(player.method_5667())) {
                            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.invite_accepted"), false);
                        }
                    }
                    case ACTION_DECLINE_INVITE -> manager.declineInvite(player.method_5667());
                    case ACTION_PROMOTE -> changeMemberRole(player, value, manager, KingdomRole.OFFICER);
                    case ACTION_DEMOTE -> changeMemberRole(player, value, manager, KingdomRole.MEMBER);
                    case ACTION_KICK -> kickMember(player, value, manager);
                    case ACTION_LEAVE -> {
                        if (manager.leave(player.method_5667())) {
                            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.left"), false);
                        } else {
                            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.leave_failed"), false);
                        }
                    }
                    // For joins the value string carries a kingdom UUID, whose 36-character text
                    // fits within the 48 limit.
                    case ACTION_JOIN -> joinExisting(player, value, manager);
                    case ACTION_JOIN_MODE -> KingdomGameplayService.changeJoinMode(player, value);
                    default -> {
                    }
                }
                // Sent after every branch, including failures and unknown codes, so the acting
                // player's screen always reflects the outcome.
                sendSnapshot(player);
            });
        });

        FabricPayloads.registerGlobalReceiver(DIPLOMACY_REQUEST,
                (server, player, handler, buf, sender) -> server.execute(() -> sendDiplomacySnapshot(player)));
        FabricPayloads.registerGlobalReceiver(DIPLOMACY_ACTION, (server, player, handler, buf, sender) -> {
            // Diplomacy packets carry the target kingdom UUID and a stance name limited to 16;
            // both are read before scheduling.
            UUID target = buf.method_10790();
            KingdomDiplomacyStance stance = KingdomDiplomacyStance.fromName(buf.method_10800(16));
            server.execute(() -> {
                KingdomManager manager = KingdomManager.get(player.method_51469());
                KingdomData source = manager.findByMember(player.method_5667());
                KingdomData targetKingdom = manager.get(target);
                // Without an own kingdom the previous stance defaults to NEUTRAL, but unchanged
                // stays false, so the service is still asked to apply the change and the
                // null-source check below then reports failure.
                KingdomDiplomacyStance previous = source == null ? KingdomDiplomacyStance.NEUTRAL : KingdomDiplomacyManager.get(player.method_51469()).getStance(source.getId(), target);
                // Re-selecting the current stance counts as unchanged; for example, choosing WAR
                // while already at WAR skips the service call and only resends the snapshot.
                boolean unchanged = source != null && previous == stance;
                boolean changed = !unchanged && KingdomDiplomacyService.setStance(player, target, stance);
                // Failure is reported when the service rejected a real change, or when either
                // kingdom is missing, even if the change was otherwise unchanged or accepted.
                if (!changed && !unchanged || source == null || targetKingdom == null) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.diplomacy.change_failed"), false);
                    sendDiplomacySnapshot(player);
                } else if (changed) {
                    player.method_7353(class_2561.method_43469("message.medieval-machinery.diplomacy.changed", targetKingdom.getName(), stanceText(stance)), false);
                    notifyTargetKingdom(player, source, targetKingdom, stance);
                    // Both kingdoms are refreshed because the snapshot shows the stance in each
                    // direction; the actor belongs to the source kingdom and is refreshed there if
                    // online.
                    sendDiplomacySnapshotToKingdom(player, source);
                    sendDiplomacySnapshotToKingdom(player, targetKingdom);
                } else {
                    sendDiplomacySnapshot(player);
                }
            });
        });
    }

    private static class_2561 stanceText(KingdomDiplomacyStance stance) {
        // The key comes from the lower-cased enum name; for example, WAR gives
        // "diplomacy.stance.medieval-machinery.war", so every stance needs a matching translation
        // entry.
        String stanceName = stance.name().toLowerCase(Locale.ROOT);
        return class_2561.method_43471("diplomacy.stance.medieval-machinery." + stanceName);
    }

    private static void notifyTargetKingdom(class_3222 actor, KingdomData source, KingdomData target, KingdomDiplomacyStance stance) {
        // Picks the notice text from the new stance; the source kingdom's name is the message
        // argument.
        String key = switch (stance) {
            case ALLY -> "message.medieval-machinery.diplomacy.alliance_offer";
            case WAR -> "message.medieval-machinery.diplomacy.war_declared";
            case NEUTRAL -> "message.medieval-machinery.diplomacy.neutral_notice";
        };
        // Only members whose lookup returns a player get the notice; absent members are skipped
        // without queuing anything.
        for (UUID memberId : target.getMembers().keySet()) {
            class_3222 member = actor.method_5682().method_3760().method_14602(memberId);
            if (member != null) {
                member.method_7353(class_2561.method_43469(key, source.getName()), false);
            }
        }
    }

    private static void sendDiplomacySnapshotToKingdom(class_3222 actor, KingdomData kingdom) {
        // Guards against missing data or a missing server before walking the member list.
        if (actor == null || kingdom == null || actor.method_5682() == null) {
            return;
        }
        for (UUID memberId : kingdom.getMembers().keySet()) {
            class_3222 member = actor.method_5682().method_3760().method_14602(memberId);
            if (member != null) {
                sendDiplomacySnapshot(member);
            }
        }
    }

    /**
     * Layout: an own-kingdom flag, then, only if set, the own id, a MANAGE_DIPLOMACY permission
     * flag, a count, and per other kingdom its id, name, main order, own-to-other stance,
     * other-to-own stance and effective relation.
     */
    public static void sendDiplomacySnapshot(class_3222 player) {
        KingdomManager kingdoms = KingdomManager.get(player.method_51469());
        KingdomData own = kingdoms.findByMember(player.method_5667());
        class_2540 out = PacketByteBufs.create();
        out.method_52964(own != null);
        if (own != null) {
            KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(player.method_51469());
            out.method_10797(own.getId());
            out.method_52964(own.hasPermission(player.method_5667(), KingdomPermission.MANAGE_DIPLOMACY));
            // The player's own kingdom is left out and the rest are sorted by name ignoring case,
            // so "apple" comes before "Birch".
            List<KingdomData> others = kingdoms.getKingdoms().stream()
                    .filter(k -> !k.getId().equals(own.getId()))
                    .sorted(Comparator.comparing(KingdomData::getName, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            out.method_10804(others.size());
            for (KingdomData other : others) {
                out.method_10797(other.getId());
                out.method_10788(other.getName(), 48);
                out.method_10788(other.getMainOrder().method_15434(), 32);
                // Two stance reads give both directions, letting the client show a one-sided
                // stance distinctly from the effective relation.
                out.method_10788(diplomacy.getStance(own.getId(), other.getId()).name(), 16);
                out.method_10788(diplomacy.getStance(other.getId(), own.getId()).name(), 16);
                out.method_10788(diplomacy.getEffectiveRelation(own.getId(), other.getId()).name(), 24);
            }
        }
        FabricPayloads.send(player, DIPLOMACY_SNAPSHOT, out);
    }

    /**
     * Fails with one generic message when the inviter has no kingdom, the name resolves to no
     * player, or the manager refuses the invite; only on success are both the inviter and the
     * invitee messaged.
     */
    private static void invite(class_3222 player, String targetName, KingdomManager manager) {
        KingdomData kingdom = manager.findByMember(player.method_5667());
        class_3222 target = player.method_5682().method_3760().method_14566(targetName);
        if (kingdom == null || target == null || !manager.invite(kingdom.getId(), player.method_5667(), target.method_5667())) {
            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.invite_failed"), false);
            return;
        }
        player.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.invite_sent", target.method_7334().getName()), false);
        target.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.invited", kingdom.getName()), false);
    }

    /**
     * Promote and demote share this path with a different target role; permission checks are left
     * to setMemberRole, whose false result produces the generic failure message.
     */
    private static void changeMemberRole(class_3222 player, String targetName, KingdomManager manager, KingdomRole role) {
        KingdomData kingdom = manager.findByMember(player.method_5667());
        class_3222 target = player.method_5682().method_3760().method_14566(targetName);
        if (kingdom == null || target == null
                || !manager.setMemberRole(kingdom.getId(), player.method_5667(), target.method_5667(), role)) {
            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.member_change_failed"), false);
            return;
        }
        player.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.member_role_changed",
                target.method_7334().getName(),
                class_2561.method_43471("kingdom.role.medieval-machinery." + role.name().toLowerCase(Locale.ROOT))), false);
        // The target's snapshot is pushed here because the ACTION handler only refreshes the
        // acting player.
        sendSnapshot(target);
    }

    /**
     * Same lookup and failure pattern as role changes; after a successful removal the kicked
     * player is told the kingdom's name and gets a snapshot showing no kingdom.
     */
    private static void kickMember(class_3222 player, String targetName, KingdomManager manager) {
        KingdomData kingdom = manager.findByMember(player.method_5667());
        class_3222 target = player.method_5682().method_3760().method_14566(targetName);
        if (kingdom == null || target == null
                || !manager.removeMember(kingdom.getId(), player.method_5667(), target.method_5667())) {
            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.member_change_failed"), false);
            return;
        }
        player.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.member_kicked", target.method_7334().getName()), false);
        target.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.kicked", kingdom.getName()), false);
        sendSnapshot(target);
    }

    /**
     * Already belonging to a kingdom, an unparsable id, the fixed DRAGON_KNIGHTS_ID kingdom, or an
     * unknown id all end silently; only a refusal from addMember produces a message.
     */
    private static void joinExisting(class_3222 player, String kingdomId, KingdomManager manager) {
        if (manager.findByMember(player.method_5667()) != null) {
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(kingdomId);
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (SystemKingdoms.DRAGON_KNIGHTS_ID.equals(id)) {
            return;
        }
        KingdomData kingdom = manager.get(id);
        if (kingdom == null) {
            return;
        }
        if (!manager.addMember(id, player.method_5667())) {
            player.method_7353(class_2561.method_43471("message.medieval-machinery.kingdom.join_invite_required"), false);
            return;
        }
        player.method_7353(class_2561.method_43469("message.medieval-machinery.kingdom.joined", kingdom.getName()), false);
    }

    /**
     * Identical to the normal snapshot except for a leading fromWatchpost flag, so the client must
     * read that flag first.
     */
    public static void sendOnboardingSnapshot(class_3222 player, boolean fromWatchpost) {
        KingdomManager manager = KingdomManager.get(player.method_51469());
        class_2540 out = PacketByteBufs.create();
        out.method_52964(fromWatchpost);
        writeSnapshotPayload(player, manager, out, true);
        FabricPayloads.send(player, ONBOARDING_SNAPSHOT, out);
    }

    public static void sendSnapshot(class_3222 player) {
        KingdomManager manager = KingdomManager.get(player.method_51469());
        class_2540 out = PacketByteBufs.create();
        writeSnapshotPayload(player, manager, out, true);
        FabricPayloads.send(player, SNAPSHOT, out);
    }

    /**
     * Layout: a kingdom flag, then name, main order, role name, id, member count, is-king flag,
     * MANAGE_MEMBERS flag and open-to-join flag; then an invite flag with the inviting kingdom's
     * name; then a count and, per joinable kingdom, id, name, main order and member count.
     */
    private static void writeSnapshotPayload(class_3222 player, KingdomManager manager, class_2540 out, boolean includeKingdomList) {
        KingdomData kingdom = manager.findByMember(player.method_5667());
        KingdomData invite = manager.getPendingInvite(player.method_5667());
        out.method_52964(kingdom != null);
        if (kingdom != null) {
            out.method_10788(kingdom.getName(), 48);
            out.method_10788(kingdom.getMainOrder().method_15434(), 32);
            out.method_10788(kingdom.getRole(player.method_5667()).name(), 24);
            out.method_10797(kingdom.getId());
            out.method_10804(kingdom.getMembers().size());
            out.method_52964(kingdom.getKingId().equals(player.method_5667()));
            out.method_52964(kingdom.hasPermission(player.method_5667(), KingdomPermission.MANAGE_MEMBERS));
            out.method_52964(kingdom.isOpenToJoin());
        }
        out.method_52964(invite != null);
        if (invite != null) {
            out.method_10788(invite.getName(), 48);
        }
        // Both callers pass true; when false an empty list is used so the count is still written
        // as zero and the layout stays readable.
        List<KingdomData> joinable = includeKingdomList ? manager.getKingdoms().stream()
                .filter(KingdomData::isOpenToJoin)
                .sorted(Comparator.comparing(KingdomData::getName, String.CASE_INSENSITIVE_ORDER))
                .toList() : List.of();
        out.method_10804(joinable.size());
        for (KingdomData existing : joinable) {
            out.method_10797(existing.getId());
            out.method_10788(existing.getName(), 48);
            out.method_10788(existing.getMainOrder().method_15434(), 32);
            out.method_10804(existing.getMembers().size());
        }
    }
}
