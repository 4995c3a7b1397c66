/*
 * Handles the server side of the soldier command screens: each channel id below names a packet
 * path, and registerServer wires up one receiver per client request plus a block-use hook.
 * Receivers read their packet fields first, then run the game-state work in server.execute. That
 * work finds the soldier, checks SoldierControlPolicy and distance, and calls the soldier or a
 * service. Multi-step edits (machine assignment, preferred supply chest, patrol route, scout
 * observation point, quartermaster farm) are kept as per-player sessions in the static maps. A
 * start packet opens a session, and a later click or packet completes it. Replies go back through
 * FabricPayloads.send on the client-bound channels.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.machine.cannon.StationaryCannonBlock;
import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentAudit;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.npc.machine.NpcMachineRolePolicy;
import com.brirerio.mod.npc.machine.NpcMachineSupplyPolicy;
import com.brirerio.mod.npc.organization.CaptainGroupTransferService;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.NpcSupplyCommandService;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;
import com.brirerio.mod.npc.organization.SoldierTransferService;
import com.brirerio.mod.npc.patrol.PatrolRoute;
import com.brirerio.mod.npc.patrol.PatrolWaypoint;
import com.brirerio.mod.registry.ModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

public final class SoldierNetworking {
    /**
     * Channel ids built by BrireRio.id from paths under soldier/. OPEN_TRANSFER_CONFIRM,
     * MACHINE_ASSIGN_RESULT, OPEN_PATROL_MENU, PATROL_ROUTE_SNAPSHOT and
     * QUARTERMASTER_FARM_EDIT_COMPLETE are only sent to clients. Each of the other ids gets a
     * receiver in registerServer.
     */
    public static final class_2960 RENAME = BrireRio.id("soldier/rename");
    public static final class_2960 OPEN_INVENTORY = BrireRio.id("soldier/open_inventory");
    public static final class_2960 TRANSFER_REQUEST = BrireRio.id("soldier/transfer_request");
    public static final class_2960 OPEN_TRANSFER_CONFIRM = BrireRio.id("soldier/open_transfer_confirm");
    public static final class_2960 TRANSFER_RESPONSE = BrireRio.id("soldier/transfer_response");
    public static final class_2960 CASTLE_TRANSFER_REQUEST = BrireRio.id("soldier/castle_transfer_request");
    public static final class_2960 PREFERRED_SUPPLY_EDIT_START = BrireRio.id("soldier/preferred_supply_start");
    public static final class_2960 PREFERRED_SUPPLY_CLEAR = BrireRio.id("soldier/preferred_supply_clear");
    public static final class_2960 GUI_MOUNT = BrireRio.id("soldier/gui_mount");
    public static final class_2960 GUI_DISMOUNT = BrireRio.id("soldier/gui_dismount");
    public static final class_2960 MACHINE_ASSIGN_START = BrireRio.id("soldier/machine_assign_start");
    public static final class_2960 MACHINE_ASSIGN_SELECT = BrireRio.id("soldier/machine_assign_select");
    public static final class_2960 MACHINE_ASSIGN_CLEAR = BrireRio.id("soldier/machine_assign_clear");
    public static final class_2960 MACHINE_ASSIGN_STOP = BrireRio.id("soldier/machine_assign_stop");
    public static final class_2960 MACHINE_ASSIGN_RESULT = BrireRio.id("soldier/machine_assign_result");
    public static final class_2960 GUI_SUPPLY = BrireRio.id("soldier/gui_supply");
    public static final class_2960 PATROL_MENU_REQUEST = BrireRio.id("soldier/patrol_menu_request");
    public static final class_2960 OPEN_PATROL_MENU = BrireRio.id("soldier/open_patrol_menu");
    public static final class_2960 PATROL_EDIT_START = BrireRio.id("soldier/patrol_edit_start");
    public static final class_2960 PATROL_EDIT_STOP = BrireRio.id("soldier/patrol_edit_stop");
    public static final class_2960 PATROL_ADD_POINT = BrireRio.id("soldier/patrol_add_point");
    public static final class_2960 PATROL_REMOVE_LAST = BrireRio.id("soldier/patrol_remove_last");
    public static final class_2960 PATROL_CLEAR_ROUTE = BrireRio.id("soldier/patrol_clear_route");
    public static final class_2960 PATROL_ROUTE_SNAPSHOT = BrireRio.id("soldier/patrol_route_snapshot");
    public static final class_2960 OBSERVATION_EDIT_START = BrireRio.id("soldier/observation_edit_start");
    public static final class_2960 OBSERVATION_EDIT_STOP = BrireRio.id("soldier/observation_edit_stop");
    public static final class_2960 OBSERVATION_EDIT_ACTION =
        BrireRio.id("soldier/observation_edit_action");
    public static final class_2960 QUARTERMASTER_COMPOSTER_EDIT_START =
        BrireRio.id("soldier/quartermaster_composter_start");
    public static final class_2960 QUARTERMASTER_FIELD_EDIT_START =
        BrireRio.id("soldier/quartermaster_field_start");
    public static final class_2960 QUARTERMASTER_FARM_EDIT_STOP =
        BrireRio.id("soldier/quartermaster_farm_stop");
    public static final class_2960 QUARTERMASTER_FARM_EDIT_ACTION =
        BrireRio.id("soldier/quartermaster_farm_action");
    public static final class_2960 QUARTERMASTER_FARM_EDIT_COMPLETE =
        BrireRio.id("soldier/quartermaster_farm_complete");
    public static final class_2960 QUARTERMASTER_FIELDS_CLEAR =
        BrireRio.id("soldier/quartermaster_fields_clear");
    public static final class_2960 QUARTERMASTER_FIELD_REMOVE =
        BrireRio.id("soldier/quartermaster_field_remove");
    public static final class_2960 QUARTERMASTER_COMPOSTER_CLEAR =
        BrireRio.id("soldier/quartermaster_composter_clear");

    /**
     * Edit sessions keyed by the editing player's UUID. The value is the soldier UUID being
     * edited, so a player has at most one session of each kind, and a new start packet overwrites
     * the old one. They are ConcurrentHashMaps, yet every read and write shown here happens inside
     * the block-use hook or a server.execute task.
     */
    private static final Map<UUID, UUID> PATROL_EDIT_SESSIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> OBSERVATION_EDIT_SESSIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, FarmEditSession> QUARTERMASTER_FARM_EDIT = new ConcurrentHashMap<>();
    /**
     * Open transfer offers keyed by their random requestId. Entries leave only when answered in
     * TRANSFER_RESPONSE or when displaced by a newer offer for the same soldier or the same target
     * player.
     */
    private static final Map<UUID, PendingSoldierTransfer> PENDING_TRANSFERS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> PREFERRED_SUPPLY_EDIT = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> MACHINE_ASSIGN_EDIT = new ConcurrentHashMap<>();
    /**
     * Age limit checked in TRANSFER_RESPONSE against createdAtMs: a reply 60 000 ms after creation
     * is still honoured, one at 60 001 ms is reported as expired.
     */
    private static final long TRANSFER_REQUEST_LIFETIME_MS = 60_000L;

    /**
     * Snapshot of one offer: who sent it, who must answer, which soldier it concerns, whether the
     * captain's troop goes with it, and the wall-clock time it was made.
     */
    private record PendingSoldierTransfer(
        UUID requestId,
        UUID soldierId,
        UUID sourcePlayerId,
        UUID targetPlayerId,
        boolean withTroop,
        long createdAtMs
    ) {}

    /**
     * composter true means the next valid click sets the single composter. False means clicks add
     * fields until the soldier holds 3.
     */
    private record FarmEditSession(UUID soldierId, boolean composter) {}

    private SoldierNetworking() {
    }

    /**
     * Registers the block-use hook and every receiver; it has no guard against being run more than
     * once.
     */
    public static void registerServer() {
        // Block clicks finish pending machine assignments (legacy cannon blocks) and preferred supply chest selection.
        UseBlockCallback.EVENT.register((playerEntity, world, hand, hit) -> {
            // Only a server-side world with a server player is handled; every other call returns
            // field_5811, as does any click this hook does not act on.
            if (world instanceof class_3218 serverWorld && playerEntity instanceof class_3222 player) {
                class_2338 pos = hit.method_17777();
                // A pending machine assignment is checked before the preferred supply selection. A
                // click on a legacy cannon block ends here; any other block falls through to the
                // supply check below.
                UUID machineSoldierId = MACHINE_ASSIGN_EDIT.get(player.method_5667());
                if (machineSoldierId != null) {
                    class_2586 blockEntity = serverWorld.method_8321(pos);
                    if (blockEntity instanceof StationaryCannonBlockEntity legacy) {
                        MedievalSoldierEntity soldier = findLoadedSoldier(player.method_5682(), machineSoldierId);
                        // A missing or no-longer-controllable soldier fails the click but leaves
                        // the session in MACHINE_ASSIGN_EDIT, so the player can stop it with
                        // MACHINE_ASSIGN_STOP.
                        if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)) {
                            sendMachineAssignmentResult(player, false);
                            return class_1269.field_5812;
                        }
                        // The block is turned into a cannon entity before any role check, so a
                        // click that later fails validation still leaves the migrated entity in
                        // place.
                        StationaryCannonEntity migrated = migrateLegacyFortressCannon(serverWorld, pos, legacy);
                        if (migrated == null) {
                            player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.machine_assignment.invalid"), true);
                            sendMachineAssignmentResult(player, false);
                            return class_1269.field_5812;
                        }
                        MachineCrewRole role = preferredCrewRole(soldier, migrated);
                        // Validation runs before clear so that a rejected assignment keeps the
                        // soldier's current machine; a null role is reported as UNSUPPORTED_ROLE
                        // without calling validate.
                        NpcMachineAssignmentAudit.Result audit = role == null
                            ? NpcMachineAssignmentAudit.Result.UNSUPPORTED_ROLE
                            : NpcMachineAssignmentService.validate(soldier, migrated, role);
                        if (audit != NpcMachineAssignmentAudit.Result.OK) {
                            sendMachineAssignmentFailure(player, audit, true);
                            sendMachineAssignmentResult(player, false);
                            return class_1269.field_5812;
                        }
                        NpcMachineAssignmentService.clear(soldier);
                        boolean assigned = NpcMachineAssignmentService.assign(soldier, migrated, role);
                        if (assigned) {
                            // The session survives a failed assign, letting the player click
                            // another machine without sending MACHINE_ASSIGN_START again.
                            MACHINE_ASSIGN_EDIT.remove(player.method_5667());
                        }
                        player.method_7353(class_2561.method_43471(assigned
                            ? "message.medieval-machinery.machine_assignment.assigned"
                            : "message.medieval-machinery.machine_assignment.invalid"), true);
                        sendMachineAssignmentResult(player, assigned);
                        return class_1269.field_5812;
                    }
                }
                // Preferred supply selection only reacts to blocks whose block entity is a
                // class_2595; clicks on anything else pass through and keep the session open.
                UUID soldierId = PREFERRED_SUPPLY_EDIT.get(player.method_5667());
                if (soldierId == null) {
                    return class_1269.field_5811;
                }
                if (!(serverWorld.method_8321(pos) instanceof class_2595)) {
                    return class_1269.field_5811;
                }
                MedievalSoldierEntity soldier = findLoadedSoldier(player.method_5682(), soldierId);
                // The session is removed before the control check, so a valid-looking click ends
                // it even when the soldier is gone or no longer controllable.
                PREFERRED_SUPPLY_EDIT.remove(player.method_5667());
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)) {
                    return class_1269.field_5812;
                }
                // setPreferredSupplyChest decides whether the chest is acceptable; a false result
                // is reported with the not_castle_supply key.
                boolean ok = NpcMachineSupplyPolicy.setPreferredSupplyChest(soldier, pos);
                player.method_7353(class_2561.method_43471(ok
                    ? "message.medieval-machinery.machine_supply.preferred_set"
                    : "message.medieval-machinery.machine_supply.not_castle_supply"), true);
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        FabricPayloads.registerGlobalReceiver(GUI_MOUNT, (server, player, handler, buf, sender) -> {
            // Packet fields are read before server.execute so the queued task captures plain
            // values instead of the buffer; world access then happens in the server's task queue.
            int entityId = buf.method_10816();
            server.execute(() -> {
                // Mounting allows a larger reach than other commands: 32.0 * 32.0 = 1024 against
                // 8.0 * 8.0 = 64 for most receivers.
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 32.0 * 32.0);
                if (soldier == null) {
                    return;
                }
                boolean ok = soldier.commandMountNearby();
                player.method_7353(class_2561.method_43471(ok
                    ? "message.medieval-machinery.command.mount.started"
                    : "message.medieval-machinery.command.mount.none"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(GUI_DISMOUNT, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 32.0 * 32.0);
                if (soldier == null) {
                    return;
                }
                boolean ok = soldier.commandDismount();
                player.method_7353(class_2561.method_43471(ok
                    ? "message.medieval-machinery.command.dismount.done"
                    : "message.medieval-machinery.command.dismount.none"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(MACHINE_ASSIGN_START, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null) {
                    return;
                }
                // Starts a session that is completed either by MACHINE_ASSIGN_SELECT on a machine
                // entity or by clicking a legacy cannon block in the block-use hook.
                MACHINE_ASSIGN_EDIT.put(player.method_5667(), soldier.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.machine_assignment.select"), false);
            });
        });

        FabricPayloads.registerGlobalReceiver(MACHINE_ASSIGN_SELECT, (server, player, handler, buf, sender) -> {
            // The first varint is read and discarded so the buffer position reaches the machine
            // id. The soldier comes from the player's session, not from the packet.
            buf.method_10816();
            int machineEntityId = buf.method_10816();
            server.execute(() -> {
                UUID editingSoldier = MACHINE_ASSIGN_EDIT.get(player.method_5667());
                // editingSoldier may be null here; findLoadedSoldier returns null for a null id,
                // so the combined check below covers both.
                MedievalSoldierEntity soldier = findLoadedSoldier(player.method_5682(), editingSoldier);
                class_1297 rawMachine = player.method_51469().method_8469(machineEntityId);
                // The machine must be an entity implementing BrireRioOperable in the player's
                // world, with method_5858 to it at most 64.0, the same bound ownedSoldier gets as
                // 8.0 * 8.0.
                if (editingSoldier == null || soldier == null
                    || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || !(rawMachine instanceof BrireRioOperable machine)
                    || player.method_5858(rawMachine) > 64.0) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.machine_assignment.invalid"), true);
                    return;
                }
                MachineCrewRole role = preferredCrewRole(soldier, machine);
                NpcMachineAssignmentAudit.Result audit = role == null
                    ? NpcMachineAssignmentAudit.Result.UNSUPPORTED_ROLE
                    : NpcMachineAssignmentService.validate(soldier, machine, role);
                // A failed audit leaves both the old assignment and the session in place. Unlike
                // the legacy-block path, no MACHINE_ASSIGN_RESULT packet is sent on this branch.
                if (audit != NpcMachineAssignmentAudit.Result.OK) {
                    sendMachineAssignmentFailure(player, audit, true);
                    return;
                }
                NpcMachineAssignmentService.clear(soldier);
                boolean assigned = NpcMachineAssignmentService.assign(soldier, machine, role);
                if (assigned) {
                    MACHINE_ASSIGN_EDIT.remove(player.method_5667());
                }
                player.method_7353(class_2561.method_43471(assigned
                    ? "message.medieval-machinery.machine_assignment.assigned"
                    : "message.medieval-machinery.machine_assignment.invalid"), true);
                sendMachineAssignmentResult(player, assigned);
            });
        });

        FabricPayloads.registerGlobalReceiver(MACHINE_ASSIGN_STOP, (server, player, handler, buf, sender) ->
            server.execute(() -> {
                // The cancel message is sent only if a session actually existed, so repeated stop
                // packets stay silent.
                if (MACHINE_ASSIGN_EDIT.remove(player.method_5667()) != null) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.machine_assignment.cancelled"), true);
                }
            }));

        FabricPayloads.registerGlobalReceiver(MACHINE_ASSIGN_CLEAR, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null) {
                    return;
                }
                // Clearing also ends any open selection session, so a later block click cannot
                // reassign the soldier that was just cleared.
                NpcMachineAssignmentService.clear(soldier);
                MACHINE_ASSIGN_EDIT.remove(player.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.machine_assignment.cleared"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(PREFERRED_SUPPLY_EDIT_START, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                // A preferred supply chest can only be chosen for a soldier that already has a
                // machine assignment; otherwise the request is ignored without a message.
                if (soldier == null || !soldier.brireRio$hasMachineAssignment()) {
                    return;
                }
                PREFERRED_SUPPLY_EDIT.put(player.method_5667(), soldier.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.machine_supply.select_preferred"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(PREFERRED_SUPPLY_CLEAR, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null) {
                    return;
                }
                NpcMachineSupplyPolicy.clearPreferredSupplyChest(soldier);
                // Dropping the session here keeps a pending chest selection from re-setting the
                // preference just cleared.
                PREFERRED_SUPPLY_EDIT.remove(player.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.machine_supply.preferred_cleared"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(GUI_SUPPLY, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null) {
                    return;
                }
                // The inventory GUI movement lock is released before the supply request, whether
                // or not requestSupply then finds a chest.
                soldier.releaseInventoryGuiMovementLock();
                if (!NpcSupplyCommandService.requestSupply(soldier)) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.supply.no_chest"), false);
                } else {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.supply.started"), true);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(RENAME, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            // The name is read with a maximum length of 32.
            String name = buf.method_10800(32);
            server.execute(() -> {
                class_1297 entity = player.method_51469().method_8469(entityId);
                // Only liveness and the 64.0 method_5858 bound are checked here; the player is
                // passed to renameByOwner along with the name.
                if (entity instanceof MedievalSoldierEntity soldier && soldier.method_5805()
                    && player.method_5858(soldier) <= 64.0) {
                    soldier.renameByOwner(player, name);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(OPEN_INVENTORY, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                class_1297 entity = player.method_51469().method_8469(entityId);
                // Repeats the ownedSoldier conditions inline with the 64.0 bound, then opens the
                // soldier's personal inventory for this player.
                if (entity instanceof MedievalSoldierEntity soldier && soldier.method_5805()
                    && SoldierControlPolicy.canPersonallyControl(player, soldier)
                    && player.method_5858(soldier) <= 64.0) {
                    soldier.openPersonalInventory(player);
                }
            });
        });

        FabricPayloads.registerGlobalReceiver(TRANSFER_REQUEST, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            // Packet layout: soldier entity id as varint, target player UUID, then the with-troop
            // flag.
            UUID targetPlayerId = buf.method_10790();
            boolean withTroop = buf.readBoolean();
            server.execute(() -> {
                class_1297 entity = player.method_51469().method_8469(entityId);
                if (!(entity instanceof MedievalSoldierEntity soldier) || !soldier.method_5805()
                    || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || player.method_5858(soldier) > 64.0) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.soldier_transfer.invalid"), false);
                    return;
                }
                class_3222 target = server.method_3760().method_14602(targetPlayerId);
                // Offering to oneself is treated the same as an offline target.
                if (target == null || target.method_5667().equals(player.method_5667())) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.soldier_transfer.player_missing"), false);
                    return;
                }
                CaptainGroupTransferService.Preview troopPreview = null;
                // With the troop flag, the captain's group must produce a preview now; its name
                // and member count go into the confirmation packet, and a null preview aborts
                // before anything is stored.
                if (withTroop) {
                    troopPreview = CaptainGroupTransferService.preview(player.method_51469(), soldier, player);
                    if (troopPreview == null) {
                        player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.soldier_transfer.troop_invalid"), false);
                        return;
                    }
                }
                // One open offer per soldier and per target player: an older offer for either is
                // dropped, and a reply to it will later find nothing.
                PENDING_TRANSFERS.values().removeIf(existing ->
                    existing.soldierId().equals(soldier.method_5667())
                        || existing.targetPlayerId().equals(target.method_5667()));
                UUID requestId = UUID.randomUUID();
                PendingSoldierTransfer pending = new PendingSoldierTransfer(
                    requestId,
                    soldier.method_5667(),
                    player.method_5667(),
                    target.method_5667(),
                    withTroop,
                    System.currentTimeMillis()
                );
                PENDING_TRANSFERS.put(requestId, pending);
                // Confirmation layout read by the target's client: requestId, sender name (max
                // 32), soldier display name (max 64), troop flag, and only when the flag is set,
                // group name (max 64) and member count as varint.
                class_2540 out = PacketByteBufs.create();
                out.method_10797(requestId);
                out.method_10788(player.method_7334().getName(), 32);
                out.method_10788(soldier.method_5476().getString(), 64);
                out.method_52964(withTroop);
                if (withTroop && troopPreview != null) {
                    out.method_10788(troopPreview.groupName(), 64);
                    out.method_10804(troopPreview.memberCount());
                }
                FabricPayloads.send(target, OPEN_TRANSFER_CONFIRM, out);
                player.method_7353(class_2561.method_43469(
                    withTroop
                        ? "message.medieval-machinery.soldier_transfer.troop_sent"
                        : "message.medieval-machinery.soldier_transfer.sent",
                    soldier.method_5476(),
                    target.method_7334().getName()
                ), false);
            });
        });

        FabricPayloads.registerGlobalReceiver(TRANSFER_RESPONSE, (server, player, handler, buf, sender) -> {
            UUID requestId = buf.method_10790();
            boolean accepted = buf.readBoolean();
            server.execute(() -> {
                // The entry is removed before any check, so each requestId can be answered at most
                // once; a repeated or late reply finds nothing.
                PendingSoldierTransfer pending = PENDING_TRANSFERS.remove(requestId);
                if (pending == null || !pending.targetPlayerId().equals(player.method_5667())) {
                    return;
                }
                // If the sender has logged off, the offer is dropped silently, since every outcome
                // message is addressed to the sender.
                class_3222 source = server.method_3760().method_14602(pending.sourcePlayerId());
                if (source == null) {
                    return;
                }
                // Expiry is checked only after the sender is found. An expired offer is consumed
                // and only the sender is told.
                if (System.currentTimeMillis() - pending.createdAtMs() > TRANSFER_REQUEST_LIFETIME_MS) {
                    source.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.soldier_transfer.expired"), false);
                    return;
                }
                if (!accepted) {
                    source.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.soldier_transfer.declined",
                        player.method_7334().getName()
                    ), false);
                    return;
                }
                // The soldier is looked up again at acceptance time across all worlds, and the
                // sender must still control it, because ownership or liveness may have changed
                // while the offer was open.
                MedievalSoldierEntity soldier = findLoadedSoldier(server, pending.soldierId());
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(source, soldier)) {
                    source.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.soldier_transfer.invalid"), false);
                    return;
                }
                class_3218 soldierWorld = (class_3218) soldier.method_37908();
                // The troop flag stored in the offer, not the reply, picks which service performs
                // the transfer; both receive the soldier's own world.
                boolean transferred = pending.withTroop()
                    ? CaptainGroupTransferService.transfer(soldierWorld, soldier, source, player)
                    : SoldierTransferService.transfer(soldierWorld, soldier, source, player);
                if (!transferred) {
                    source.method_7353(class_2561.method_43471(
                        pending.withTroop()
                            ? "message.medieval-machinery.soldier_transfer.troop_invalid"
                            : "message.medieval-machinery.soldier_transfer.invalid"), false);
                    return;
                }
                source.method_7353(class_2561.method_43469(
                    pending.withTroop()
                        ? "message.medieval-machinery.soldier_transfer.troop_completed_sender"
                        : "message.medieval-machinery.soldier_transfer.completed_sender",
                    soldier.method_5476(),
                    player.method_7334().getName()
                ), false);
                // Both players get a completion message naming the soldier and the other player;
                // the keys differ for troop and single transfers.
                player.method_7353(class_2561.method_43469(
                    pending.withTroop()
                        ? "message.medieval-machinery.soldier_transfer.troop_completed_target"
                        : "message.medieval-machinery.soldier_transfer.completed_target",
                    soldier.method_5476(),
                    source.method_7334().getName()
                ), false);
            });
        });

        FabricPayloads.registerGlobalReceiver(CASTLE_TRANSFER_REQUEST, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            // Packet layout: soldier entity id as varint, then the target castle's UUID.
            UUID targetCastleId = buf.method_10790();
            server.execute(() -> {
                class_1297 entity = player.method_51469().method_8469(entityId);
                if (!(entity instanceof MedievalSoldierEntity soldier) || !soldier.method_5805()
                    || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || player.method_5858(soldier) > 64.0) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.castle_transfer.invalid"), false);
                    return;
                }
                GarrisonManager garrisons = GarrisonManager.get(player.method_51469());
                GarrisonData target = garrisons.get(targetCastleId);
                UUID sourceCastleId = soldier.getNpcIdentity().getCastleId();
                GarrisonData source = sourceCastleId == null ? null : garrisons.get(sourceCastleId);
                UUID soldierKingdom = soldier.getNpcIdentity().getKingdomId();
                // A soldier with a kingdom may only move to a castle of that kingdom. A soldier
                // with no kingdom may only move to a kingdom-less castle owned by this player. For
                // example, a soldier with kingdom K can move to any castle whose getKingdomId is
                // K, regardless of owner.
                boolean validKingdom = target != null && (soldierKingdom != null
                    ? soldierKingdom.equals(target.getKingdomId())
                    : target.getKingdomId() == null && target.getOwnerId().equals(player.method_5667()));
                // Sending a soldier to the castle it already belongs to is rejected; a soldier
                // with no castle passes this part.
                if (!validKingdom
                    || (sourceCastleId != null && sourceCastleId.equals(targetCastleId))) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.castle_transfer.invalid"), false);
                    return;
                }
                // The soldier itself may still refuse to start the move; every refusal uses the
                // same invalid message.
                if (!soldier.brireRio$startCastleTransfer(targetCastleId)) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.castle_transfer.invalid"), false);
                    return;
                }
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.castle_transfer.started"), false);
            });
        });

        FabricPayloads.registerGlobalReceiver(PATROL_MENU_REQUEST, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                // CANNONEER soldiers get no patrol menu and cannot start patrol editing; the
                // request is dropped without a message.
                if (soldier == null || soldier.getNpcRole() == NpcRole.CANNONEER) {
                    return;
                }
                sendPatrolMenu(player, soldier);
            });
        });

        FabricPayloads.registerGlobalReceiver(PATROL_EDIT_START, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null || soldier.getNpcRole() == NpcRole.CANNONEER) {
                    return;
                }
                // Opening an edit session immediately sends the current route so the client can
                // draw it before any point is added.
                PATROL_EDIT_SESSIONS.put(player.method_5667(), soldier.method_5667());
                sendPatrolSnapshot(player, soldier, true);
            });
        });

        FabricPayloads.registerGlobalReceiver(PATROL_EDIT_STOP, (server, player, handler, buf, sender) ->
            server.execute(() -> PATROL_EDIT_SESSIONS.remove(player.method_5667())));

        FabricPayloads.registerGlobalReceiver(PATROL_ADD_POINT, (server, player, handler, buf, sender) -> {
            // The clicked position arrives from the client and is checked by validateWaypoint
            // before use.
            class_2338 point = buf.method_10811().method_10062();
            server.execute(() -> {
                MedievalSoldierEntity soldier = editingSoldier(player);
                if (soldier == null) {
                    return;
                }
                // A rejected point still triggers a snapshot so the client's route display matches
                // the server after a failed add.
                String validation = validateWaypoint(player, soldier, point);
                if (validation != null) {
                    player.method_7353(class_2561.method_43471(validation), true);
                    sendPatrolSnapshot(player, soldier, true);
                    return;
                }
                // The added message shows the new count against 32, the same limit
                // validateWaypoint enforces.
                if (soldier.addPatrolWaypoint(point)) {
                    player.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.patrol.point_added",
                        soldier.getPatrolWaypointCount(),
                        32
                    ), true);
                }
                sendPatrolSnapshot(player, soldier, true);
            });
        });

        FabricPayloads.registerGlobalReceiver(PATROL_REMOVE_LAST, (server, player, handler, buf, sender) ->
            server.execute(() -> {
                MedievalSoldierEntity soldier = editingSoldier(player);
                if (soldier == null) {
                    return;
                }
                // Acts on whichever soldier the session names; editingSoldier ends the session if
                // that soldier is gone or out of control.
                soldier.removeLastPatrolWaypoint();
                sendPatrolSnapshot(player, soldier, true);
            }));

        FabricPayloads.registerGlobalReceiver(PATROL_CLEAR_ROUTE, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                if (soldier == null) {
                    return;
                }
                // Deleting the route also moves a soldier on PATROL orders to IDLE, so it does not
                // keep a patrol order with no waypoints.
                soldier.clearPatrolRoute();
                if (soldier.getOrderType() == NpcOrderType.PATROL) {
                    soldier.setOrderType(NpcOrderType.IDLE);
                }
                // A snapshot is only sent when the player is editing this very soldier, keeping an
                // editor open on another soldier unchanged.
                UUID editing = PATROL_EDIT_SESSIONS.get(player.method_5667());
                if (soldier.method_5667().equals(editing)) {
                    sendPatrolSnapshot(player, soldier, true);
                }
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.patrol.route_deleted"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(OBSERVATION_EDIT_START, (server, player, handler, buf, sender) -> {
            int entityId = buf.method_10816();
            server.execute(() -> {
                MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                // Only SCOUT soldiers accept an observation point.
                if (soldier == null || soldier.getNpcRole() != NpcRole.SCOUT) {
                    return;
                }
                OBSERVATION_EDIT_SESSIONS.put(player.method_5667(), soldier.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.scout.observation_select"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(OBSERVATION_EDIT_STOP, (server, player, handler, buf, sender) ->
            server.execute(() -> OBSERVATION_EDIT_SESSIONS.remove(player.method_5667())));

        FabricPayloads.registerGlobalReceiver(OBSERVATION_EDIT_ACTION, (server, player, handler, buf, sender) -> {
            class_2338 clicked = buf.method_10811().method_10062();
            server.execute(() -> {
                UUID soldierId = OBSERVATION_EDIT_SESSIONS.get(player.method_5667());
                // Ownership and role are checked again on every click. If either fails, the
                // session is dropped so later clicks do nothing.
                MedievalSoldierEntity soldier = findLoadedSoldier(server, soldierId);
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || soldier.getNpcRole() != NpcRole.SCOUT) {
                    OBSERVATION_EDIT_SESSIONS.remove(player.method_5667());
                    return;
                }
                // The distance from the player to the clicked block's centre is compared with 64.0
                // * 64.0 = 4096, a larger bound than the 64.0 used for soldier reach.
                if (player.method_5649(
                        clicked.method_10263() + 0.5,
                        clicked.method_10264() + 0.5,
                        clicked.method_10260() + 0.5) > 64.0 * 64.0) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.scout.observation_too_far"), true);
                    return;
                }
                // The session ends only once setObservationPoint accepts the block, so the player
                // can keep clicking after a too-far or invalid pick.
                if (!soldier.setObservationPoint(clicked)) {
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.scout.observation_invalid"), true);
                    return;
                }
                OBSERVATION_EDIT_SESSIONS.remove(player.method_5667());
                player.method_7353(class_2561.method_43471(
                    "message.medieval-machinery.scout.observation_set"), true);
            });
        });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_COMPOSTER_EDIT_START,
            (server, player, handler, buf, sender) -> {
                int entityId = buf.method_10816();
                server.execute(() -> {
                    MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                    if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        return;
                    }
                    QUARTERMASTER_FARM_EDIT.put(player.method_5667(),
                        new FarmEditSession(soldier.method_5667(), true));
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.quartermaster.composter_select"), true);
                });
            });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_FIELD_EDIT_START,
            (server, player, handler, buf, sender) -> {
                int entityId = buf.method_10816();
                server.execute(() -> {
                    MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                    if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        return;
                    }
                    // A field session cannot start once the soldier holds 3 fields. The add path
                    // below rechecks through addQuartermasterField.
                    if (soldier.getQuartermasterFieldCount() >= 3) {
                        player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.quartermaster.fields_full"), true);
                        return;
                    }
                    QUARTERMASTER_FARM_EDIT.put(player.method_5667(),
                        new FarmEditSession(soldier.method_5667(), false));
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.quartermaster.field_select"), true);
                });
            });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_FARM_EDIT_STOP,
            (server, player, handler, buf, sender) -> server.execute(() ->
                QUARTERMASTER_FARM_EDIT.remove(player.method_5667())));

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_FARM_EDIT_ACTION,
            (server, player, handler, buf, sender) -> {
                class_2338 clicked = buf.method_10811().method_10062();
                server.execute(() -> {
                    // A null session and a soldier that is no longer loaded both produce a null
                    // soldier, which ends the session below.
                    FarmEditSession session = QUARTERMASTER_FARM_EDIT.get(player.method_5667());
                    MedievalSoldierEntity soldier = session == null
                        ? null
                        : findLoadedSoldier(server, session.soldierId());
                    if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                        || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        QUARTERMASTER_FARM_EDIT.remove(player.method_5667());
                        return;
                    }
                    // The same 4096 bound to the block centre as the scout observation click.
                    if (player.method_5649(clicked.method_10263() + 0.5, clicked.method_10264() + 0.5,
                        clicked.method_10260() + 0.5) > 64.0 * 64.0) {
                        player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.quartermaster.too_far"), true);
                        return;
                    }
                    // Composter mode accepts only a block matching class_2246.field_17563 and
                    // replaces any previous composter.
                    if (session.composter()) {
                        if (!player.method_37908().method_8320(clicked).method_27852(class_2246.field_17563)) {
                            player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.quartermaster.composter_invalid"), true);
                            return;
                        }
                        soldier.setQuartermasterComposter(clicked);
                        player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.quartermaster.composter_set"), true);
                    } else {
                        class_2680 state = player.method_37908().method_8320(clicked);
                        // Field mode accepts three block kinds. Any other block is rejected and
                        // the session stays open for another click.
                        if (!state.method_27852(class_2246.field_10566) && !state.method_27852(class_2246.field_10219)
                            && !state.method_27852(class_2246.field_10362)) {
                            player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.quartermaster.field_invalid"), true);
                            return;
                        }
                        // If addQuartermasterField refuses, it is reported as full, the same
                        // message the start packet uses at 3 fields.
                        if (!soldier.addQuartermasterField(clicked)) {
                            player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.quartermaster.fields_full"), true);
                            return;
                        }
                        player.method_7353(class_2561.method_43469(
                            "message.medieval-machinery.quartermaster.field_set",
                            soldier.getQuartermasterFieldCount(), 3), true);
                    }
                    // A composter session ends after its one success. A field session ends when
                    // the count reaches 3, e.g. the third accepted field. Either way the client is
                    // told with an empty QUARTERMASTER_FARM_EDIT_COMPLETE packet.
                    if (session.composter() || soldier.getQuartermasterFieldCount() >= 3) {
                        QUARTERMASTER_FARM_EDIT.remove(player.method_5667());
                        FabricPayloads.send(player, QUARTERMASTER_FARM_EDIT_COMPLETE, PacketByteBufs.create());
                    }
                });
            });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_FIELDS_CLEAR,
            (server, player, handler, buf, sender) -> {
                int entityId = buf.method_10816();
                server.execute(() -> {
                    MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                    if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        return;
                    }
                    soldier.clearQuartermasterFields();
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.quartermaster.fields_cleared"), true);
                });
            });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_FIELD_REMOVE,
            (server, player, handler, buf, sender) -> {
                int entityId = buf.method_10816();
                // The index is zero-based in the packet and shown one-based in the message, so
                // index 0 is reported as field 1; out-of-range handling is left to
                // removeQuartermasterField.
                int index = buf.method_10816();
                server.execute(() -> {
                    MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                    if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        return;
                    }
                    if (soldier.removeQuartermasterField(index)) {
                        player.method_7353(class_2561.method_43469(
                            "message.medieval-machinery.quartermaster.field_removed", index + 1), true);
                    }
                });
            });

        FabricPayloads.registerGlobalReceiver(QUARTERMASTER_COMPOSTER_CLEAR,
            (server, player, handler, buf, sender) -> {
                int entityId = buf.method_10816();
                server.execute(() -> {
                    MedievalSoldierEntity soldier = ownedSoldier(player, entityId, 8.0 * 8.0);
                    if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                        return;
                    }
                    soldier.clearQuartermasterComposter();
                    player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.quartermaster.composter_cleared"), true);
                });
            });
    }

    /**
     * Looks the UUID up in every server world in turn and returns the first live
     * MedievalSoldierEntity. A null id, no match or a dead match gives null. Handlers that keep a
     * soldier UUID across packets use it, while editingSoldier searches only the player's current
     * world.
     */
    private static MedievalSoldierEntity findLoadedSoldier(MinecraftServer server, UUID soldierId) {
        if (soldierId == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(soldierId);
            if (entity instanceof MedievalSoldierEntity soldier && soldier.method_5805()) {
                return soldier;
            }
        }
        return null;
    }

    private static void sendPatrolMenu(class_3222 player, MedievalSoldierEntity soldier) {
        // Rechecks liveness, control and the 8.0 * 8.0 reach even though the PATROL_MENU_REQUEST
        // caller already passed ownedSoldier with the same bound.
        if (!soldier.method_5805() || !SoldierControlPolicy.canPersonallyControl(player, soldier)
            || player.method_5858(soldier) > 8.0 * 8.0) {
            return;
        }
        // Menu layout: soldier entity id, order type as its enum ordinal, waypoint count, all as
        // varints; the ordinal ties the client to NpcOrderType's declaration order.
        class_2540 out = PacketByteBufs.create();
        out.method_10804(soldier.method_5628());
        out.method_10804(soldier.getOrderType().ordinal());
        out.method_10804(soldier.getPatrolWaypointCount());
        FabricPayloads.send(player, OPEN_PATROL_MENU, out);
    }

    private static void sendMachineAssignmentFailure(
        class_3222 player,
        NpcMachineAssignmentAudit.Result result,
        boolean overlay
    ) {
        // UNSUPPORTED_ROLE and WRONG_NPC_CLASS have their own keys; every other non-OK audit
        // result shares the invalid key. overlay is passed straight through to method_7353.
        String key = switch (result) {
            case UNSUPPORTED_ROLE -> "message.medieval-machinery.machine_assignment.unsupported_role";
            case WRONG_NPC_CLASS -> "message.medieval-machinery.machine_assignment.wrong_class";
            default -> "message.medieval-machinery.machine_assignment.invalid";
        };
        player.method_7353(class_2561.method_43471(key), overlay);
    }

    /**
     * One-boolean reply on MACHINE_ASSIGN_RESULT telling the client whether its pending assignment
     * succeeded.
     */
    private static void sendMachineAssignmentResult(class_3222 player, boolean assigned) {
        class_2540 out = PacketByteBufs.create();
        out.method_52964(assigned);
        FabricPayloads.send(player, MACHINE_ASSIGN_RESULT, out);
    }

    /**
     * Picks the first role in the soldier's preference list that the machine supports and
     * NpcMachineRolePolicy allows. An ENGINEER on a machine offering only OPERATOR skips
     * MAINTENANCE and gets OPERATOR if the policy permits. Roles other than CANNONEER, ENGINEER
     * and QUARTERMASTER have an empty list and always get null, which callers report as
     * UNSUPPORTED_ROLE.
     */
    private static MachineCrewRole preferredCrewRole(
        MedievalSoldierEntity soldier,
        BrireRioOperable machine
    ) {
        if (soldier == null || machine == null) {
            return null;
        }
        MachineCrewRole[] preference = switch (soldier.getNpcRole()) {
            case CANNONEER -> new MachineCrewRole[] {
                MachineCrewRole.OPERATOR,
                MachineCrewRole.LOADER
            };
            case ENGINEER -> new MachineCrewRole[] {
                MachineCrewRole.MAINTENANCE,
                MachineCrewRole.OPERATOR
            };
            case QUARTERMASTER -> new MachineCrewRole[] {
                MachineCrewRole.LOADER
            };
            default -> new MachineCrewRole[0];
        };
        for (MachineCrewRole role : preference) {
            if (machine.brireRio$supportsCrewRole(role)
                && NpcMachineRolePolicy.canPerform(soldier.getNpcRole(), role)) {
                return role;
            }
        }
        return null;
    }

    // Replaces a legacy cannon block with a cannon entity; the block and its data are restored if spawning fails.
    private static StationaryCannonEntity migrateLegacyFortressCannon(
        class_3218 world,
        class_2338 pos,
        StationaryCannonBlockEntity legacy
    ) {
        // Everything needed for a rollback is captured before the block is touched: its state, its
        // saved NBT, and copies of the stacks in slots 0 and 1.
        class_2680 legacyState = world.method_8320(pos);
        class_2487 restoreNbt = legacy.method_38244(world.method_30349());
        class_1799 powder = legacy.method_5438(0).method_7972();
        class_1799 ammunition = legacy.method_5438(1).method_7972();
        // Without a FACING property the base yaw is 0.0F. The entity's rotation adds the legacy
        // shape offset to it and passes the sum through method_15393, while setBaseYaw gets the
        // unadjusted value.
        float baseYaw = legacyState.method_28498(StationaryCannonBlock.FACING)
            ? legacyState.method_11654(StationaryCannonBlock.FACING).method_10144()
            : 0.0F;
        float actualYaw = class_3532.method_15393(baseYaw + legacy.getShapeYawOffset());
        float pitch = legacy.getPitch(1.0F);

        StationaryCannonEntity cannon = ModEntities.STATIONARY_CANNON.method_5883(world);
        // A null entity returns before the block is removed, so the legacy cannon is untouched.
        if (cannon == null) {
            return null;
        }

        // Slot 0 is stored as Powder and slot 1 as Ammunition, each only when non-empty, so an
        // empty cannon gives loadFromItem an empty compound.
        class_2487 itemState = new class_2487();
        if (!powder.method_7960()) {
            itemState.method_10566("Powder", powder.method_57358(world.method_30349()));
        }
        if (!ammunition.method_7960()) {
            itemState.method_10566("Ammunition", ammunition.method_57358(world.method_30349()));
        }
        cannon.loadFromItem(itemState);
        cannon.setBaseYaw(baseYaw);
        cannon.setBarrelPitch(pitch);
        class_243 spawn = class_243.method_24955(pos);
        cannon.method_5808(spawn.field_1352, spawn.field_1351, spawn.field_1350, actualYaw, 0.0F);

        // The block goes first so the entity can take its place at the same position. If
        // method_8649 then returns false, the branch below rebuilds the block.
        world.method_8650(pos, false);
        if (world.method_8649(cannon)) {
            return cannon;
        }

        // Setting the saved state recreates the block entity; its data is loaded back from
        // restoreNbt and method_5431 is called on it before returning null.
        world.method_8501(pos, legacyState);
        if (world.method_8321(pos) instanceof StationaryCannonBlockEntity restored) {
            restored.method_11014(restoreNbt, world.method_30349());
            restored.method_5431();
        }
        return null;
    }

    /**
     * Shared lookup for receivers that get an entity id: the entity must be a live
     * MedievalSoldierEntity in the player's world, the player must be allowed to control it, and
     * method_5858 must not exceed maxDistanceSq. Any failure gives null, which callers treat as an
     * ignored request.
     */
    private static MedievalSoldierEntity ownedSoldier(
        class_3222 player, int entityId, double maxDistanceSq
    ) {
        class_1297 entity = player.method_51469().method_8469(entityId);
        if (!(entity instanceof MedievalSoldierEntity soldier) || !soldier.method_5805()
            || !SoldierControlPolicy.canPersonallyControl(player, soldier)
            || player.method_5858(soldier) > maxDistanceSq) {
            return null;
        }
        return soldier;
    }

    /**
     * Resolves the patrol session's soldier in the player's current world only. The session is
     * removed whenever the soldier cannot be found, is dead or is no longer controllable.
     */
    private static MedievalSoldierEntity editingSoldier(class_3222 player) {
        UUID soldierId = PATROL_EDIT_SESSIONS.get(player.method_5667());
        if (soldierId == null) {
            return null;
        }
        class_3218 world = player.method_51469();
        class_1297 entity = world.method_14190(soldierId);
        if (!(entity instanceof MedievalSoldierEntity soldier) || !soldier.method_5805()
            || !SoldierControlPolicy.canPersonallyControl(player, soldier)) {
            PATROL_EDIT_SESSIONS.remove(player.method_5667());
            return null;
        }
        return soldier;
    }

    /**
     * Returns a message key describing the first rule the point breaks, or null when it may be
     * added. Checks run in order: build height, world border, reach from the player, distance from
     * the soldier, route length, then segment length.
     */
    private static String validateWaypoint(
        class_3222 player,
        MedievalSoldierEntity soldier,
        class_2338 point
    ) {
        class_3218 world = player.method_51469();
        // The lower build limit is inclusive and the upper one exclusive, so a point exactly at
        // method_31600 is refused.
        if (point.method_10264() < world.method_31607() || point.method_10264() >= world.method_31600()) {
            return "message.medieval-machinery.patrol.invalid_point";
        }
        if (!world.method_8621().method_11952(point)) {
            return "message.medieval-machinery.patrol.invalid_point";
        }
        class_243 pointCenter = class_243.method_24953(point);
        // The player bound is 64.0 on method_5707 to the block centre, while the soldier bound is
        // maxSoldier squared, 128 * 128 = 16384.
        if (player.method_5707(pointCenter) > 64.0) {
            return "message.medieval-machinery.patrol.point_too_far_from_player";
        }
        double maxSoldier = 128.0;
        if (soldier.method_5707(pointCenter) > maxSoldier * maxSoldier) {
            return "message.medieval-machinery.patrol.point_too_far";
        }
        PatrolRoute route = soldier.getPatrolRoute();
        // 32 points at most; the 33rd is refused here before it reaches addPatrolWaypoint.
        if (route.size() >= 32) {
            return "message.medieval-machinery.patrol.too_many_points";
        }
        // Only the newest waypoint limits the next one: the step from it is compared with
        // maxSegment squared, 64 * 64 = 4096, and the first point of an empty route has no such
        // limit.
        if (!route.isEmpty()) {
            PatrolWaypoint previous = route.get(route.size() - 1);
            double maxSegment = 64.0;
            if (previous != null && previous.position().method_10262(point)
                > maxSegment * maxSegment) {
                return "message.medieval-machinery.patrol.segment_too_long";
            }
        }
        return null;
    }

    private static void sendPatrolSnapshot(
        class_3222 player,
        MedievalSoldierEntity soldier,
        boolean editing
    ) {
        // Snapshot layout: editing flag, entity id, soldier UUID, next waypoint index, waypoint
        // count, then one position per waypoint. The count comes from route.size() and the loop
        // walks route.waypoints(), so both must agree for the client to read it correctly.
        class_2540 out = PacketByteBufs.create();
        out.method_52964(editing);
        out.method_10804(soldier.method_5628());
        out.method_10797(soldier.method_5667());
        out.method_10804(soldier.getPatrolState().nextWaypointIndex());
        PatrolRoute route = soldier.getPatrolRoute();
        out.method_10804(route.size());
        for (PatrolWaypoint waypoint : route.waypoints()) {
            out.method_10807(waypoint.position());
        }
        FabricPayloads.send(player, PATROL_ROUTE_SNAPSHOT, out);
    }
}
