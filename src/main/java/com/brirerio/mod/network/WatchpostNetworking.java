/*
 * Runs the server side of the watchpost screen. It registers receivers for client packets that
 * rename a castle, recruit, promote, attach or detach groups, and drive four editing modes: supply
 * chests, tax chests, rally point and castle area. It also adds block-event hooks that guard
 * watchpost breaking and unregister broken chests. An ASSIGN_* packet starts a mode by recording
 * the player's castle in that mode's map and sending a snapshot. Later *_ACTION packets look the
 * castle up, recheck admin rights, change GarrisonManager data and resend a snapshot, and *_STOP
 * packets end the mode. Breaking an administered watchpost removes its blocks at once, stores a
 * pending record and prompts the player, whose BREAK_ACTION reply settles it as a move or a
 * dissolve.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CastleAreaService;
import com.brirerio.mod.npc.organization.CastleLocalAggressionService;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GarrisonRallyPolicy;
import com.brirerio.mod.npc.organization.PromotionService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Holds only static members; all cross-call state lives in the five concurrent maps keyed by
 * player UUID, shared by the packet receivers, the event hooks and the two clear methods at the
 * end.
 */
public final class WatchpostNetworking {
    /**
     * Player UUID to the castle UUID whose supply chests that player is editing; set by
     * ASSIGN_SUPPLY, removed by SUPPLY_EDIT_STOP, by a failed garrison or admin check in
     * SUPPLY_EDIT_ACTION, or by the clear methods.
     */
    private static final Map<UUID, UUID> ACTIVE_SUPPLY_EDIT = new ConcurrentHashMap<>();
    /**
     * Same per-player session for tax chests, set by ASSIGN_TAX and read by TAX_EDIT_ACTION.
     */
    private static final Map<UUID, UUID> ACTIVE_TAX_EDIT = new ConcurrentHashMap<>();
    /**
     * Same per-player session for the rally point, set by ASSIGN_RALLY and read by
     * RALLY_EDIT_ACTION.
     */
    private static final Map<UUID, UUID> ACTIVE_RALLY_EDIT = new ConcurrentHashMap<>();
    /**
     * Same per-player session for the castle boundary, read by both CASTLE_AREA_EDIT_ACTION and
     * CASTLE_AREA_EDIT_CLEAR.
     */
    private static final Map<UUID, UUID> ACTIVE_CASTLE_AREA_EDIT = new ConcurrentHashMap<>();
    /**
     * At most one unresolved watchpost break per player, written by the block-break hook and taken
     * out by handleWatchpostBreakAction or the clear methods.
     */
    private static final Map<UUID, PendingWatchpostBreak> PENDING_WATCHPOST_BREAKS = new ConcurrentHashMap<>();

    /**
     * Everything needed to finish a break after the blocks are gone: the breaker, the world key,
     * the main position where items drop, the castle id and name for messages, the stack dropped
     * on a move, the sigil dropped on a dissolve, and the main block state whose block item is
     * dropped on a dissolve.
     */
    private record PendingWatchpostBreak(UUID playerId, class_5321<class_1937> worldKey, class_2338 dropPos,
                                         UUID castleId, String castleName, class_1799 relocationStack,
                                         class_1799 activeSigil, class_2680 mainState) {
    }

    /**
     * Packet ids; the *_SNAPSHOT ids, TAX_CHEST_SYNC and BREAK_PROMPT are sent by this class to
     * the client, and the rest are requests it receives.
     */
    public static final class_2960 RENAME = BrireRio.id("watchpost/rename");
    public static final class_2960 RECRUIT = BrireRio.id("watchpost/recruit");
    public static final class_2960 ASSIGN_GROUP_CASTLE = BrireRio.id("watchpost/assign_group_castle");
    public static final class_2960 DETACH_GROUP_CASTLE = BrireRio.id("watchpost/detach_group_castle");
    public static final class_2960 ASSIGN_SUPPLY = BrireRio.id("watchpost/edit_supply");
    public static final class_2960 SUPPLY_EDIT_ACTION = BrireRio.id("watchpost/supply_edit_action");
    public static final class_2960 SUPPLY_EDIT_STOP = BrireRio.id("watchpost/supply_edit_stop");
    public static final class_2960 SUPPLY_EDIT_SNAPSHOT = BrireRio.id("watchpost/supply_edit_snapshot");
    public static final class_2960 ASSIGN_TAX = BrireRio.id("watchpost/edit_tax");
    public static final class_2960 TAX_EDIT_ACTION = BrireRio.id("watchpost/tax_edit_action");
    public static final class_2960 TAX_EDIT_STOP = BrireRio.id("watchpost/tax_edit_stop");
    public static final class_2960 TAX_EDIT_SNAPSHOT = BrireRio.id("watchpost/tax_edit_snapshot");
    public static final class_2960 TAX_CHEST_SYNC = BrireRio.id("watchpost/tax_chest_sync");
    public static final class_2960 PROMOTE = BrireRio.id("watchpost/promote");
    public static final class_2960 ASSIGN_RALLY = BrireRio.id("watchpost/edit_rally");
    public static final class_2960 RALLY_EDIT_ACTION = BrireRio.id("watchpost/rally_edit_action");
    public static final class_2960 RALLY_EDIT_STOP = BrireRio.id("watchpost/rally_edit_stop");
    public static final class_2960 RALLY_EDIT_SNAPSHOT = BrireRio.id("watchpost/rally_edit_snapshot");
    public static final class_2960 ASSIGN_CASTLE_AREA = BrireRio.id("watchpost/edit_castle_area");
    public static final class_2960 CASTLE_AREA_EDIT_ACTION = BrireRio.id("watchpost/castle_area_edit_action");
    public static final class_2960 CASTLE_AREA_EDIT_CLEAR = BrireRio.id("watchpost/castle_area_edit_clear");
    public static final class_2960 CASTLE_AREA_EDIT_STOP = BrireRio.id("watchpost/castle_area_edit_stop");
    public static final class_2960 CASTLE_AREA_EDIT_SNAPSHOT = BrireRio.id("watchpost/castle_area_edit_snapshot");
    public static final class_2960 BREAK_PROMPT = BrireRio.id("watchpost/break_prompt");
    public static final class_2960 BREAK_ACTION = BrireRio.id("watchpost/break_action");

