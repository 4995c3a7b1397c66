/*
 * Carries the soldier command screen's traffic between client and server over one payload channel.
 * The client helpers near the end build small record packets. The server handlers look the soldier
 * up again, check control and distance on the main thread, and then apply the command. A few
 * packets travel back to drive client screens. Multi-step edits keep a session per player in
 * static concurrent maps keyed by that player's UUID: an ActionPacket starts or stops the session,
 * and a later MachineSelectPacket or BlockEditPacket is applied to the soldier the session names.
 * Soldier hand-overs between players are two-phase: a stored request under a random id, a confirm
 * dialog for the target, and a response matched back by that id within a 60-second lifetime.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.network.ForgeSoldierGuiClientHandler;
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

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeSoldierNetworking {
    /**
     * Every packet in this class shares this one channel, and register tells them apart by the
     * numeric id it hands out.
     */
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(ResourceLocation.fromNamespaceAndPath("medieval-machinery", "soldier_gui"));
    /**
     * Action codes carried in ActionPacket.action. The client send helpers and the server switch
     * in apply must agree on these values. A code that apply does not recognise finds no switch
     * case and does nothing.
     */
    public static final int RENAME = 0, OPEN_INVENTORY = 1, MOUNT = 2, DISMOUNT = 3, SUPPLY = 4,
        MACHINE_CLEAR = 5, PREFERRED_SUPPLY_CLEAR = 6, MACHINE_ASSIGN_START = 7, MACHINE_ASSIGN_STOP = 8,
        PREFERRED_SUPPLY_START = 9, PATROL_EDIT_START = 10, PATROL_EDIT_STOP = 11, PATROL_REMOVE_LAST = 12,
        PATROL_CLEAR = 13, OBSERVATION_EDIT_START = 14, OBSERVATION_EDIT_STOP = 15,
        QUARTERMASTER_COMPOSTER_START = 16, QUARTERMASTER_FIELD_START = 17, QUARTERMASTER_FARM_STOP = 18,
        QUARTERMASTER_FIELDS_CLEAR = 19, QUARTERMASTER_COMPOSTER_CLEAR = 20, PATROL_MENU_REQUEST = 21;
    /**
     * Machine-assignment sessions, mapping player UUID to soldier UUID. An entry is created by
     * MACHINE_ASSIGN_START and read by handleMachineSelect. It is removed only on a successful
     * assignment, MACHINE_CLEAR or MACHINE_ASSIGN_STOP, so a failed pick leaves the player still
     * selecting.
     */
    private static final Map<UUID, UUID> MACHINE_ASSIGN_EDIT = new ConcurrentHashMap<>();
    /**
     * Preferred-supply sessions, mapping player UUID to soldier UUID. handleBlockEdit kind 0
     * removes the entry before validating, so each session accepts exactly one chest click,
     * whatever the outcome.
     */
    private static final Map<UUID, UUID> PREFERRED_SUPPLY_EDIT = new ConcurrentHashMap<>();
    /**
     * Patrol-editing sessions, mapping player UUID to soldier UUID. editingPatrolSoldier drops the
     * entry as soon as the soldier is gone, no longer controllable, or in another dimension.
     */
    private static final Map<UUID, UUID> PATROL_EDIT = new ConcurrentHashMap<>();
    /**
     * Scout observation sessions, mapping player UUID to soldier UUID. The entry is kept after a
     * too-far or rejected click, so the player can try again. It is removed on success or when the
     * soldier no longer qualifies.
     */
    private static final Map<UUID, UUID> OBSERVATION_EDIT = new ConcurrentHashMap<>();
    /**
     * Quartermaster farm sessions keyed by player UUID. The session records both the soldier and
     * whether the next click sets the composter or adds a field.
     */
    private static final Map<UUID, FarmEditSession> QUARTERMASTER_FARM_EDIT = new ConcurrentHashMap<>();
    /**
     * Outstanding player-to-player transfer offers keyed by their random request id. Each entry is
     * removed when any response naming it arrives, or when a newer request for the same soldier or
     * the same target replaces it.
     */
    private static final Map<UUID, PendingSoldierTransfer> PENDING_TRANSFERS = new ConcurrentHashMap<>();
    /**
     * A request older than this (60,000 ms, one minute) is refused. The check happens when the
     * response is handled, not on a timer.
     */
    private static final long TRANSFER_REQUEST_LIFETIME_MS = 60_000L;

    private ForgeSoldierNetworking() {
    }

    /**
     * Binds each packet record to its codec and handler. Ids are handed out by position from 0, so
     * a packet's id depends on its place in this list. Both sides run the same list, which keeps
     * them matched.
     */
    public static void register(PayloadRegistrar registrar) {
        int id = 0;
        // Packets registered with true here have handlers that read the sending player and act on
        // the server.
        CHANNEL.register(registrar, id++, ActionPacket.class, ActionPacket::encode, ActionPacket::decode, ForgeSoldierNetworking::handleAction, true);
        CHANNEL.register(registrar, id++, MachineSelectPacket.class, MachineSelectPacket::encode, MachineSelectPacket::decode, ForgeSoldierNetworking::handleMachineSelect, true);
        CHANNEL.register(registrar, id++, TransferRequestPacket.class, TransferRequestPacket::encode, TransferRequestPacket::decode, ForgeSoldierNetworking::handleTransferRequest, true);
        CHANNEL.register(registrar, id++, TransferResponsePacket.class, TransferResponsePacket::encode, TransferResponsePacket::decode, ForgeSoldierNetworking::handleTransferResponse, true);
        CHANNEL.register(registrar, id++, CastleTransferPacket.class, CastleTransferPacket::encode, CastleTransferPacket::decode, ForgeSoldierNetworking::handleCastleTransfer, true);
        // Packets registered with false have handlers that only forward to
        // ForgeSoldierGuiClientHandler through runClient, so these are the ones the server sends
        // to a player.
        CHANNEL.register(registrar, id++, OpenTransferConfirmPacket.class, OpenTransferConfirmPacket::encode, OpenTransferConfirmPacket::decode, ForgeSoldierNetworking::handleOpenTransferConfirm, false);
        CHANNEL.register(registrar, id++, MachineAssignmentResultPacket.class, MachineAssignmentResultPacket::encode, MachineAssignmentResultPacket::decode, ForgeSoldierNetworking::handleMachineResult, false);
        CHANNEL.register(registrar, id++, BlockEditPacket.class, BlockEditPacket::encode, BlockEditPacket::decode, ForgeSoldierNetworking::handleBlockEdit, true);
        CHANNEL.register(registrar, id++, FieldRemovePacket.class, FieldRemovePacket::encode, FieldRemovePacket::decode, ForgeSoldierNetworking::handleFieldRemove, true);
        CHANNEL.register(registrar, id++, PatrolSnapshotPacket.class, PatrolSnapshotPacket::encode, PatrolSnapshotPacket::decode, ForgeSoldierNetworking::handlePatrolSnapshot, false);
        CHANNEL.register(registrar, id++, OpenPatrolMenuPacket.class, OpenPatrolMenuPacket::encode, OpenPatrolMenuPacket::decode, ForgeSoldierNetworking::handleOpenPatrolMenu, false);
        // The last registration uses id without incrementing, because no further id is needed.
        CHANNEL.register(registrar, id, FarmEditCompletePacket.class, FarmEditCompletePacket::encode, FarmEditCompletePacket::decode, ForgeSoldierNetworking::handleFarmEditComplete, false);
    }

    /**
     * Shared pattern for server-bound handlers: resolve the sender, then do the real work in
     * enqueueWork, which runs it on the main server thread where entities and levels may be
     * touched.
     */
    private static void handleAction(ActionPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        // A context with no server player, for example one that arrives on the client, is ignored.
        if (player != null) {
            ctx.enqueueWork(() -> apply(player, packet));
        }
    }

    private static void apply(ServerPlayer player, ActionPacket packet) {
        // Edit-stop actions work without looking up the soldier.
        if (packet.action == MACHINE_ASSIGN_STOP) {
            // Shows the cancel message only when a session actually existed, so a stray stop
            // packet stays silent.
            if (MACHINE_ASSIGN_EDIT.remove(player.getUUID()) != null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_assignment.cancelled"), true);
            }
            return;
        }
        if (packet.action == PATROL_EDIT_STOP) {
            PATROL_EDIT.remove(player.getUUID());
            return;
        }
        if (packet.action == OBSERVATION_EDIT_STOP) {
            OBSERVATION_EDIT.remove(player.getUUID());
            return;
        }
        if (packet.action == QUARTERMASTER_FARM_STOP) {
            QUARTERMASTER_FARM_EDIT.remove(player.getUUID());
            return;
        }
        // Works on the soldier named by this player's patrol session and ignores packet.entityId.
        // A fresh snapshot is sent back so the client's route preview stays in step.
        if (packet.action == PATROL_REMOVE_LAST) {
            MedievalSoldierEntity e = editingPatrolSoldier(player);
            if (e != null) {
                e.removeLastPatrolWaypoint();
                sendPatrolSnapshot(player, e, true);
            }
            return;
        }
        // Everything below needs a live soldier that the player may control, within 32 blocks (32
        // * 32 = 1024 squared). Many cases then tighten this to 8 blocks with the distanceToSqr <=
        // 64 or > 64 checks.
        MedievalSoldierEntity soldier = ownedSoldier(player, packet.entityId, 32 * 32);
        if (soldier == null) return;
        switch (packet.action) {
            case RENAME -> {
                // Renaming and opening the personal inventory need the 8-block range. Out of range
                // they do nothing, without any message.
                if (player.distanceToSqr(soldier) <= 64) soldier.renameByOwner(player, packet.text);
            }
            case OPEN_INVENTORY -> {
                if (player.distanceToSqr(soldier) <= 64) soldier.openPersonalInventory(player);
            }
            case MOUNT -> {
                // Mount and dismount only need the 32-block range from ownedSoldier. The boolean
                // result picks the started/done or none message.
                boolean ok = soldier.commandMountNearby();
                player.displayClientMessage(Component.translatable(ok
                    ? "message.medieval-machinery.command.mount.started"
                    : "message.medieval-machinery.command.mount.none"), true);
            }
            case DISMOUNT -> {
                boolean ok = soldier.commandDismount();
                player.displayClientMessage(Component.translatable(ok
                    ? "message.medieval-machinery.command.dismount.done"
                    : "message.medieval-machinery.command.dismount.none"), true);
            }
            case SUPPLY -> {
                if (player.distanceToSqr(soldier) > 64) return;
                // The soldier's inventory-screen movement lock is released before the supply
                // request is made.
                soldier.releaseInventoryGuiMovementLock();
                // A false result is reported in chat (overlay false) as "no chest". A true result
                // shows a brief action-bar note.
                if (!NpcSupplyCommandService.requestSupply(soldier)) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.supply.no_chest"), false);
                } else {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.supply.started"), true);
                }
            }
            case MACHINE_CLEAR -> {
                if (player.distanceToSqr(soldier) > 64) return;
                // Clears the soldier's machine assignment and also ends any machine-selection
                // session this player has open.
                NpcMachineAssignmentService.clear(soldier);
                MACHINE_ASSIGN_EDIT.remove(player.getUUID());
                player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_assignment.cleared"), true);
            }
            case PREFERRED_SUPPLY_CLEAR -> {
                if (player.distanceToSqr(soldier) > 64) return;
                NpcMachineSupplyPolicy.clearPreferredSupplyChest(soldier);
                player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_supply.preferred_cleared"), true);
            }
            case MACHINE_ASSIGN_START -> {
                if (player.distanceToSqr(soldier) > 64) return;
                // Starting a session replaces any earlier one by the same player, so only the most
                // recent soldier receives the next machine pick.
                MACHINE_ASSIGN_EDIT.put(player.getUUID(), soldier.getUUID());
                player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_assignment.select"), false);
            }
            case PREFERRED_SUPPLY_START -> {
                // A preferred supply chest can only be chosen for a soldier that already has a
                // machine assignment. Otherwise the request is ignored.
                if (player.distanceToSqr(soldier) > 64 || !soldier.brireRio$hasMachineAssignment()) return;
                PREFERRED_SUPPLY_EDIT.put(player.getUUID(), soldier.getUUID());
                player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_supply.select_preferred"), true);
            }
            case PATROL_EDIT_START -> {
                // Cannoneers are excluded from patrol editing. The snapshot sent on start lets the
                // client draw the current route straight away.
                if (player.distanceToSqr(soldier) > 64 || soldier.getNpcRole() == NpcRole.CANNONEER) return;
                PATROL_EDIT.put(player.getUUID(), soldier.getUUID());
                sendPatrolSnapshot(player, soldier, true);
            }
            case PATROL_EDIT_STOP -> PATROL_EDIT.remove(player.getUUID());
            case PATROL_REMOVE_LAST -> {
                MedievalSoldierEntity e = editingPatrolSoldier(player);
                if (e != null) {
                    e.removeLastPatrolWaypoint();
                    sendPatrolSnapshot(player, e, true);
                }
            }
            case PATROL_CLEAR -> {
                if (player.distanceToSqr(soldier) > 64) return;
                // After clearing the route, a soldier still under a PATROL order is put back to
                // IDLE, so it does not keep a patrol order with no waypoints.
                soldier.clearPatrolRoute();
                if (soldier.getOrderType() == NpcOrderType.PATROL) soldier.setOrderType(NpcOrderType.IDLE);
                // The snapshot is resent only if this player is currently editing this same
                // soldier's patrol.
                if (soldier.getUUID().equals(PATROL_EDIT.get(player.getUUID()))) sendPatrolSnapshot(player, soldier, true);
                player.displayClientMessage(Component.translatable("message.medieval-machinery.patrol.route_deleted"), true);
            }
            case OBSERVATION_EDIT_START -> {
                // Only scouts can have an observation point. The session waits for a
                // BlockEditPacket of kind 2.
                if (player.distanceToSqr(soldier) > 64 || soldier.getNpcRole() != NpcRole.SCOUT) return;
                OBSERVATION_EDIT.put(player.getUUID(), soldier.getUUID());
                player.displayClientMessage(Component.translatable("message.medieval-machinery.scout.observation_select"), true);
            }
            case OBSERVATION_EDIT_STOP -> OBSERVATION_EDIT.remove(player.getUUID());
            case QUARTERMASTER_COMPOSTER_START -> {
                if (player.distanceToSqr(soldier) > 64 || soldier.getNpcRole() != NpcRole.QUARTERMASTER) return;
                // The flag true marks a composter session, so the next block click is checked
                // against a composter.
                QUARTERMASTER_FARM_EDIT.put(player.getUUID(), new FarmEditSession(soldier.getUUID(), true));
                player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.composter_select"), true);
            }
            case QUARTERMASTER_FIELD_START -> {
                if (player.distanceToSqr(soldier) > 64 || soldier.getNpcRole() != NpcRole.QUARTERMASTER) return;
                // Three fields at most. For example, with 3 fields already set, the session is
                // never opened and the player sees fields_full.
                if (soldier.getQuartermasterFieldCount() >= 3) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.fields_full"), true);
                    return;
                }
                QUARTERMASTER_FARM_EDIT.put(player.getUUID(), new FarmEditSession(soldier.getUUID(), false));
                player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.field_select"), true);
            }
            case QUARTERMASTER_FARM_STOP -> QUARTERMASTER_FARM_EDIT.remove(player.getUUID());
            case QUARTERMASTER_FIELDS_CLEAR -> {
                // Clearing fields or the composter has only the 32-bit role check and the 32-block
                // range, with no extra 8-block check. Non-quartermasters are ignored without a
                // message.
                if (soldier.getNpcRole() == NpcRole.QUARTERMASTER) {
                    soldier.clearQuartermasterFields();
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.fields_cleared"), true);
                }
            }
            case QUARTERMASTER_COMPOSTER_CLEAR -> {
                if (soldier.getNpcRole() == NpcRole.QUARTERMASTER) {
                    soldier.clearQuartermasterComposter();
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.composter_cleared"), true);
                }
            }
            case PATROL_MENU_REQUEST -> {
                // The patrol menu is sent only for a non-cannoneer within 8 blocks. The reply
                // carries the order ordinal and waypoint count the menu needs.
                if (player.distanceToSqr(soldier) <= 64 && soldier.getNpcRole() != NpcRole.CANNONEER) sendPatrolMenu(player, soldier);
            }
        }
    }

    /**
     * Completes a machine assignment. The soldier comes from the player's session, and the machine
     * is the entity id the client picked in the player's own level.
     */
    private static void handleMachineSelect(MachineSelectPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) {
            ctx.enqueueWork(() -> {
                UUID editing = MACHINE_ASSIGN_EDIT.get(player.getUUID());
                MedievalSoldierEntity soldier = findLoadedSoldier(player.getServer(), editing);
                Entity raw = player.serverLevel().getEntity(packet.machineEntityId);
                // Any of these failures counts as invalid: no session, soldier not loaded, control
                // lost, the picked entity is not a BrireRioOperable machine, or the machine is
                // more than 8 blocks from the player. The session is left in place so another
                // machine can be tried.
                if (editing == null || soldier == null
                    || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || !(raw instanceof BrireRioOperable machine)
                    || player.distanceToSqr(raw) > 64) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.machine_assignment.invalid"), true);
                    sendMachineResult(player, false);
                    return;
                }
                // When no crew role fits this soldier's NPC role and this machine, the result
                // becomes UNSUPPORTED_ROLE without calling validate.
                MachineCrewRole role = preferredCrewRole(soldier, machine);
                NpcMachineAssignmentAudit.Result audit = role == null
                    ? NpcMachineAssignmentAudit.Result.UNSUPPORTED_ROLE
                    : NpcMachineAssignmentService.validate(soldier, machine, role);
                if (audit != NpcMachineAssignmentAudit.Result.OK) {
                    // An audit failure sends only the chat message, not a
                    // MachineAssignmentResultPacket, and the session stays open.
                    sendMachineFailure(player, audit);
                    return;
                }
                // Any previous assignment is cleared before assigning, so the soldier never holds
                // two machines. If assign then fails, the old assignment is already gone.
                NpcMachineAssignmentService.clear(soldier);
                boolean assigned = NpcMachineAssignmentService.assign(soldier, machine, role);
                // The session ends only on success, so after a failed assign the player can still
                // click another machine.
                if (assigned) MACHINE_ASSIGN_EDIT.remove(player.getUUID());
                player.displayClientMessage(Component.translatable(assigned
                    ? "message.medieval-machinery.machine_assignment.assigned"
                    : "message.medieval-machinery.machine_assignment.invalid"), true);
                sendMachineResult(player, assigned);
            });
        }
    }

    /**
     * First phase of handing a soldier to another player. The request is stored and a confirm
     * dialog is opened on the target's client.
     */
    private static void handleTransferRequest(TransferRequestPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            // The sender must control the soldier and be within 8 blocks of it.
            MedievalSoldierEntity soldier = ownedSoldier(player, packet.entityId, 64);
            if (soldier == null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.invalid"), false);
                return;
            }
            // The target must be online on this server and must not be the sender.
            ServerPlayer target = player.getServer().getPlayerList().getPlayer(packet.targetPlayerId);
            if (target == null || target.getUUID().equals(player.getUUID())) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.player_missing"), false);
                return;
            }
            CaptainGroupTransferService.Preview preview = null;
            // For a troop hand-over, a preview of the group must exist. Its name and member count
            // are shown in the target's dialog.
            if (packet.withTroop) {
                preview = CaptainGroupTransferService.preview(player.serverLevel(), soldier, player);
                if (preview == null) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.troop_invalid"), false);
                    return;
                }
            }
            // Drops any earlier pending offer for the same soldier or to the same target, so each
            // soldier and each target has at most one open request from this path.
            PENDING_TRANSFERS.values().removeIf(x -> x.soldierId().equals(soldier.getUUID()) || x.targetPlayerId().equals(target.getUUID()));
            UUID requestId = UUID.randomUUID();
            // The creation time is wall-clock milliseconds, compared later against
            // TRANSFER_REQUEST_LIFETIME_MS.
            PENDING_TRANSFERS.put(requestId, new PendingSoldierTransfer(requestId, soldier.getUUID(), player.getUUID(), target.getUUID(), packet.withTroop, System.currentTimeMillis()));
            // Without a troop the dialog gets an empty group name and a count of 0, and the
            // encoder does not write these fields at all.
            CHANNEL.sendToPlayer(target, new OpenTransferConfirmPacket(requestId, player.getGameProfile().getName(), soldier.getDisplayName().getString(), packet.withTroop, preview == null ? "" : preview.groupName(), preview == null ? 0 : preview.memberCount()));
            player.displayClientMessage(Component.translatable(packet.withTroop ? "message.medieval-machinery.soldier_transfer.troop_sent" : "message.medieval-machinery.soldier_transfer.sent", soldier.getDisplayName(), target.getGameProfile().getName()), false);
        });
    }

    /**
     * Second phase: the target's answer to an offer.
     */
    private static void handleTransferResponse(TransferResponsePacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            // The entry is removed before any check, so a request id is consumed by the first
            // response that names it. A response from anyone other than the stored target changes
            // nothing else.
            PendingSoldierTransfer pending = PENDING_TRANSFERS.remove(packet.requestId);
            if (pending == null || !pending.targetPlayerId().equals(player.getUUID())) return;
            ServerPlayer source = player.getServer().getPlayerList().getPlayer(pending.sourcePlayerId());
            if (source == null) return;
            // For example, created at 1,000,000 ms and answered at 1,061,000 ms gives 61,000 >
            // 60,000, so the offer has expired and the sender is told.
            if (System.currentTimeMillis() - pending.createdAtMs() > TRANSFER_REQUEST_LIFETIME_MS) {
                source.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.expired"), false);
                return;
            }
            if (!packet.accepted) {
                source.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.declined", player.getGameProfile().getName()), false);
                return;
            }
            // Ownership is checked again against the sender at accept time, because the soldier
            // may have changed hands or died since the request.
            MedievalSoldierEntity soldier = findLoadedSoldier(player.getServer(), pending.soldierId());
            if (soldier == null || !SoldierControlPolicy.canPersonallyControl(source, soldier)) {
                source.displayClientMessage(Component.translatable("message.medieval-machinery.soldier_transfer.invalid"), false);
                return;
            }
            // The transfer runs in the soldier's own level, which may differ from the target
            // player's level.
            ServerLevel world = (ServerLevel) soldier.level();
            // The troop flag saved with the request, not any value from the response, decides
            // between the group and single-soldier transfer services.
            boolean ok = pending.withTroop()
                ? CaptainGroupTransferService.transfer(world, soldier, source, player)
                : SoldierTransferService.transfer(world, soldier, source, player);
            if (!ok) {
                source.displayClientMessage(Component.translatable(pending.withTroop() ? "message.medieval-machinery.soldier_transfer.troop_invalid" : "message.medieval-machinery.soldier_transfer.invalid"), false);
                return;
            }
            source.displayClientMessage(Component.translatable(pending.withTroop() ? "message.medieval-machinery.soldier_transfer.troop_completed_sender" : "message.medieval-machinery.soldier_transfer.completed_sender", soldier.getDisplayName(), player.getGameProfile().getName()), false);
            player.displayClientMessage(Component.translatable(pending.withTroop() ? "message.medieval-machinery.soldier_transfer.troop_completed_target" : "message.medieval-machinery.soldier_transfer.completed_target", soldier.getDisplayName(), source.getGameProfile().getName()), false);
        });
    }

    /**
     * Moves a soldier to another castle, chosen by that castle's id.
     */
    private static void handleCastleTransfer(CastleTransferPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            MedievalSoldierEntity soldier = ownedSoldier(player, packet.entityId, 64);
            if (soldier == null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.castle_transfer.invalid"), false);
                return;
            }
            GarrisonManager gm = GarrisonManager.get(player.serverLevel());
            GarrisonData target = gm.get(packet.targetCastleId);
            UUID sourceId = soldier.getNpcIdentity().getCastleId();
            UUID kingdom = soldier.getNpcIdentity().getKingdomId();
            // Validity rule: a soldier with a kingdom may go to any castle of the same kingdom. A
            // soldier without a kingdom may go only to a castle that has no kingdom and is owned
            // by this player. An unknown castle id is always invalid.
            boolean valid = target != null && (kingdom != null ? kingdom.equals(target.getKingdomId()) : target.getKingdomId() == null && target.getOwnerId().equals(player.getUUID()));
            // Short-circuit order matters: brireRio$startCastleTransfer is called only after
            // validity passes and the target differs from the soldier's current castle. A false
            // return from it still gives the invalid message.
            if (!valid || (sourceId != null && sourceId.equals(packet.targetCastleId)) || !soldier.brireRio$startCastleTransfer(packet.targetCastleId)) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.castle_transfer.invalid"), false);
                return;
            }
            player.displayClientMessage(Component.translatable("message.medieval-machinery.castle_transfer.started"), false);
        });
    }

    /**
     * The client-side handlers below only forward packet fields to ForgeSoldierGuiClientHandler on
     * the main thread through NeoPayloadChannel.runClient.
     */
    private static void handleOpenTransferConfirm(OpenTransferConfirmPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeSoldierGuiClientHandler.openTransferConfirm(packet.requestId, packet.sourceName, packet.soldierName, packet.withTroop, packet.groupName, packet.memberCount)));
    }

    private static void handleMachineResult(MachineAssignmentResultPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeSoldierGuiClientHandler.machineResult(packet.assigned)));
    }

    private static void handleOpenPatrolMenu(OpenPatrolMenuPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeSoldierGuiClientHandler.openPatrolMenu(packet.entityId, packet.orderOrdinal, packet.waypointCount)));
    }

    private static void handleFarmEditComplete(FarmEditCompletePacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeSoldierGuiClientHandler.farmEditComplete()));
    }

    /**
     * Applies a block clicked during an open session. packet.kind selects the session: 0 is the
     * preferred supply chest, 1 a patrol waypoint, 2 the scout observation point, and 3 a
     * quartermaster farm target. Any other kind does nothing.
     */
    private static void handleBlockEdit(BlockEditPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            // Made immutable so any position a soldier stores is an immutable BlockPos.
            BlockPos pos = packet.pos.immutable();
            if (packet.kind == 0) {
                // Removing the session here makes the chest pick one-shot, even when the checks
                // below reject the click.
                UUID id = PREFERRED_SUPPLY_EDIT.remove(player.getUUID());
                MedievalSoldierEntity soldier = findLoadedSoldier(player.getServer(), id);
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64 * 64
                    || !player.serverLevel().hasChunkAt(pos)
                    || !(player.serverLevel().getBlockEntity(pos) instanceof ChestBlockEntity)) return;
                // A false result means the supply policy refused the chest. The player sees
                // not_castle_supply.
                boolean ok = NpcMachineSupplyPolicy.setPreferredSupplyChest(soldier, pos);
                player.displayClientMessage(Component.translatable(ok
                    ? "message.medieval-machinery.machine_supply.preferred_set"
                    : "message.medieval-machinery.machine_supply.not_castle_supply"), true);
            } else if (packet.kind == 1) {
                // A patrol session stays open across clicks, so waypoints can be added one after
                // another.
                MedievalSoldierEntity soldier = editingPatrolSoldier(player);
                if (soldier == null) return;
                String v = validateWaypoint(player, soldier, pos);
                // On a rejected point the snapshot is still resent, so the client drops any point
                // it drew for the click.
                if (v != null) {
                    player.displayClientMessage(Component.translatable(v), true);
                    sendPatrolSnapshot(player, soldier, true);
                    return;
                }
                // The message shows the new count out of the 32-point maximum, for example "5 /
                // 32".
                if (soldier.addPatrolWaypoint(pos)) player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.patrol.point_added", soldier.getPatrolWaypointCount(), 32), true);
                sendPatrolSnapshot(player, soldier, true);
            } else if (packet.kind == 2) {
                // An observation point uses get rather than remove, so the session survives a
                // too-far or rejected click.
                UUID id = OBSERVATION_EDIT.get(player.getUUID());
                MedievalSoldierEntity soldier = findLoadedSoldier(player.getServer(), id);
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || soldier.getNpcRole() != NpcRole.SCOUT) {
                    // A session whose soldier is gone, no longer controllable, or no longer a
                    // scout is discarded.
                    OBSERVATION_EDIT.remove(player.getUUID());
                    return;
                }
                // Observation and farm targets must be within 64 blocks of the player, measured to
                // the block centre.
                if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64 * 64) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.scout.observation_too_far"), true);
                    return;
                }
                if (!soldier.setObservationPoint(pos)) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.scout.observation_invalid"), true);
                    return;
                }
                OBSERVATION_EDIT.remove(player.getUUID());
                player.displayClientMessage(Component.translatable("message.medieval-machinery.scout.observation_set"), true);
            } else if (packet.kind == 3) {
                // The session is read, not removed. It is closed below only once the farm edit is
                // complete.
                FarmEditSession session = QUARTERMASTER_FARM_EDIT.get(player.getUUID());
                MedievalSoldierEntity soldier = session == null ? null : findLoadedSoldier(player.getServer(), session.soldierId());
                if (soldier == null || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                    || soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
                    QUARTERMASTER_FARM_EDIT.remove(player.getUUID());
                    return;
                }
                if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64 * 64) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.too_far"), true);
                    return;
                }
                if (session.composter()) {
                    // A composter session accepts only a composter block. Anything else keeps the
                    // session open.
                    if (!player.level().getBlockState(pos).is(Blocks.COMPOSTER)) {
                        player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.composter_invalid"), true);
                        return;
                    }
                    soldier.setQuartermasterComposter(pos);
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.composter_set"), true);
                } else {
                    BlockState state = player.level().getBlockState(pos);
                    // Fields must be dirt, grass or farmland. A failed addQuartermasterField is
                    // reported as fields_full.
                    if (!state.is(Blocks.DIRT) && !state.is(Blocks.GRASS_BLOCK) && !state.is(Blocks.FARMLAND)) {
                        player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.field_invalid"), true);
                        return;
                    }
                    if (!soldier.addQuartermasterField(pos)) {
                        player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.fields_full"), true);
                        return;
                    }
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.field_set", soldier.getQuartermasterFieldCount(), 3), true);
                }
                // Worked case: with 2 fields set, adding a third gives a count of 3, which closes
                // the session and tells the client. A composter session closes after its single
                // successful pick.
                if (session.composter() || soldier.getQuartermasterFieldCount() >= 3) {
                    QUARTERMASTER_FARM_EDIT.remove(player.getUUID());
                    CHANNEL.sendToPlayer(player, new FarmEditCompletePacket());
                }
            }
        });
    }

    /**
     * Removes one quartermaster field by its list index.
     */
    private static void handleFieldRemove(FieldRemovePacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            MedievalSoldierEntity soldier = ownedSoldier(player, packet.entityId, 64);
            // The soldier must be controllable, within 8 blocks and a quartermaster, and the
            // removal must succeed. Otherwise nothing happens and no message is sent.
            if (soldier == null || soldier.getNpcRole() != NpcRole.QUARTERMASTER || !soldier.removeQuartermasterField(packet.index)) return;
            // The index sent is zero-based, so the message shows index + 1. Removing index 0
            // reports field 1.
            player.displayClientMessage(Component.translatable("message.medieval-machinery.quartermaster.field_removed", packet.index + 1), true);
        });
    }

    private static void handlePatrolSnapshot(PatrolSnapshotPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeSoldierGuiClientHandler.patrolSnapshot(packet.editing, packet.entityId, packet.soldierId, packet.nextIndex, packet.points)));
    }

    /**
     * Resolves the soldier in the player's patrol session. The soldier must be loaded, alive,
     * controllable and in the player's current level. On any failure the session is dropped and
     * null is returned.
     */
    private static MedievalSoldierEntity editingPatrolSoldier(ServerPlayer player) {
        UUID id = PATROL_EDIT.get(player.getUUID());
        MedievalSoldierEntity soldier = findLoadedSoldier(player.getServer(), id);
        if (soldier != null && SoldierControlPolicy.canPersonallyControl(player, soldier) && soldier.level() == player.level()) return soldier;
        PATROL_EDIT.remove(player.getUUID());
        return null;
    }

    /**
     * Returns a translation key that explains why a waypoint is refused, or null when it can be
     * added. The checks run in order, so only the first failure is reported.
     */
    private static String validateWaypoint(ServerPlayer player, MedievalSoldierEntity soldier, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // The height must be within the level's build limits (minimum inclusive, maximum
        // exclusive), and the block must be inside the world border.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(pos)) {
            return "message.medieval-machinery.patrol.invalid_point";
        }
        Vec3 center = Vec3.atCenterOf(pos);
        // The point must be within 8 blocks (64.0 squared) of the player, measured to the block
        // centre.
        if (player.distanceToSqr(center) > 64.0) {
            return "message.medieval-machinery.patrol.point_too_far_from_player";
        }
        double soldierDistance = 128.0;
        // The point must also be within 128 blocks of the soldier itself (128 * 128 = 16,384
        // squared).
        if (soldier.distanceToSqr(center) > soldierDistance * soldierDistance) return "message.medieval-machinery.patrol.point_too_far";
        PatrolRoute route = soldier.getPatrolRoute();
        // A route can hold 32 points at most. This matches the 32 shown in the point_added
        // message.
        if (route.size() >= 32) return "message.medieval-machinery.patrol.too_many_points";
        if (!route.isEmpty()) {
            PatrolWaypoint previous = route.get(route.size() - 1);
            double segment = 64.0;
            // Each new point must be within 64 blocks of the route's last point. For example, a
            // last point at x=0 and a click at x=70 on the same y and z is a distance of 70, which
            // gives segment_too_long.
            if (previous != null && previous.position().distSqr(pos) > segment * segment) return "message.medieval-machinery.patrol.segment_too_long";
        }
        return null;
    }

    private static void sendPatrolMenu(ServerPlayer player, MedievalSoldierEntity soldier) {
        // The order is sent as an enum ordinal, so both sides depend on the same NpcOrderType
        // constant order.
        CHANNEL.sendToPlayer(player, new OpenPatrolMenuPacket(soldier.getId(), soldier.getOrderType().ordinal(), soldier.getPatrolWaypointCount()));
    }

    private static void sendPatrolSnapshot(ServerPlayer player, MedievalSoldierEntity soldier, boolean editing) {
        // Copies the route's waypoint positions into an array so the packet can write them with a
        // count prefix.
        BlockPos[] pts = soldier.getPatrolRoute().waypoints().stream().map(PatrolWaypoint::position).toArray(BlockPos[]::new);
        // The packet carries both the network entity id and the UUID. nextWaypointIndex lets the
        // client mark which point the soldier heads to next.
        CHANNEL.sendToPlayer(player, new PatrolSnapshotPacket(editing, soldier.getId(), soldier.getUUID(), soldier.getPatrolState().nextWaypointIndex(), pts));
    }

    /**
     * Looks up a soldier by network entity id in the player's current level only. It must be
     * alive, controllable by the player, and within the given squared distance: 64 is 8 blocks,
     * 1024 is 32 blocks.
     */
    private static MedievalSoldierEntity ownedSoldier(ServerPlayer p, int id, double max) {
        Entity e = p.serverLevel().getEntity(id);
        return e instanceof MedievalSoldierEntity s && s.isAlive() && SoldierControlPolicy.canPersonallyControl(p, s) && p.distanceToSqr(s) <= max ? s : null;
    }

    /**
     * Looks up a soldier by UUID across every loaded level, because sessions and transfers store
     * UUIDs that stay valid across dimensions. A null id or an unloaded or dead soldier gives
     * null.
     */
    private static MedievalSoldierEntity findLoadedSoldier(MinecraftServer server, UUID id) {
        if (id == null) return null;
        for (ServerLevel w : server.getAllLevels()) {
            Entity e = w.getEntity(id);
            if (e instanceof MedievalSoldierEntity s && s.isAlive()) return s;
        }
        return null;
    }

    /**
     * Picks the first crew role, in the soldier role's order of preference, that the machine
     * supports and the role policy allows. For example, an engineer gets MAINTENANCE if the
     * machine supports it, else OPERATOR. Roles with no list always give null.
     */
    private static MachineCrewRole preferredCrewRole(MedievalSoldierEntity soldier, BrireRioOperable machine) {
        MachineCrewRole[] preferred = switch (soldier.getNpcRole()) {
            case CANNONEER -> new MachineCrewRole[]{MachineCrewRole.OPERATOR, MachineCrewRole.LOADER};
            case ENGINEER -> new MachineCrewRole[]{MachineCrewRole.MAINTENANCE, MachineCrewRole.OPERATOR};
            case QUARTERMASTER -> new MachineCrewRole[]{MachineCrewRole.LOADER};
            default -> new MachineCrewRole[0];
        };
        for (MachineCrewRole role : preferred) {
            if (machine.brireRio$supportsCrewRole(role) && NpcMachineRolePolicy.canPerform(soldier.getNpcRole(), role)) return role;
        }
        return null;
    }

    private static void sendMachineFailure(ServerPlayer p, NpcMachineAssignmentAudit.Result r) {
        // Only unsupported role and wrong NPC class have their own messages. Every other non-OK
        // result shows the generic invalid text.
        String k = switch (r) {
            case UNSUPPORTED_ROLE -> "message.medieval-machinery.machine_assignment.unsupported_role";
            case WRONG_NPC_CLASS -> "message.medieval-machinery.machine_assignment.wrong_class";
            default -> "message.medieval-machinery.machine_assignment.invalid";
        };
        p.displayClientMessage(Component.translatable(k), true);
    }

    private static void sendMachineResult(ServerPlayer p, boolean ok) {
        // Tells the client's machine selection screen whether the pick ended in an assignment.
        CHANNEL.sendToPlayer(p, new MachineAssignmentResultPacket(ok));
    }

    /**
     * Client-side entry points that build and send the server-bound packets. The single-argument
     * form sends an empty text.
     */
    public static void send(int action, int entityId) { send(action, entityId, ""); }
    /**
     * A null text is sent as an empty string, which keeps the string encoder from receiving null.
     */
    public static void send(int action, int entityId, String text) { CHANNEL.sendToServer(new ActionPacket(action, entityId, text == null ? "" : text)); }
    public static void selectMachine(int machineEntityId) { CHANNEL.sendToServer(new MachineSelectPacket(machineEntityId)); }
    /**
     * A null target, request id or castle id sends nothing at all.
     */
    public static void requestTransfer(int entityId, UUID target, boolean troop) { if (target != null) CHANNEL.sendToServer(new TransferRequestPacket(entityId, target, troop)); }
    public static void respondTransfer(UUID requestId, boolean accepted) { if (requestId != null) CHANNEL.sendToServer(new TransferResponsePacket(requestId, accepted)); }
    public static void requestCastleTransfer(int entityId, UUID target) { if (target != null) CHANNEL.sendToServer(new CastleTransferPacket(entityId, target)); }
    /**
     * The four block helpers differ only in the kind code that handleBlockEdit switches on. A null
     * position sends nothing.
     */
    public static void selectPreferredSupply(BlockPos pos) { if (pos != null) CHANNEL.sendToServer(new BlockEditPacket(0, pos)); }
    public static void addPatrolPoint(BlockPos pos) { if (pos != null) CHANNEL.sendToServer(new BlockEditPacket(1, pos)); }
    public static void setObservationPoint(BlockPos pos) { if (pos != null) CHANNEL.sendToServer(new BlockEditPacket(2, pos)); }
    public static void setQuartermasterFarmTarget(BlockPos pos) { if (pos != null) CHANNEL.sendToServer(new BlockEditPacket(3, pos)); }
    public static void removeQuartermasterField(int entityId, int index) { CHANNEL.sendToServer(new FieldRemovePacket(entityId, index)); }

    /**
     * soldierId is the quartermaster being edited. composter set to true means the next click sets
     * the composter, and false means it adds a field.
     */
    private record FarmEditSession(UUID soldierId, boolean composter) {
    }

    /**
     * The offer as stored between request and response. The source and target are player UUIDs,
     * and createdAtMs is the wall-clock time used for the expiry check.
     */
    private record PendingSoldierTransfer(UUID requestId, UUID soldierId, UUID sourcePlayerId, UUID targetPlayerId, boolean withTroop, long createdAtMs) {
    }

    /**
     * The generic command packet. text is used only by RENAME and is empty for every other action.
     */
    private record ActionPacket(int action, int entityId, String text) {
        /**
         * The text is bounded to 64 characters on both write and read, so a longer name cannot be
         * sent.
         */
        static void encode(ActionPacket p, FriendlyByteBuf b) { b.writeVarInt(p.action); b.writeVarInt(p.entityId); b.writeUtf(p.text, 64); }
        static ActionPacket decode(FriendlyByteBuf b) { return new ActionPacket(b.readVarInt(), b.readVarInt(), b.readUtf(64)); }
    }

    private record MachineSelectPacket(int machineEntityId) {
        static void encode(MachineSelectPacket p, FriendlyByteBuf b) { b.writeVarInt(p.machineEntityId); }
        static MachineSelectPacket decode(FriendlyByteBuf b) { return new MachineSelectPacket(b.readVarInt()); }
    }

    /**
     * withTroop selects a group hand-over rather than a single soldier.
     */
    private record TransferRequestPacket(int entityId, UUID targetPlayerId, boolean withTroop) {
        static void encode(TransferRequestPacket p, FriendlyByteBuf b) { b.writeVarInt(p.entityId); b.writeUUID(p.targetPlayerId); b.writeBoolean(p.withTroop); }
        static TransferRequestPacket decode(FriendlyByteBuf b) { return new TransferRequestPacket(b.readVarInt(), b.readUUID(), b.readBoolean()); }
    }

    private record TransferResponsePacket(UUID requestId, boolean accepted) {
        static void encode(TransferResponsePacket p, FriendlyByteBuf b) { b.writeUUID(p.requestId); b.writeBoolean(p.accepted); }
        static TransferResponsePacket decode(FriendlyByteBuf b) { return new TransferResponsePacket(b.readUUID(), b.readBoolean()); }
    }

    private record CastleTransferPacket(int entityId, UUID targetCastleId) {
        static void encode(CastleTransferPacket p, FriendlyByteBuf b) { b.writeVarInt(p.entityId); b.writeUUID(p.targetCastleId); }
        static CastleTransferPacket decode(FriendlyByteBuf b) { return new CastleTransferPacket(b.readVarInt(), b.readUUID()); }
    }

    /**
     * Server-to-target dialog data. The sender's name is bounded to 32 characters, and the soldier
     * and group names to 64.
     */
    private record OpenTransferConfirmPacket(UUID requestId, String sourceName, String soldierName, boolean withTroop,
                                             String groupName, int memberCount) {
        static void encode(OpenTransferConfirmPacket p, FriendlyByteBuf b) {
            b.writeUUID(p.requestId);
            b.writeUtf(p.sourceName, 32);
            b.writeUtf(p.soldierName, 64);
            b.writeBoolean(p.withTroop);
            // The group name and member count are written only for troop offers, so single-soldier
            // offers are shorter on the wire.
            if (p.withTroop) {
                b.writeUtf(p.groupName, 64);
                b.writeVarInt(p.memberCount);
            }
        }

        static OpenTransferConfirmPacket decode(FriendlyByteBuf b) {
            UUID id = b.readUUID();
            String s = b.readUtf(32);
            String n = b.readUtf(64);
            boolean t = b.readBoolean();
            // Java evaluates arguments left to right, so the group name is read before the count,
            // matching the write order. Without a troop they default to an empty string and 0.
            return new OpenTransferConfirmPacket(id, s, n, t, t ? b.readUtf(64) : "", t ? b.readVarInt() : 0);
        }
    }

    private record MachineAssignmentResultPacket(boolean assigned) {
        static void encode(MachineAssignmentResultPacket p, FriendlyByteBuf b) { b.writeBoolean(p.assigned); }
        static MachineAssignmentResultPacket decode(FriendlyByteBuf b) { return new MachineAssignmentResultPacket(b.readBoolean()); }
    }

    /**
     * kind selects the edit session on the server (0 to 3). pos is the clicked block.
     */
    private record BlockEditPacket(int kind, BlockPos pos) {
        static void encode(BlockEditPacket p, FriendlyByteBuf b) { b.writeVarInt(p.kind); b.writeBlockPos(p.pos); }
        static BlockEditPacket decode(FriendlyByteBuf b) { return new BlockEditPacket(b.readVarInt(), b.readBlockPos()); }
    }

    /**
     * index is the zero-based position in the quartermaster's field list.
     */
    private record FieldRemovePacket(int entityId, int index) {
        static void encode(FieldRemovePacket p, FriendlyByteBuf b) { b.writeVarInt(p.entityId); b.writeVarInt(p.index); }
        static FieldRemovePacket decode(FriendlyByteBuf b) { return new FieldRemovePacket(b.readVarInt(), b.readVarInt()); }
    }

    /**
     * editing tells the client whether patrol editing is active. points are the route positions in
     * route order.
     */
    private record PatrolSnapshotPacket(boolean editing, int entityId, UUID soldierId, int nextIndex, BlockPos[] points) {
        static void encode(PatrolSnapshotPacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.editing);
            b.writeVarInt(p.entityId);
            b.writeUUID(p.soldierId);
            b.writeVarInt(p.nextIndex);
            // The point count is written before the positions, so decode knows how many to read.
            b.writeVarInt(p.points.length);
            for (BlockPos x : p.points) b.writeBlockPos(x);
        }

        static PatrolSnapshotPacket decode(FriendlyByteBuf b) {
            boolean e = b.readBoolean();
            int id = b.readVarInt();
            UUID u = b.readUUID();
            int n = b.readVarInt();
            // The array is sized from the sent count, and exactly that many positions are read.
            int c = b.readVarInt();
            BlockPos[] a = new BlockPos[c];
            for (int i = 0; i < c; i++) a[i] = b.readBlockPos();
            return new PatrolSnapshotPacket(e, id, u, n, a);
        }
    }

    /**
     * orderOrdinal is the ordinal of the soldier's NpcOrderType. waypointCount is its current
     * route size.
     */
    private record OpenPatrolMenuPacket(int entityId, int orderOrdinal, int waypointCount) {
        static void encode(OpenPatrolMenuPacket p, FriendlyByteBuf b) { b.writeVarInt(p.entityId); b.writeVarInt(p.orderOrdinal); b.writeVarInt(p.waypointCount); }
        static OpenPatrolMenuPacket decode(FriendlyByteBuf b) { return new OpenPatrolMenuPacket(b.readVarInt(), b.readVarInt(), b.readVarInt()); }
    }

    /**
     * Carries no data. Its arrival alone tells the client that the quartermaster farm selection
     * has finished.
     */
    private record FarmEditCompletePacket() {
        static void encode(FarmEditCompletePacket p, FriendlyByteBuf b) {
        }

        static FarmEditCompletePacket decode(FriendlyByteBuf b) {
            return new FarmEditCompletePacket();
        }
    }
}