    /**
     * Action codes carried in a BREAK_ACTION packet; any other value is ignored and leaves the
     * pending break in place.
     */
    public static final int BREAK_MOVE = 0;
    public static final int BREAK_DISSOLVE = 1;

    private WatchpostNetworking() {
    }

    /**
     * Registers the attack, use and break hooks and every packet receiver. Each receiver reads its
     * buffer in the callback and queues the rest with server.execute, so the queued task captures
     * plain values and never the buffer, and world and map work runs in the server's own task
     * queue.
     */
    public static void registerServer() {
        // Foreign players cannot start breaking a protected watchpost.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            // Only server worlds and server players are examined; anything else passes through
            // with field_5811.
            if (!(world instanceof class_3218 serverWorld)
                    || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            // A watchpost spans a main block and an extension block; getMainPos maps whichever one
            // was hit to the main position, where the block entity that holds the protection state
            // sits.
            class_2680 state = serverWorld.method_8320(pos);
            if (!(state.method_26204() instanceof WatchpostBlock)) return class_1269.field_5811;
            class_2338 mainPos = WatchpostBlock.getMainPos(state, pos);
            class_2586 mainEntity = serverWorld.method_8321(mainPos);
            // When blocksForeignBreak is true, the message key depends on hasGeneralProtection and
            // the attack gets field_5814 instead of the pass result used on every other path.
            if (mainEntity instanceof WatchpostBlockEntity watchpost && watchpost.blocksForeignBreak(serverPlayer)) {
                serverPlayer.method_7353(class_2561.method_43471(watchpost.hasGeneralProtection()
                        ? "message.medieval-machinery.watchpost.general_protected"
                        : "message.medieval-machinery.watchpost.foreign_break_blocked"), true);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });
        // Opening any chest is reported to the local aggression service; the use itself always passes.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // The same server-only filter as the attack hook; results are never anything but
            // field_5811, so this hook only observes.
            if (!(world instanceof class_3218 serverWorld)
                    || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            class_2338 clicked = hitResult.method_17777();
            // Only blocks whose block entity is a class_2595 are reported; no garrison check is
            // made here, so deciding whether the chest matters is left to onSupplyChestOpened.
            if (!(serverWorld.method_8321(clicked) instanceof class_2595)) {
                return class_1269.field_5811;
            }
            CastleLocalAggressionService.onSupplyChestOpened(serverWorld, serverPlayer, clicked);
            return class_1269.field_5811;
        });
        // Names are read with a length limit of 48, the same limit used when the name is written
        // in sendWatchpostBreakPrompt. The confirmation is sent only when renameCastle returns
        // true and quotes getCastleName() afterwards, so it shows the name as stored.
        FabricPayloads.registerGlobalReceiver(RENAME, (server, player, handler, buf, sender) -> {
            class_2338 pos = buf.method_10811();
            String name = buf.method_10800(48);
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(pos);
                if (be instanceof WatchpostBlockEntity watchpost && watchpost.renameCastle(player, name)) {
                    player.method_7353(class_2561.method_43469("message.medieval-machinery.watchpost.renamed", watchpost.getCastleName()), false);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(RECRUIT, (server, player, handler, buf, sender) -> {
            class_2338 pos = buf.method_10811();
            // Payload: position, role ordinal, then a boolean that says whether a group UUID
            // follows; a false flag leaves groupId null.
            int roleOrdinal = buf.method_10816();
            UUID groupId = buf.readBoolean() ? buf.method_10790() : null;
            server.execute(() -> {
                // The ordinal is bounds-checked before indexing NpcRole.values(), so a client
                // value such as -1 or one past the last role is dropped instead of throwing.
                if (roleOrdinal < 0 || roleOrdinal >= NpcRole.values().length) return;
                // Requests are ignored when the player's distance value to the block centre (+0.5
                // on each axis) exceeds 64.0; PROMOTE uses the same check.
                if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0) return;
                class_2586 be = player.method_51469().method_8321(pos);
                if (be instanceof WatchpostBlockEntity watchpost) {
                    NpcRole role = NpcRole.values()[roleOrdinal];
                    // Affordability and cost are read before recruit() runs, so the failure
                    // message reflects the state the attempt started from rather than anything
                    // recruit changed.
                    boolean couldAfford = watchpost.canAffordRecruitment(player, role);
                    int emeraldCost = watchpost.getRecruitmentEmeraldCost(role);
                    boolean success = watchpost.recruit(player, role, groupId);
                    // Failure reasons are tried in order: a missing stamped sigil first, then
                    // emeralds, and otherwise the villager counts are reported.
                    if (!success) {
                        if (!watchpost.hasValidStampedSigil()) {
                            player.method_7353(class_2561.method_43471(
                                    "message.medieval-machinery.watchpost.requires_stamped_sigil"
                            ), false);
                        } else if (!couldAfford) {
                            player.method_7353(class_2561.method_43469(
                                    "message.medieval-machinery.watchpost.not_enough_emeralds", emeraldCost), false);
                        } else {
                            player.method_7353(class_2561.method_43469(
                                    "message.medieval-machinery.watchpost.not_enough_villagers",
                                    10,
                                    watchpost.getTotalVillagerCount(), watchpost.getAvailableVillagerCount()), false);
                        }
                    }
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(PROMOTE, (server, player, handler, buf, sender) -> {
            class_2338 pos = buf.method_10811();
            UUID soldierId = buf.method_10790();
            server.execute(() -> {
                if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0) return;
                class_2586 be = player.method_51469().method_8321(pos);
                // Promotion needs a watchpost bound to a castle; PromotionService decides using
                // the castle id and soldier UUID from the packet.
                if (be instanceof WatchpostBlockEntity watchpost && watchpost.getCastleId() != null) {
                    PromotionService.Result result = PromotionService.promote(player.method_51469(), player, watchpost.getCastleId(), soldierId);
                    // Each result maps to one message key; for example GENERAL_COOLDOWN gives
                    // promotion.cooldown, and any result not listed here falls to
                    // promotion.not_eligible.
                    String messageKey = switch (result) {
                        case PROMOTED_CAPTAIN -> "message.medieval-machinery.promotion.captain";
                        case PROMOTED_GENERAL -> "message.medieval-machinery.promotion.general";
                        case MISSING_COSTS -> "message.medieval-machinery.promotion.missing_costs";
                        case GENERAL_COOLDOWN -> "message.medieval-machinery.promotion.cooldown";
                        case CANDIDATE_NOT_LOADED -> "message.medieval-machinery.promotion.not_loaded";
                        case NO_PERMISSION -> "message.medieval-machinery.promotion.no_permission";
                        default -> "message.medieval-machinery.promotion.not_eligible";
                    };
                    player.method_7353(class_2561.method_43471(messageKey), false);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(ASSIGN_GROUP_CASTLE, (server, player, handler, buf, sender) -> {
            class_2338 pos = buf.method_10811();
            UUID groupId = buf.method_10790();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(pos);
                // Permission and validity checks rest with assignGroupToThisCastle; a false return
                // sends nothing, so the client gets no feedback on refusal.
                if (be instanceof WatchpostBlockEntity watchpost && watchpost.assignGroupToThisCastle(player, groupId)) {
                    player.method_7353(class_2561.method_43470("Gruppe dieser Burg zugewiesen."), false);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(DETACH_GROUP_CASTLE, (server, player, handler, buf, sender) -> {
            class_2338 pos = buf.method_10811();
            UUID groupId = buf.method_10790();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(pos);
                // Mirrors ASSIGN_GROUP_CASTLE with detachGroupFromCastle; feedback only on
                // success.
                if (be instanceof WatchpostBlockEntity watchpost && watchpost.detachGroupFromCastle(player, groupId)) {
                    player.method_7353(class_2561.method_43470("Gruppe aus Burg gelöst."), false);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(ASSIGN_RALLY, (server, player, handler, buf, sender) -> {
            class_2338 watchpostPos = buf.method_10811();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(watchpostPos);
                // The rally session opens only for an administrator of a watchpost bound to a
                // castle. The other editing maps are left untouched, so a player can hold sessions
                // in several modes at once.
                if (be instanceof WatchpostBlockEntity watchpost
                        && watchpost.canPlayerAdminister(player)
                        && watchpost.getCastleId() != null) {
                    // The map entry is written before method_7346 and the snapshot, so any
                    // RALLY_EDIT_ACTION queued afterwards already finds the session.
                    ACTIVE_RALLY_EDIT.put(player.method_5667(), watchpost.getCastleId());
                    player.method_7346();
                    sendRallyEditSnapshot(player, watchpost.getCastleId());
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(RALLY_EDIT_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 clicked = buf.method_10811();
            boolean remove = buf.readBoolean();
            server.execute(() -> {
                // Without an open session the packet is ignored; ASSIGN_RALLY must come first.
                UUID castleId = ACTIVE_RALLY_EDIT.get(player.method_5667());
                if (castleId == null) return;
                GarrisonManager manager = GarrisonManager.get(player.method_51469());
                GarrisonData garrison = manager.get(castleId);
                // If the garrison is gone or the player no longer administers it, the session
                // ends, and later clicks are dropped until a new ASSIGN_RALLY.
                if (garrison == null || !canAdministerGarrison(player, garrison)) {
                    ACTIVE_RALLY_EDIT.remove(player.method_5667());
                    return;
                }
                // Clicks made from a dimension other than the garrison's centre dimension are
                // ignored without a message, but the session stays open; the comparison is on the
                // dimension id string.
                if (!player.method_51469().method_27983().method_29177().toString().equals(garrison.getCenterDimension())) {
                    return;
                }
                // Clicks whose getCenter().method_10262 value exceeds 50.0 * 50.0 are refused; a
                // garrison without a centre skips this check.
                if (garrison.getCenter() != null && garrison.getCenter().method_10262(clicked) > 50.0 * 50.0) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.rally.too_far"), true);
                    return;
                }
                // The old rally point is captured before the update so refreshIdleRallyAnchors can
                // scan around it when the rally is removed.
                class_2338 oldRally = garrison.getRallyPoint();
                // Removal stores null. The returned flag picks one of four keys; for example,
                // remove=true with no rally set gives changed=false and rally.not_set.
                boolean changed = manager.setRallyPoint(castleId, remove ? null : clicked);
                if (changed) refreshIdleRallyAnchors(player, garrison, oldRally);
                player.method_7353(class_2561.method_43471(remove
                        ? (changed ? "message.medieval-machinery.rally.removed" : "message.medieval-machinery.rally.not_set")
                        : (changed ? "message.medieval-machinery.rally.assigned" : "message.medieval-machinery.rally.already_assigned")
                ), true);
                // The snapshot is resent after every accepted click, even when nothing changed.
                sendRallyEditSnapshot(player, castleId);
            });
        });

        FabricPayloads.registerGlobalReceiver(ASSIGN_CASTLE_AREA, (server, player, handler, buf, sender) -> {
            class_2338 watchpostPos = buf.method_10811();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(watchpostPos);
                // Same opening rules as ASSIGN_RALLY, using the castle-area map.
                if (be instanceof WatchpostBlockEntity watchpost
                        && watchpost.canPlayerAdminister(player)
                        && watchpost.getCastleId() != null) {
                    ACTIVE_CASTLE_AREA_EDIT.put(player.method_5667(), watchpost.getCastleId());
                    player.method_7346();
                    sendCastleAreaEditSnapshot(player, watchpost.getCastleId());
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(CASTLE_AREA_EDIT_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 clicked = buf.method_10811();
            boolean remove = buf.readBoolean();
            server.execute(() -> {
                UUID castleId = ACTIVE_CASTLE_AREA_EDIT.get(player.method_5667());
                if (castleId == null) return;
                GarrisonManager manager = GarrisonManager.get(player.method_51469());
                GarrisonData garrison = manager.get(castleId);
                // As in the rally editor, losing the garrison or admin rights ends this session.
                if (garrison == null || !canAdministerGarrison(player, garrison)) {
                    ACTIVE_CASTLE_AREA_EDIT.remove(player.method_5667());
                    return;
                }
                boolean changed;
                if (remove) {
                    // Removal asks the manager for a boundary point near the click, passing 8 as
                    // the tolerance argument; the message reports whether one was found and
                    // removed.
                    changed = manager.removeBoundaryPointNear(castleId, clicked, 8);
                    player.method_7353(class_2561.method_43471(changed
                            ? "message.medieval-machinery.castle_area.point_removed"
                            : "message.medieval-machinery.castle_area.no_point_nearby"), true);
                } else {
                    // The add is rejected when canAddBoundaryPoint says no. The message reports
                    // too_many_points when 24 or more points already exist, otherwise too_far, so
                    // a far click on a full boundary is reported as too many points.
                    if (!CastleAreaService.canAddBoundaryPoint(garrison, clicked)) {
                        player.method_7353(class_2561.method_43471(garrison.getBoundaryPoints().size() >= 24
                                ? "message.medieval-machinery.castle_area.too_many_points"
                                : "message.medieval-machinery.castle_area.too_far"), true);
                        return;
                    }
                    changed = manager.addBoundaryPoint(castleId, clicked);
                    player.method_7353(class_2561.method_43471(changed
                            ? "message.medieval-machinery.castle_area.point_added"
                            : "message.medieval-machinery.castle_area.point_exists"), true);
                }
                // Unlike the rally and supply editors, the snapshot is sent only when the boundary
                // actually changed.
                if (changed) sendCastleAreaEditSnapshot(player, castleId);
            });
        });

        // Clearing needs an open castle-area session and admin rights like the action packet. Both
        // message keys get taxVillagerRadius as their argument, and the snapshot is always resent.
        FabricPayloads.registerGlobalReceiver(CASTLE_AREA_EDIT_CLEAR, (server, player, handler, buf, sender) -> server.execute(() -> {
            UUID castleId = ACTIVE_CASTLE_AREA_EDIT.get(player.method_5667());
            if (castleId == null) return;
            GarrisonManager manager = GarrisonManager.get(player.method_51469());
            GarrisonData garrison = manager.get(castleId);
            if (garrison == null || !canAdministerGarrison(player, garrison)) {
                ACTIVE_CASTLE_AREA_EDIT.remove(player.method_5667());
                return;
            }
            boolean changed = manager.clearBoundary(castleId);
            player.method_7353(class_2561.method_43469(changed
                    ? "message.medieval-machinery.castle_area.cleared"
                    : "message.medieval-machinery.castle_area.already_default", BrireRioConfig.get().taxVillagerRadius), true);
            sendCastleAreaEditSnapshot(player, castleId);
        }));

        FabricPayloads.registerGlobalReceiver(ASSIGN_SUPPLY, (server, player, handler, buf, sender) -> {
            class_2338 watchpostPos = buf.method_10811();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(watchpostPos);
                // Same opening rules as the other editors, using the supply map.
                if (be instanceof WatchpostBlockEntity watchpost
                        && watchpost.canPlayerAdminister(player)
                        && watchpost.getCastleId() != null) {
                    ACTIVE_SUPPLY_EDIT.put(player.method_5667(), watchpost.getCastleId());
                    player.method_7346();
                    sendSupplyEditSnapshot(player, watchpost.getCastleId());
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(SUPPLY_EDIT_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 clicked = buf.method_10811();
            boolean remove = buf.readBoolean();
            server.execute(() -> {
                UUID castleId = ACTIVE_SUPPLY_EDIT.get(player.method_5667());
                if (castleId == null) return;
                GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
                // Calls CastleAccessPolicy.canAdminister directly, the same check
                // canAdministerGarrison wraps.
                if (garrison == null || !CastleAccessPolicy.canAdminister(player.method_51469(), player, garrison)) {
                    ACTIVE_SUPPLY_EDIT.remove(player.method_5667());
                    return;
                }
                // Clicks from another dimension are ignored silently, and the session stays open.
                if (!player.method_51469().method_27983().method_29177().toString().equals(garrison.getCenterDimension())) {
                    return;
                }
                // The click must lie inside the castle area as judged by
                // CastleAreaService.contains, with taxVillagerRadius as its radius argument.
                if (!CastleAreaService.contains(garrison, clicked, BrireRioConfig.get().taxVillagerRadius)) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.supply.outside_castle_area"), true);
                    return;
                }
                // A double chest expands to both halves, so a click on either half registers or
                // unregisters the whole chest; an empty list means the clicked block is no chest.
                List<class_2338> physicalChest = linkedChestPositions(player.method_51469(), clicked);
                if (physicalChest.isEmpty()) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.supply.not_chest"), true);
                    return;
                }
                // changed is OR-ed over the halves, so success is reported when at least one half
                // changed; for example a double chest with only the left half assigned still
                // yields supply.assigned and then has both.
                boolean changed = false;
                if (remove) {
                    for (class_2338 pos : physicalChest) changed |= GarrisonManager.get(player.method_51469()).removeSupplyChest(castleId, pos);
                    player.method_7353(class_2561.method_43471(changed ? "message.medieval-machinery.supply.removed" : "message.medieval-machinery.supply.not_assigned"), true);
                } else {
                    for (class_2338 pos : physicalChest) changed |= GarrisonManager.get(player.method_51469()).addSupplyChest(castleId, pos);
                    player.method_7353(class_2561.method_43471(changed ? "message.medieval-machinery.supply.assigned" : "message.medieval-machinery.supply.already_assigned"), true);
                }
                // The snapshot is resent after every accepted click, changed or not.
                sendSupplyEditSnapshot(player, castleId);
            });
        });

        FabricPayloads.registerGlobalReceiver(ASSIGN_TAX, (server, player, handler, buf, sender) -> {
            class_2338 watchpostPos = buf.method_10811();
            server.execute(() -> {
                class_2586 be = player.method_51469().method_8321(watchpostPos);
                // Opening a tax session also sends this player the tax chest sync, besides the
                // per-castle snapshot.
                if (be instanceof WatchpostBlockEntity watchpost
                        && watchpost.canPlayerAdminister(player)
                        && watchpost.getCastleId() != null) {
                    ACTIVE_TAX_EDIT.put(player.method_5667(), watchpost.getCastleId());
                    player.method_7346();
                    sendTaxEditSnapshot(player, watchpost.getCastleId());
                    sendTaxChestSync(player);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(TAX_EDIT_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 clicked = buf.method_10811();
            boolean remove = buf.readBoolean();
            server.execute(() -> {
                UUID castleId = ACTIVE_TAX_EDIT.get(player.method_5667());
                if (castleId == null) return;
                GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
                // Uses the same garrison and admin rules as the supply editor, ending the session
                // when they fail.
                if (garrison == null || !canAdministerGarrison(player, garrison)) {
                    ACTIVE_TAX_EDIT.remove(player.method_5667());
                    return;
                }
                if (!player.method_51469().method_27983().method_29177().toString().equals(garrison.getCenterDimension())) {
                    return;
                }
                // The same dimension and castle-area rules as the supply editor apply before any
                // chest is touched.
                if (!CastleAreaService.contains(garrison, clicked, BrireRioConfig.get().taxVillagerRadius)) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.tax.outside_castle_area"), true);
                    return;
                }
                List<class_2338> physicalChest = linkedChestPositions(player.method_51469(), clicked);
                if (physicalChest.isEmpty()) {
                    player.method_7353(class_2561.method_43471("message.medieval-machinery.tax.not_chest"), true);
                    return;
                }
                boolean changed = false;
                // Removal only touches this castle's entries for the clicked halves.
                if (remove) {
                    for (class_2338 pos : physicalChest) changed |= GarrisonManager.get(player.method_51469()).removeTaxChest(castleId, pos);
                    player.method_7353(class_2561.method_43471(changed ? "message.medieval-machinery.tax.removed" : "message.medieval-machinery.tax.not_assigned"), true);
                } else {
                    GarrisonManager manager = GarrisonManager.get(player.method_51469());
                    // A physical chest belongs to one garrison at a time, and a castle has one tax chest.
                    for (class_2338 pos : physicalChest) manager.removeTaxChestEverywhere(pos, player.method_51469().method_27983().method_29177().toString());
                    // Removal from every garrison in this dimension and clearing this castle's
                    // list both run before the adds, so the adds start from an empty tax list for
                    // this castle. Moving a chest from castle A to castle B therefore leaves A
                    // without it and drops B's previous tax chest.
                    manager.clearTaxChests(castleId);
                    for (class_2338 pos : physicalChest) changed |= manager.addTaxChest(castleId, pos);
                    player.method_7353(class_2561.method_43471(changed ? "message.medieval-machinery.tax.assigned" : "message.medieval-machinery.tax.already_assigned"), true);
                }
                // After any accepted click the editor gets its snapshot and every online player
                // gets a fresh tax chest sync, since the assignment change can affect other
                // castles.
                sendTaxEditSnapshot(player, castleId);
                for (class_3222 online : player.method_5682().method_3760().method_14571()) {
                    sendTaxChestSync(online);
                }
            });
        });

        // Payload: the position from the break prompt and an int action code; validation happens
        // in handleWatchpostBreakAction.
        FabricPayloads.registerGlobalReceiver(BREAK_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 requestedPos = buf.method_10811();
            int action = buf.method_10816();
            server.execute(() -> handleWatchpostBreakAction(player, requestedPos, action));
        });

        // Each STOP packet only drops that player's entry in one map; nothing is sent back, and
        // the other sessions stay open.
        FabricPayloads.registerGlobalReceiver(TAX_EDIT_STOP, (server, player, handler, buf, sender) ->
                server.execute(() -> ACTIVE_TAX_EDIT.remove(player.method_5667())));
        FabricPayloads.registerGlobalReceiver(RALLY_EDIT_STOP, (server, player, handler, buf, sender) ->
                server.execute(() -> ACTIVE_RALLY_EDIT.remove(player.method_5667())));
        FabricPayloads.registerGlobalReceiver(SUPPLY_EDIT_STOP, (server, player, handler, buf, sender) ->
                server.execute(() -> ACTIVE_SUPPLY_EDIT.remove(player.method_5667())));
        FabricPayloads.registerGlobalReceiver(CASTLE_AREA_EDIT_STOP, (server, player, handler, buf, sender) ->
                server.execute(() -> ACTIVE_CASTLE_AREA_EDIT.remove(player.method_5667())));

        // Watchpost break prompt and chest cleanup on block break
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            // Only server-side breaks of a watchpost block by a server player can create a pending
            // break.
            if (world instanceof class_3218 serverWorld
                    && player instanceof class_3222 serverPlayer
                    && state.method_26204() instanceof WatchpostBlock
            ) {
                class_2338 mainPos = WatchpostBlock.getMainPos(state, pos);
                // The main block is re-read here because the player may have hit the extension.
                class_2680 mainState = serverWorld.method_8320(mainPos);
                class_2586 mainEntity = serverWorld.method_8321(mainPos);
                // A pending break is created only for an administrator of a castle-bound
                // watchpost; other watchpost breaks fall through to the chest cleanup and return
                // true.
                if (mainState.method_26204() instanceof WatchpostBlock
                        && mainEntity instanceof WatchpostBlockEntity watchpost
                        && watchpost.getCastleId() != null
                        && watchpost.canPlayerAdminister(serverPlayer)) {
                    UUID castleId = watchpost.getCastleId();
                    // While a capture is active or a capture sigil is staged, the break is
                    // cancelled by returning false, and nothing is removed.
                    if (watchpost.isCaptureActive() || watchpost.hasStagedCaptureSigil()) {
                        serverPlayer.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.watchpost.break_capture_blocked"), true);
                        return false;
                    }
                    // The relocation stack and sigil are taken while the block entity is still
                    // present, before removeWatchpostBlocks runs.
                    class_1799 relocation = watchpost.createRelocationStack();
                    class_1799 sigil = watchpost.peekActiveSigilForDissolve();
                    PendingWatchpostBreak pending = new PendingWatchpostBreak(serverPlayer.method_5667(),
                            serverWorld.method_27983(), mainPos.method_10062(), castleId, watchpost.getCastleName(),
                            relocation, sigil, mainState);
                    // There is one pending break per player. A second watchpost break by the same
                    // player settles the earlier record as a move, so its relocation stack drops.
                    PendingWatchpostBreak earlier = PENDING_WATCHPOST_BREAKS.put(serverPlayer.method_5667(), pending);
                    if (earlier != null) settleAsMove(serverPlayer, earlier);
                    // The break itself is cancelled by returning false, and the blocks are removed
                    // here instead; the items only come back through settleAsMove or the dissolve
                    // branch.
                    removeWatchpostBlocks(serverWorld, mainPos, mainState);
                    // The prompt carries the main position, which is also the dropPos the reply
                    // must match.
                    sendWatchpostBreakPrompt(serverPlayer, mainPos, watchpost.getCastleName());
                    return false;
                }
            }
            // Every other break in a server world reaches this cleanup, whatever the block was.
            if (world instanceof class_3218 serverWorld) {
                // A broken chest unregisters both halves from all garrisons; for any other block
                // the bare position is still removed, covering entries left at a spot that no
                // longer holds a chest.
                List<class_2338> physical = linkedChestPositions(serverWorld, pos);
                if (physical.isEmpty()) {
                    GarrisonManager.get(serverWorld).removeSupplyChestEverywhere(pos, serverWorld.method_27983().method_29177().toString());
                    GarrisonManager.get(serverWorld).removeTaxChestEverywhere(pos, serverWorld.method_27983().method_29177().toString());
                } else {
                    for (class_2338 chestPos : physical) {
                        GarrisonManager.get(serverWorld).removeSupplyChestEverywhere(chestPos, serverWorld.method_27983().method_29177().toString());
                        GarrisonManager.get(serverWorld).removeTaxChestEverywhere(chestPos, serverWorld.method_27983().method_29177().toString());
                    }
                }
                // Every online player gets a tax chest sync after every such break, chest or not.
                for (class_3222 online : serverWorld.method_8503().method_3760().method_14571()) {
                    sendTaxChestSync(online);
                }
            }
            return true;
        });
    }

    /**
     * Payload: main position, then the castle name with limit 48, with a null name sent as an
     * empty string.
     */
    private static void sendWatchpostBreakPrompt(class_3222 player,
                                                 class_2338 mainPos, String castleName) {
        class_2540 out = PacketByteBufs.create();
        out.method_10807(mainPos);
        out.method_10788(castleName == null ? "" : castleName, 48);
        FabricPayloads.send(player, BREAK_PROMPT, out);
    }

    /**
     * Performs the player's reply to a break prompt using the stored pending record.
     */
    private static void handleWatchpostBreakAction(class_3222 player,
                                                   class_2338 requestedPos, int action) {
        if (player == null || requestedPos == null) return;
        PendingWatchpostBreak pending = PENDING_WATCHPOST_BREAKS.get(player.method_5667());
        // The reply must name the stored dropPos and come from the recorded world; on a mismatch
        // the pending break stays, so a later correct reply still works.
        if (pending == null || !pending.dropPos().equals(requestedPos)
                || !pending.worldKey().equals(player.method_51469().method_27983())) return;
        // An unknown action code also returns before the entry is removed.
        if (action != BREAK_MOVE && action != BREAK_DISSOLVE) return;
        class_3218 world = player.method_51469();
        // The entry is removed before any items drop, so a repeated packet finds nothing and
        // cannot drop them twice.
        PENDING_WATCHPOST_BREAKS.remove(player.method_5667());
        if (action == BREAK_MOVE) {
            // A move clears the castle centre and drops the relocation stack; the castle
            // assignment stays.
            settleAsMove(player, pending);
            player.method_7353(class_2561.method_43469(
                    "message.medieval-machinery.watchpost.moving", pending.castleName()), false);
            return;
        }
        if (action == BREAK_DISSOLVE) {
            // A dissolve removes the castle assignment, then drops the watchpost's own block item
            // and the active sigil at the old main position; the relocation stack is not dropped.
            WatchpostBlockEntity.removeCastleAssignment(world, pending.castleId(), pending.dropPos());
            dropAt(world, pending.dropPos(), new class_1799(pending.mainState().method_26204().method_8389()));
            dropAt(world, pending.dropPos(), pending.activeSigil());
            player.method_7353(class_2561.method_43469(
                    "message.medieval-machinery.watchpost.dissolved", pending.castleName()), false);
        }
    }

    /**
     * The extension position comes from the main state's FACING through getExtensionDirection. It
     * is removed only if it still holds a watchpost block, and the main position is then always
     * removed.
     */
    private static void removeWatchpostBlocks(class_3218 world,
                                              class_2338 mainPos, class_2680 mainState) {
        class_2338 extensionPos = mainPos.method_10093(WatchpostBlock.getExtensionDirection(mainState.method_11654(WatchpostBlock.FACING)));
        class_2680 extensionState = world.method_8320(extensionPos);
        if (extensionState.method_26204() instanceof WatchpostBlock) {
            world.method_8650(extensionPos, false);
        }
        world.method_8650(mainPos, false);
    }

    private static void settleAsMove(class_3222 player, PendingWatchpostBreak pending) {
        // The world is looked up from the stored key, not the player's current world, so a record
        // replaced after the player changed dimension still settles where the watchpost stood; if
        // that world is absent, nothing happens.
        class_3218 world = player.method_5682().method_3847(pending.worldKey());
        if (world == null) return;
        GarrisonManager.get(world).setCenter(pending.castleId(), null, null);
        dropAt(world, pending.dropPos(), pending.relocationStack());
    }

    /**
     * Null positions and null or empty stacks are skipped. A class_1542 holding
     * stack.method_7972() is spawned at x+0.5, y+0.35, z+0.5 of the block.
     */
    private static void dropAt(class_3218 world, class_2338 pos, class_1799 stack) {
        if (world == null || pos == null || stack == null || stack.method_7960()) return;
        class_1799 dropped = stack.method_7972();
        world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.35,
                pos.method_10260() + 0.5, dropped));
    }

    /**
     * Payload: castle UUID, a boolean for whether a rally point exists, then the position only
     * when it does; nothing is sent if the garrison is gone.
     */
    private static void sendRallyEditSnapshot(class_3222 player, UUID castleId) {
        GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
        if (garrison == null) return;
        class_2540 out = PacketByteBufs.create();
        out.method_10797(castleId);
        out.method_52964(garrison.getRallyPoint() != null);
        if (garrison.getRallyPoint() != null) out.method_10807(garrison.getRallyPoint());
        FabricPayloads.send(player, RALLY_EDIT_SNAPSHOT, out);
    }

    /**
     * Re-anchors idle soldiers of this castle after the rally point changes.
     */
    private static void refreshIdleRallyAnchors(class_3222 player,
                                                GarrisonData garrison,
                                                class_2338 oldRally) {
        if (player == null || garrison == null) return;
        class_3218 world = player.method_51469();
        class_2338 marker = garrison.getRallyPoint();
        // The scan centre is the new rally, else the old one, else the garrison centre; for
        // example removing a rally at P gives marker=null and oldRally=P, so the scan runs around
        // P. With none of the three, nothing happens.
        class_2338 scanCenter = marker != null ? marker : (oldRally != null ? oldRally : garrison.getCenter());
        if (scanCenter == null) return;
        double radius = 18.0;
        // Only soldiers inside the box around the scan centre, grown by 18 on every side, whose
        // identity carries this castle id and whose order is IDLE are updated; others keep their
        // anchors.
        for (MedievalSoldierEntity soldier : world.method_8390(MedievalSoldierEntity.class,
                new class_238(scanCenter).method_1014(radius),
                npc -> garrison.getCastleId().equals(npc.getNpcIdentity().getCastleId())
                        && npc.getOrderType() == NpcOrderType.IDLE)) {
            // With no rally point each soldier is anchored where it stands; otherwise it gets its
            // own spot near the marker from nearbyAnchor, keyed by its UUID.
            if (marker == null) {
                soldier.setIdleFreeAnchor(soldier.method_19538());
            } else {
                soldier.setIdleRallyAnchor(GarrisonRallyPolicy.nearbyAnchor(
                        world, marker, soldier.method_5667()));
            }
        }
    }

    /**
     * Payload order: castle UUID, taxVillagerRadius, the centre (the player's position when the
     * garrison has none), the point count, then each boundary point.
     */
    private static void sendCastleAreaEditSnapshot(class_3222 player, UUID castleId) {
        GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
        if (garrison == null) return;
        class_2540 out = PacketByteBufs.create();
        out.method_10797(castleId);
        out.method_10804(BrireRioConfig.get().taxVillagerRadius);
        out.method_10807(garrison.getCenter() == null ? player.method_24515() : garrison.getCenter());
        List<class_2338> points = garrison.getBoundaryPoints();
        out.method_10804(points.size());
        for (class_2338 point : points) out.method_10807(point);
        FabricPayloads.send(player, CASTLE_AREA_EDIT_SNAPSHOT, out);
    }

    /**
     * Stored positions are expanded to both chest halves, and the LinkedHashSet removes repeats
     * while keeping order. For example, stored halves A and B of one double chest both expand to
     * {A, B}, and each is sent once; a stored position that no longer holds a chest is sent as
     * stored.
     */
    private static void sendSupplyEditSnapshot(class_3222 player, UUID castleId) {
        GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
        if (garrison == null) return;
        class_2540 out = PacketByteBufs.create();
        Set<class_2338> marked = new LinkedHashSet<>();
        for (class_2338 pos : garrison.getSupplyChestPositions()) {
            List<class_2338> physical = linkedChestPositions(player.method_51469(), pos);
            if (physical.isEmpty()) marked.add(pos); else marked.addAll(physical);
        }
        out.method_10797(castleId);
        out.method_10804(marked.size());
        for (class_2338 pos : marked) out.method_10807(pos);
        FabricPayloads.send(player, SUPPLY_EDIT_SNAPSHOT, out);
    }

    /**
     * Shared admin check used by the rally, castle-area and tax editors.
     */
    private static boolean canAdministerGarrison(class_3222 player, GarrisonData garrison) {
        return CastleAccessPolicy.canAdminister(player.method_51469(), player, garrison);
    }

    /**
     * Built like the supply snapshot, from the castle's tax chest positions.
     */
    private static void sendTaxEditSnapshot(class_3222 player, UUID castleId) {
        GarrisonData garrison = GarrisonManager.get(player.method_51469()).get(castleId);
        if (garrison == null) return;
        class_2540 out = PacketByteBufs.create();
        Set<class_2338> marked = new LinkedHashSet<>();
        for (class_2338 pos : garrison.getTaxChestPositions()) {
            List<class_2338> physical = linkedChestPositions(player.method_51469(), pos);
            if (physical.isEmpty()) marked.add(pos); else marked.addAll(physical);
        }
        out.method_10797(castleId);
        out.method_10804(marked.size());
        for (class_2338 pos : marked) out.method_10807(pos);
        FabricPayloads.send(player, TAX_EDIT_SNAPSHOT, out);
    }

    /**
     * Payload: count, then positions. Unlike the edit snapshots, positions are sent as stored
     * without expanding double chests, and garrisons whose centre is in another dimension are
     * skipped.
     */
    public static void sendTaxChestSync(class_3222 player) {
        GarrisonManager manager = GarrisonManager.get(player.method_51469());
        // Sends the tax chests of every garrison centred in the player's dimension.
        Set<class_2338> marked = new LinkedHashSet<>();
        String dimensionId = player.method_51469().method_27983().method_29177().toString();
        for (GarrisonData garrison : manager.getAll()) {
            if (!dimensionId.equals(garrison.getCenterDimension())) continue;
            marked.addAll(garrison.getTaxChestPositions());
        }
        class_2540 out = PacketByteBufs.create();
        out.method_10804(marked.size());
        for (class_2338 pos : marked) out.method_10807(pos);
        FabricPayloads.send(player, TAX_CHEST_SYNC, out);
    }

    /**
     * Drops every session and the pending break for one player; a pending break removed here is
     * discarded without dropping its relocation stack or sigil.
     */
    public static void clearEditorState(UUID playerId) {
        if (playerId == null) return;
        ACTIVE_SUPPLY_EDIT.remove(playerId);
        ACTIVE_TAX_EDIT.remove(playerId);
        ACTIVE_RALLY_EDIT.remove(playerId);
        ACTIVE_CASTLE_AREA_EDIT.remove(playerId);
        PENDING_WATCHPOST_BREAKS.remove(playerId);
    }

    /**
     * Does the same for all players at once, with the same effect on pending breaks.
     */
    public static void clearAllTransientState() {
        ACTIVE_SUPPLY_EDIT.clear();
        ACTIVE_TAX_EDIT.clear();
        ACTIVE_RALLY_EDIT.clear();
        ACTIVE_CASTLE_AREA_EDIT.clear();
        PENDING_WATCHPOST_BREAKS.clear();
    }

    /**
     * Returns the clicked chest and, for a double chest, its partner half; an empty list when the
     * position holds no chest.
     */
    private static List<class_2338> linkedChestPositions(class_3218 world, class_2338 clicked) {
        // Anything that is not a class_2595 block entity, and null input, gives an empty list,
        // which callers treat as "not a chest".
        if (world == null || clicked == null || !(world.method_8321(clicked) instanceof class_2595)) {
            return List.of();
        }
        class_2680 state = world.method_8320(clicked);
        // A block that is not a class_2281, lacks the field_12506 property, or has the single
        // value field_12569 counts as a single chest and yields only the clicked position.
        if (!(state.method_26204() instanceof class_2281)
                || !state.method_28498(class_2741.field_12506)
                || state.method_11654(class_2741.field_12506) == class_2745.field_12569) {
            return List.of(clicked.method_10062());
        }
        List<class_2338> result = new ArrayList<>(2);
        result.add(clicked.method_10062());
        // The partner half is found by scanning the four horizontal neighbours for the same chest
        // block with a non-single type, in the direction the clicked half is connected to.
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 other = clicked.method_10093(direction);
            class_2680 otherState = world.method_8320(other);
            // Only the neighbour in the direction class_2281.method_9758(state) can match. It must
            // be the same block with a non-single type and a class_2595 block entity; otherwise
            // the result holds only the clicked half.
            if (direction == class_2281.method_9758(state)
                    && otherState.method_26204() == state.method_26204() && otherState.method_28498(class_2741.field_12506)
                    && otherState.method_11654(class_2741.field_12506) != class_2745.field_12569
                    && world.method_8321(other) instanceof class_2595) {
                result.add(other.method_10062());
                break;
            }
        }
        // The returned list cannot be modified, matching the List.of results on the other paths.
        return List.copyOf(result);
    }

}
