/*
 * Carries soldier and command-group orders from a player's client to the server, and sends
 * serialized status back over one payload channel. The client-side helpers near the bottom wrap
 * their arguments in small records, and register binds each record's encode, decode and handler.
 * Each server handler defers its work with enqueueWork, resolves the sender, and checks control,
 * distance or castle access before it changes soldiers, groups or the soldier registry. Most
 * handlers end by rebuilding a snapshot: a kind number plus raw bytes that reach
 * ForgeClientSoldierCommandState.accept. Two static maps hold per-player transient state, open
 * bodyguard edit sessions and group hand-over offers awaiting an answer, which the clear and
 * expire methods prune.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.network.ForgeClientSoldierCommandState;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcPreferredMeleeWeapon;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.core.NpcTargetPriority;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierFormationPlanner;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CastleAdministrationService;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.CommandGroupType;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GeneralBodyguardService;
import com.brirerio.mod.npc.organization.GroupCastleAssignmentService;
import com.brirerio.mod.npc.organization.GroupCastleTransferService;
import com.brirerio.mod.npc.organization.NpcSupplyCommandService;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;
import com.brirerio.mod.npc.organization.SoldierRegistryData;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ForgeSoldierCommandNetworking {
    /**
     * All eleven packet records below travel on this one channel, in both directions.
     */
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(
            ResourceLocation.fromNamespaceAndPath("medieval-machinery", "soldier_commands"));

    /**
     * Action codes for EntityCommandPacket, applied to one soldier chosen by entity id. The
     * packet's value field carries the enum ordinal, flag or slot that each action needs.
     */
    public static final int FORGET_TARGET = 0;
    public static final int SET_ORDER = 1;
    public static final int SET_STANCE = 2;
    public static final int SET_HOLD_FIRE = 3;
    public static final int SET_SHIELD_MODE = 4;
    public static final int SET_TARGET_PRIORITY = 5;
    public static final int SET_PREFERRED_MELEE = 6;
    public static final int MOVE_TO_PLAYER = 7;
    public static final int MOUNT = 8;
    public static final int DISMOUNT = 9;
    public static final int ASSIGN_BODYGUARDS = 10;
    public static final int CLEAR_BODYGUARDS = 11;
    public static final int ASSIGN_GROUP = 12;

    /**
     * Action codes for ScopedCommandPacket, applied to every soldier that resolveTargets returns
     * for the packet's scope and group. They start at 100, so an entity-level code sent here falls
     * into the switch's empty default.
     */
    public static final int GROUP_SET_ORDER = 100;
    public static final int GROUP_SET_STANCE = 101;
    public static final int GROUP_FORGET_TARGETS = 102;
    public static final int GROUP_SET_FORMATION = 103;
    public static final int GROUP_SET_SHIELD_MODE = 104;
    public static final int GROUP_SUPPLY = 105;
    public static final int GROUP_HOLD_FIRE = 106;
    public static final int GROUP_FORMATION_SPACING = 107;
    public static final int GROUP_ALIGN_FORMATION = 108;
    public static final int GROUP_AREA_VOLLEY = 109;
    public static final int GROUP_MOUNT = 110;
    public static final int GROUP_DISMOUNT = 111;
    public static final int GROUP_SET_TARGET_PRIORITY = 112;
    public static final int GROUP_MOVE_TO = 113;
    public static final int GROUP_ATTACK_TARGET = 114;
    /**
     * Codes for GroupMutationPacket. They reuse 0 to 5, which does not clash with the action codes
     * because they travel in a different packet.
     */
    public static final int MUTATION_CREATE = 0;
    public static final int MUTATION_RENAME = 1;
    public static final int MUTATION_DELETE = 2;
    public static final int MUTATION_TRANSFER = 3;
    public static final int MUTATION_ASSIGN_MEMBER = 4;
    public static final int MUTATION_TRANSFER_CASTLE = 5;
    // Bodyguard edit sessions, keyed by player UUID, pointing at the general being edited.
    private static final Map<UUID, UUID> BODYGUARD_EDIT_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Open group hand-over offers, keyed by their random request id. Each entry names the group,
     * the offering player and the one player allowed to answer it.
     */
    private static final Map<UUID, PendingGroupTransfer> PENDING_GROUP_TRANSFERS = new ConcurrentHashMap<>();
    /**
     * Sixty seconds. A request is dropped only once its age is strictly more than this, so one
     * aged exactly 60_000 ms still counts as live.
     */
    private static final long GROUP_TRANSFER_REQUEST_LIFETIME_MS = 60_000L;

    /**
     * One open offer. createdAtMs is wall-clock milliseconds from System.currentTimeMillis and is
     * only compared against the lifetime above.
     */
    private record PendingGroupTransfer(UUID requestId,
                                        UUID groupId,
                                        UUID sourcePlayerId,
                                        UUID targetPlayerId,
                                        long createdAtMs) {
    }

    private ForgeSoldierCommandNetworking() {
    }

    /**
     * Drops everything tied to one player: their bodyguard session and any transfer they either
     * offered or were offered, so neither side can act on it later. Removing through
     * values().removeIf on a ConcurrentHashMap deletes the matching entries from the map itself.
     */
    public static void clearForPlayer(UUID playerId) {
        BODYGUARD_EDIT_SESSIONS.remove(playerId);
        PENDING_GROUP_TRANSFERS.values()
                .removeIf(pending -> pending.sourcePlayerId().equals(playerId)
                        || pending.targetPlayerId().equals(playerId));
    }

    /**
     * Purges stale offers by age; the empty check skips the scan when nothing is pending. Example:
     * with nowMs 100_000, an offer created at 39_000 is 61_000 old and is removed, while one
     * created at 40_000 is exactly 60_000 old and stays.
     */
    public static void expirePendingTransfers(long nowMs) {
        if (PENDING_GROUP_TRANSFERS.isEmpty()) {
            return;
        }
        PENDING_GROUP_TRANSFERS.values()
                .removeIf(pending -> nowMs - pending.createdAtMs() > GROUP_TRANSFER_REQUEST_LIFETIME_MS);
    }

    /**
     * Wipes both maps at once, with no per-player filtering.
     */
    public static void clearAllTransientState() {
        BODYGUARD_EDIT_SESSIONS.clear();
        PENDING_GROUP_TRANSFERS.clear();
    }

    /**
     * Registers the packets in a fixed order and hands each the next index from 0 up; the snapshot
     * takes the last index, 10, with no increment after it. Inserting or reordering a line shifts
     * every later index. The trailing flag is true for the ten client-to-server packets and false
     * only for the snapshot, the one packet the server sends to clients.
     */
    public static void register(PayloadRegistrar registrar) {
        int id = 0;
        CHANNEL.register(registrar, id++, EntityCommandPacket.class, EntityCommandPacket::encode, EntityCommandPacket::decode, ForgeSoldierCommandNetworking::handleEntityCommand, true);
        CHANNEL.register(registrar, id++, BodyguardStartPacket.class, BodyguardStartPacket::encode, BodyguardStartPacket::decode, ForgeSoldierCommandNetworking::handleBodyguardStart, true);
        CHANNEL.register(registrar, id++, BodyguardSelectPacket.class, BodyguardSelectPacket::encode, BodyguardSelectPacket::decode, ForgeSoldierCommandNetworking::handleBodyguardSelect, true);
        CHANNEL.register(registrar, id++, BodyguardStopPacket.class, BodyguardStopPacket::encode, BodyguardStopPacket::decode, ForgeSoldierCommandNetworking::handleBodyguardStop, true);
        CHANNEL.register(registrar, id++, ScopedCommandPacket.class, ScopedCommandPacket::encode, ScopedCommandPacket::decode, ForgeSoldierCommandNetworking::handleScopedCommand, true);
        CHANNEL.register(registrar, id++, GroupStatusRequestPacket.class, GroupStatusRequestPacket::encode, GroupStatusRequestPacket::decode, ForgeSoldierCommandNetworking::handleGroupStatusRequest, true);
        CHANNEL.register(registrar, id++, GroupMutationPacket.class, GroupMutationPacket::encode, GroupMutationPacket::decode, ForgeSoldierCommandNetworking::handleGroupMutation, true);
        CHANNEL.register(registrar, id++, EntityGroupContextRequestPacket.class, EntityGroupContextRequestPacket::encode, EntityGroupContextRequestPacket::decode, ForgeSoldierCommandNetworking::handleEntityGroupContextRequest, true);
        CHANNEL.register(registrar, id++, GroupTransferResponsePacket.class, GroupTransferResponsePacket::encode, GroupTransferResponsePacket::decode, ForgeSoldierCommandNetworking::handleGroupTransferResponse, true);
        CHANNEL.register(registrar, id++, CastleDeletePacket.class, CastleDeletePacket::encode, CastleDeletePacket::decode, ForgeSoldierCommandNetworking::handleCastleDelete, true);
        CHANNEL.register(registrar, id,   SnapshotPacket.class, SnapshotPacket::encode, SnapshotPacket::decode, ForgeSoldierCommandNetworking::handleSnapshot, false);
    }

    /**
     * Applies one EntityCommandPacket to a single soldier on the queued task. withOwnedSoldier
     * ignores the packet unless the entity id resolves to a soldier the sender may personally
     * control. No distance check is made here, unlike in the bodyguard handlers.
     */
    private static void handleEntityCommand(EntityCommandPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        // A packet whose sender does not resolve to a server player is dropped before any work is
        // queued.
        if (player != null) ctx.enqueueWork(() -> {
                    withOwnedSoldier(player, packet.entityId, soldier -> {
                        switch (packet.action) {
                            case FORGET_TARGET -> soldier.forgetCurrentTarget();
                            case SET_ORDER -> {
                                NpcOrderType[] values = NpcOrderType.values();
                                // Enum actions index values() with the raw value and ignore
                                // anything outside 0 to length minus one. For an enum with four
                                // constants, a value of 4 or -1 does nothing. The other enum cases
                                // below use the same guard.
                                if (packet.value >= 0 && packet.value < values.length) {
                                    soldier.setOrderType(values[packet.value]);
                                }
                            }
                            case SET_STANCE -> {
                                NpcCombatStance[] values = NpcCombatStance.values();
                                if (packet.value >= 0 && packet.value < values.length) {
                                    soldier.setCombatStance(values[packet.value]);
                                }
                            }
                            // Any non-zero value turns hold-fire on; only 0 turns it off.
                            case SET_HOLD_FIRE -> soldier.setHoldFire(packet.value != 0);
                            case SET_SHIELD_MODE -> {
                                NpcShieldMode[] values = NpcShieldMode.values();
                                if (packet.value >= 0 && packet.value < values.length) {
                                    soldier.setShieldMode(values[packet.value]);
                                }
                            }
                            case SET_TARGET_PRIORITY -> {
                                NpcTargetPriority[] values = NpcTargetPriority.values();
                                if (packet.value >= 0 && packet.value < values.length) {
                                    soldier.setTargetPriority(values[packet.value]);
                                }
                            }
                            case SET_PREFERRED_MELEE -> {
                                NpcPreferredMeleeWeapon[] values = NpcPreferredMeleeWeapon.values();
                                if (packet.value >= 0 && packet.value < values.length) {
                                    soldier.setPreferredMeleeWeapon(values[packet.value]);
                                }
                            }
                            // The soldier is sent to the block the player stands on at the moment
                            // the packet is handled.
                            case MOVE_TO_PLAYER -> soldier.setCommandDestination(player.blockPosition());
                            case MOUNT -> soldier.commandMountNearby();
                            case DISMOUNT -> soldier.commandDismount();
                            case ASSIGN_BODYGUARDS -> {
                                // Bodyguard assignment and clearing act only on a general; for any
                                // other rank the action is silently ignored.
                                if (soldier.getNpcRank() == NpcRank.GENERAL) {
                                    GeneralBodyguardService.assignNearest(player.serverLevel(), soldier);
                                }
                            }
                            case CLEAR_BODYGUARDS -> {
                                if (soldier.getNpcRank() == NpcRank.GENERAL) {
                                    GeneralBodyguardService.clear(player.serverLevel(), soldier);
                                }
                            }
                            // Moves the soldier into the group at a 1-based slot of its own
                            // castle's group list, or passes no group when the slot is 0.
                            case ASSIGN_GROUP -> {
                                int slot = packet.value;
                                // Slots outside 0 to 512 are rejected before any lookup. The
                                // return exits only this lambda.
                                if (slot < 0 || slot > 512) return;
                                UUID castleId = soldier.getNpcIdentity().getCastleId();
                                // A soldier with no castle has no group list to index, so the
                                // request ends here.
                                if (castleId == null) return;
                                CommandGroupManager manager = CommandGroupManager.get(player.serverLevel());
                                UUID groupId = null;
                                // Slot 0 leaves groupId null and passes it to assignSoldier as is.
                                // A positive slot with no group at that position aborts instead.
                                if (slot > 0) {
                                    CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(player.serverLevel(), player, castleId, slot);
                                    if (group == null) return;
                                    groupId = group.getId();
                                }
                                manager.assignSoldier(soldier, groupId);
                                // The registry is refreshed from the live soldier right after the
                                // group change, so the roster that sendGroupStatus then reads from
                                // the registry comes after this update.
                                SoldierRegistryManager.get(player.serverLevel()).update(soldier);
                                sendGroupStatus(player);
                            }
                            default -> {
                            }
                        }
                    });
                });
    }

    /**
     * Opens a bodyguard edit session for the sender. The entity must be a general that the sender
     * may personally control and within 8 blocks, because 64.0 is compared against the squared
     * distance. On success the general's UUID, not its entity id, is stored under the player's
     * UUID.
     */
    private static void handleBodyguardStart(BodyguardStartPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
                    Entity entity = player.serverLevel().getEntity(packet.generalEntityId);
                    if (!(entity instanceof MedievalSoldierEntity general)
                            || general.getNpcRank() != NpcRank.GENERAL
                            || !SoldierControlPolicy.canPersonallyControl(player, general)
                            || player.distanceToSqr(general) > 64.0D) {
                        return;
                    }
                    // Starting again while a session is open replaces the earlier general, since
                    // put overwrites this player's entry.
                    BODYGUARD_EDIT_SESSIONS.put(player.getUUID(), general.getUUID());
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.general_bodyguard.editor_started"), false);
                });
    }

    /**
     * Adds or removes one guard for the general of the sender's open session; without a session
     * the packet is ignored.
     */
    private static void handleBodyguardSelect(BodyguardSelectPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
                    UUID generalId = BODYGUARD_EDIT_SESSIONS.get(player.getUUID());
                    if (generalId == null) {
                        return;
                    }
                    // The general is looked up again by UUID on every selection, so a general that
                    // has unloaded, lost its rank or left the sender's control blocks the change
                    // even mid-session.
                    Entity ge = player.serverLevel().getEntity(generalId);
                    Entity te = player.serverLevel().getEntity(packet.targetEntityId);
                    // Here the 8-block limit, squared as 64, is measured to the guard and not to
                    // the general; the general's own distance is not checked after the session
                    // starts.
                    if (!(ge instanceof MedievalSoldierEntity general)
                            || !(te instanceof MedievalSoldierEntity guard)
                            || general.getNpcRank() != NpcRank.GENERAL
                            || !SoldierControlPolicy.canPersonallyControl(player, general)
                            || player.distanceToSqr(guard) > 64.0D) {
                        return;
                    }
                    // The session stays open after each selection, so several guards can be picked
                    // one packet at a time.
                    if (packet.remove) {
                        GeneralBodyguardService.removeSelected(player.serverLevel(), general, guard);
                    } else {
                        GeneralBodyguardService.assignSelected(player.serverLevel(), general, guard);
                    }
                });
    }

    /**
     * Ends the sender's bodyguard session; removing an absent entry does nothing.
     */
    private static void handleBodyguardStop(BodyguardStopPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> BODYGUARD_EDIT_SESSIONS.remove(player.getUUID()));
    }

    /**
     * Applies one ScopedCommandPacket to every soldier the scope resolver returns for the sender,
     * the scope code and the optional group id. Several actions then persist the new setting for
     * the scope through SoldierCommandGroupPersistence and mark the revision as applied on the
     * same targets, in that order and only after the soldiers are changed.
     */
    private static void handleScopedCommand(ScopedCommandPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
                    List<MedievalSoldierEntity> targets =
                            SoldierCommandScopeResolver.resolveTargets(player, packet.scope, packet.groupId);
                    switch (packet.action) {
                        case GROUP_SET_ORDER -> {
                            NpcOrderType[] values = NpcOrderType.values();
                            // An out-of-range ordinal ends the whole action before any soldier or
                            // persisted setting changes.
                            if (packet.value < 0 || packet.value >= values.length) return;
                            NpcOrderType order = values[packet.value];
                            for (MedievalSoldierEntity s : targets) {
                                // Patrol is skipped for soldiers with no patrol route, so they
                                // keep their previous order while the rest switch. The order is
                                // still persisted for the scope afterwards.
                                if (order == NpcOrderType.PATROL && !s.hasPatrolRoute()) continue;
                                // Any temporary supply trip is cancelled before the new order is
                                // set.
                                s.cancelTemporarySupplyForNewCommand();
                                s.setOrderType(order);
                            }
                            SoldierCommandGroupPersistence.persistOrder(player, packet.scope, order);
                            SoldierCommandGroupPersistence.markOrderRevisionApplied(player.serverLevel(), targets);
                        }
                        case GROUP_SET_STANCE -> {
                            NpcCombatStance[] values = NpcCombatStance.values();
                            if (packet.value < 0 || packet.value >= values.length) return;
                            NpcCombatStance stance = values[packet.value];
                            for (MedievalSoldierEntity s : targets) s.setCombatStance(stance);
                            SoldierCommandGroupPersistence.persistCombatStance(player, packet.scope, stance);
                            SoldierCommandGroupPersistence.markCombatStanceRevisionApplied(player.serverLevel(), targets);
                        }
                        // Target priority is applied to live soldiers only; unlike order, stance,
                        // formation and shield mode, nothing is persisted for the scope.
                        case GROUP_SET_TARGET_PRIORITY -> {
                            NpcTargetPriority[] values = NpcTargetPriority.values();
                            if (packet.value < 0 || packet.value >= values.length) return;
                            for (MedievalSoldierEntity s : targets) s.setTargetPriority(values[packet.value]);
                        }
                        case GROUP_FORGET_TARGETS -> targets.forEach(MedievalSoldierEntity::forgetCurrentTarget);
                        case GROUP_SET_FORMATION -> {
                            NpcFormation[] values = NpcFormation.values();
                            if (packet.value < 0 || packet.value >= values.length) return;
                            NpcFormation formation = values[packet.value];
                            for (MedievalSoldierEntity s : targets) s.setFormation(formation);
                            SoldierCommandGroupPersistence.persistFormation(player, packet.scope, formation);
                            SoldierCommandGroupPersistence.markFormationRevisionApplied(player.serverLevel(), targets);
                            // Choosing any formation other than FREE also plans slots at once and
                            // moves the soldiers into them; FREE only records the setting.
                            if (formation != NpcFormation.FREE) assembleFormationNow(player, targets, formation);
                        }
                        case GROUP_SET_SHIELD_MODE -> {
                            NpcShieldMode[] values = NpcShieldMode.values();
                            if (packet.value < 0 || packet.value >= values.length) return;
                            NpcShieldMode mode = values[packet.value];
                            for (MedievalSoldierEntity s : targets) s.setShieldMode(mode);
                            SoldierCommandGroupPersistence.persistShieldMode(player, packet.scope, mode);
                            SoldierCommandGroupPersistence.markShieldRevisionApplied(player.serverLevel(), targets);
                        }
                        case GROUP_SUPPLY -> {
                            // Only the SUPPLY ordinal triggers a request; any other value is
                            // ignored.
                            if (packet.value != NpcSupplyRequest.SUPPLY.ordinal()) return;
                            for (MedievalSoldierEntity s : targets) NpcSupplyCommandService.requestSupply(s);
                        }
                        case GROUP_HOLD_FIRE -> {
                            // A non-zero value holds fire. Releasing with 0 also stops any running
                            // strategic area fire on each soldier before the flag is cleared.
                            boolean hold = packet.value != 0;
                            for (MedievalSoldierEntity s : targets) {
                                if (!hold) s.stopStrategicAreaFire();
                                s.setHoldFire(hold);
                            }
                        }
                        case GROUP_FORMATION_SPACING -> {
                            // The raw value, which may be negative, goes to every target's
                            // adjustFormationSpacing. The formation to reassemble is read from the
                            // first target alone, and an empty list yields FREE, so nothing is
                            // assembled.
                            for (MedievalSoldierEntity s : targets) s.adjustFormationSpacing(packet.value);
                            NpcFormation formation = targets.isEmpty() ? NpcFormation.FREE : targets.get(0).getFormation();
                            if (formation != NpcFormation.FREE) assembleFormationNow(player, targets, formation);
                        }
                        case GROUP_ALIGN_FORMATION -> {
                            // Every target takes the sender's current yaw as its facing, and the
                            // formation is then rebuilt from the first target's formation, as in
                            // the spacing case.
                            for (MedievalSoldierEntity s : targets) s.setFormationFacingYaw(player.getYRot());
                            NpcFormation formation = targets.isEmpty() ? NpcFormation.FREE : targets.get(0).getFormation();
                            if (formation != NpcFormation.FREE) assembleFormationNow(player, targets, formation);
                        }
                        case GROUP_AREA_VOLLEY -> {
                            // A volley needs a position. Vec3.atCenterOf adds half a block on each
                            // axis, so block (10, 64, -3) becomes the point (10.5, 64.5, -2.5),
                            // which is passed with 3.5 to the area-fire service.
                            if (packet.pos == null) return;
                            SoldierAreaFireCommandService.start(targets, Vec3.atCenterOf(packet.pos), 3.5D);
                        }
                        case GROUP_MOUNT -> targets.forEach(MedievalSoldierEntity::commandMountNearby);
                        case GROUP_DISMOUNT -> targets.forEach(MedievalSoldierEntity::commandDismount);
                        // Without a position the move is ignored entirely. Otherwise each target
                        // gets its own formation-planned destination, the scope's stored order
                        // becomes HOLD_POSITION, and the sender gets a chat confirmation and a
                        // fresh status snapshot.
                        case GROUP_MOVE_TO -> {
                            if (packet.pos != null) {
                                applyMoveTargetsWithFormation(player, targets, packet.pos);
                                SoldierCommandGroupPersistence.persistOrder(player, packet.scope, NpcOrderType.HOLD_POSITION);
                                SoldierCommandGroupPersistence.markOrderRevisionApplied(player.serverLevel(), targets);
                                SoldierCommandScopeResolver.sendCommandFeedback(player, packet.scope,
                                        "message.medieval-machinery.command.chat.move");
                                sendGroupStatus(player);
                            }
                        }
                        // The value field goes to the attack handler unchanged, along with the
                        // scope and the resolved targets.
                        case GROUP_ATTACK_TARGET -> SoldierAttackCommandHandler.apply(player, packet.scope, packet.value, targets);
                        default -> {
                        }
                    }
                });
    }

    /**
     * Passes the requested castle and the auto-select flag to selectCastle, then always replies
     * with a kind 0 status snapshot.
     */
    private static void handleGroupStatusRequest(GroupStatusRequestPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
                    SoldierCommandScopeResolver.selectCastle(player, packet.requestedCastle, packet.autoSelectCurrent);
                    sendGroupStatus(player);
                });
    }

    /**
     * Asks the administration service to delete a castle, reports the outcome as a translated chat
     * line, then sends a fresh status snapshot with the castle list.
     */
    private static void handleCastleDelete(CastleDeletePacket packet,
                                           Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
            CastleAdministrationService.DeleteResult result =
                    CastleAdministrationService.deleteFormerCastle(
                            player.serverLevel(), player, packet.castleId);
            // This switch expression has no default, so adding a DeleteResult constant stops it
            // compiling until the new case is mapped to a message.
            String key = switch (result) {
                case DELETED -> "message.medieval-machinery.castle_manager.deleted";
                case ACTIVE_CASTLE -> "message.medieval-machinery.castle_manager.active";
                case NO_ACCESS -> "message.medieval-machinery.castle_manager.no_access";
                case NOT_FOUND -> "message.medieval-machinery.castle_manager.not_found";
            };
            player.displayClientMessage(Component.translatable(key), false);
            sendGroupStatus(player);
        });
    }

    /**
     * Applies one group edit, then always sends a status snapshot, even when the edit was
     * rejected, so the client sees the state as it stands.
     */
    private static void handleGroupMutation(GroupMutationPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player != null) ctx.enqueueWork(() -> {
                    mutateGroup(player, packet.mutation, packet.slot, packet.value);
                    sendGroupStatus(player);
                });
    }

    /**
     * Performs a group edit against the sender's selected castle and stops silently if none is
     * selected. The group at the slot is looked up first and used by rename, delete and both
     * transfers; create and member assignment return before they use it. The unassigned scope id
     * is stored as a null castle wherever a castle is written.
     */
    private static void mutateGroup(ServerPlayer player, int mutation, int slot, String value) {
        ServerLevel world = player.serverLevel();
        UUID castleId = SoldierCommandScopeResolver.selectedCastle(player);
        if (castleId == null) return;
        CommandGroupManager manager = CommandGroupManager.get(world);
        CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot);
        if (mutation == MUTATION_CREATE) {
            // A null or blank name creates nothing. The name is trimmed, so "  Archers " is stored
            // as "Archers".
            String clean = value == null ? "" : value.trim();
            if (clean.isEmpty()) return;
            manager.createCustomGroup(SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)
                    ? null : castleId, player.getUUID(), clean);
            return;
        }
        // Here value must be a soldier UUID string, and the slot names the destination group, with
        // 0 meaning no group. The soldier must belong to the sender and to the selected castle.
        if (mutation == MUTATION_ASSIGN_MEMBER) {
            UUID soldierId;
            try {
                soldierId = UUID.fromString(value);
            } catch (Exception ignored) {
                return;
            }
            SoldierRegistryManager registry = SoldierRegistryManager.get(world);
            SoldierRegistryData record = SoldierCommandScopeResolver.ownedSoldierInCastle(
                    world, player, castleId, soldierId);
            if (record == null) return;
            UUID targetGroupId = null;
            if (slot > 0) {
                CommandGroupData target = SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot);
                if (target == null) return;
                targetGroupId = target.getId();
            }
            UUID persistedCastle = SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)
                    ? null : castleId;
            // The assignment is queued on the group manager and written to the registry.
            // applyPendingAssignments then runs reconcileMembership on the soldiers loaded near
            // the sender.
            manager.queueAssignment(soldierId, player.getUUID(), persistedCastle, targetGroupId);
            registry.updateMembership(soldierId, player.getUUID(), persistedCastle, targetGroupId);
            applyPendingAssignments(player);
            return;
        }
        // The remaining edits all need a group at the slot. Rename and delete apply only to CUSTOM
        // groups; for other types, those two codes match no branch and do nothing.
        if (group == null) return;
        if (mutation == MUTATION_RENAME && group.getType() == CommandGroupType.CUSTOM) {
            manager.rename(group.getId(), player.getUUID(), value);
        } else if (mutation == MUTATION_DELETE && group.getType() == CommandGroupType.CUSTOM) {
            // Members are copied before deleteGroup, so the registry loop works from the
            // membership at deletion time. Each member is then recorded with no group in the same
            // castle.
            Set<UUID> members = new HashSet<>(group.getSoldierIds());
            manager.deleteGroup(group.getId(), player.getUUID());
            SoldierRegistryManager registry = SoldierRegistryManager.get(world);
            for (UUID id : members) registry.updateMembership(id, player.getUUID(),
                    SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId) ? null : castleId, null);
            applyPendingAssignments(player);
        } else if (mutation == MUTATION_TRANSFER_CASTLE) {
            GarrisonData sourceCastle = group.getCastleId() == null ? null
                    : GarrisonManager.get(world).get(group.getCastleId());
            if (sourceCastle != null && !CastleAccessPolicy.canAdminister(world, player, sourceCastle)) {
                player.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.castle_admin_required"), false);
                return;
            }
            UUID destinationCastle = null;
            // A value that is neither "none" nor a UUID aborts silently. A destination UUID with
            // no garrison, or one the sender cannot administer, shows the admin-required message.
            if (!"none".equalsIgnoreCase(value)) {
                try {
                    destinationCastle = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                GarrisonData destination = GarrisonManager.get(world).get(destinationCastle);
                if (destination == null
                        || !CastleAccessPolicy.canAdminister(world, player, destination)) {
                    player.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.command.castle_admin_required"), false);
                    return;
                }
            }
            UUID oldCastle = group.getCastleId();
            GarrisonManager garrisons = GarrisonManager.get(world);
            // When both the old and the new castle exist, the move goes through the transfer
            // service as a request, and its result is reported; any result not listed maps to the
            // invalid message. Otherwise, as when moving to no castle or from a castle that no
            // longer exists, assignDirect changes the group at once.
            if (destinationCastle != null && oldCastle != null && garrisons.get(oldCastle) != null) {
                String key = switch (GroupCastleTransferService.request(
                        world, group, player.getUUID(), destinationCastle)) {
                    case STARTED -> "message.medieval-machinery.group_castle_transfer.started";
                    case MEMBERS_NOT_LOADED -> "message.medieval-machinery.group_castle_transfer.members_not_loaded";
                    case ALREADY_ACTIVE -> "message.medieval-machinery.group_castle_transfer.already_active";
                    default -> "message.medieval-machinery.group_castle_transfer.invalid";
                };
                player.displayClientMessage(Component.translatable(key), false);
                return;
            }
            if (!GroupCastleAssignmentService.assignDirect(world, player, group, destinationCastle)) return;
        } else if (mutation == MUTATION_TRANSFER) {
            GarrisonData groupCastle = group.getCastleId() == null
                    ? null : GarrisonManager.get(world).get(group.getCastleId());
            if (groupCastle != null && !CastleAccessPolicy.isKingdomMember(world, player, groupCastle)) {
                player.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_no_source_access"), false);
                return;
            }
            ServerPlayer target = null;
            // Online players are matched by profile name, ignoring case. The first match wins, and
            // a name with no online match reports the player as missing.
            for (ServerPlayer candidate : player.getServer().getPlayerList().getPlayers()) {
                if (candidate.getGameProfile().getName().equalsIgnoreCase(value)) {
                    target = candidate;
                    break;
                }
            }
            if (target == null) {
                player.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_player_missing", value), false);
                return;
            }
            GarrisonData transferCastle = group.getCastleId() == null
                    ? null : GarrisonManager.get(world).get(group.getCastleId());
            if (transferCastle != null && !CastleAccessPolicy.isKingdomMember(world, target, transferCastle)) {
                player.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_no_access",
                        target.getGameProfile().getName()), false);
                return;
            }
            UUID targetPlayerId = target.getUUID();
            // Before the offer is recorded, stale offers are expired and any earlier offer for
            // this group or to this recipient is dropped. Since this is the only insertion, each
            // group and each recipient has at most one open offer.
            expirePendingTransfers(System.currentTimeMillis());
            PENDING_GROUP_TRANSFERS.values().removeIf(pending ->
                    pending.groupId().equals(group.getId()) || pending.targetPlayerId().equals(targetPlayerId));
            UUID requestId = UUID.randomUUID();
            PENDING_GROUP_TRANSFERS.put(requestId, new PendingGroupTransfer(
                    requestId, group.getId(), player.getUUID(), targetPlayerId, System.currentTimeMillis()));
            // The recipient gets a kind 2 snapshot holding the request id, the sender's name up to
            // 32 characters, the group name up to 64, and the member count as a varint.
            FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
            out.writeUUID(requestId);
            out.writeUtf(player.getGameProfile().getName(), 32);
            out.writeUtf(group.getName(), 64);
            out.writeVarInt(group.getSoldierIds().size());
            sendSnapshot(target, 2, out);
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.group_transfer_sent",
                    group.getName(), target.getGameProfile().getName()), false);
        }
    }

    /**
     * Settles a group hand-over answered by its recipient. Only the player the offer was made to
     * can answer it, and remove(key, value) succeeds for one caller only, so a request is consumed
     * at most once. Once removed it stays gone even when a later check fails, so it cannot be
     * answered twice.
     */
    private static void handleGroupTransferResponse(GroupTransferResponsePacket packet,
                                                    Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player == null) return;
        ctx.enqueueWork(() -> {
            PendingGroupTransfer pending = PENDING_GROUP_TRANSFERS.get(packet.requestId);
            if (pending == null || !pending.targetPlayerId().equals(player.getUUID())) return;
            if (!PENDING_GROUP_TRANSFERS.remove(packet.requestId, pending)) return;
            // If the offering player has gone offline, the request is dropped without a message to
            // anyone.
            ServerPlayer source = player.getServer().getPlayerList().getPlayer(pending.sourcePlayerId());
            if (source == null) return;
            // Age is checked after removal, so an expired offer is consumed and only the sender is
            // told; the recipient gets nothing.
            if (System.currentTimeMillis() - pending.createdAtMs() > GROUP_TRANSFER_REQUEST_LIFETIME_MS) {
                source.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_expired"), false);
                return;
            }
            if (!packet.accepted) {
                source.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_declined",
                        player.getGameProfile().getName()), false);
                return;
            }
            ServerLevel sourceWorld = source.serverLevel();
            CommandGroupManager manager = CommandGroupManager.get(sourceWorld);
            // The group is reloaded from the sender's level and must still be owned by the sender.
            // Kingdom membership of its castle is rechecked for both players, because either may
            // have changed while the offer waited.
            CommandGroupData group = manager.get(pending.groupId());
            if (group == null || !group.getOwnerId().equals(source.getUUID())) {
                source.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_invalid"), false);
                return;
            }
            GarrisonData transferCastle = group.getCastleId() == null
                    ? null : GarrisonManager.get(sourceWorld).get(group.getCastleId());
            if (transferCastle != null
                    && (!CastleAccessPolicy.isKingdomMember(sourceWorld, source, transferCastle)
                    || !CastleAccessPolicy.isKingdomMember(sourceWorld, player, transferCastle))) {
                source.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_invalid"), false);
                return;
            }
            // Members and castle are captured before transferGroup, which returns the group id to
            // record or null on failure. Each captured member is then written to the registry
            // under the recipient, in the original order, and soldiers near the sender are
            // reconciled.
            Set<UUID> transferredMembers = new LinkedHashSet<>(group.getSoldierIds());
            UUID castle = group.getCastleId();
            UUID targetGroup = manager.transferGroup(group.getId(), source.getUUID(), player.getUUID());
            if (targetGroup == null) {
                source.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.command.group_transfer_invalid"), false);
                return;
            }
            SoldierRegistryManager registry = SoldierRegistryManager.get(sourceWorld);
            for (UUID soldierId : transferredMembers) {
                registry.updateMembership(soldierId, player.getUUID(), castle, targetGroup);
            }
            applyPendingAssignments(source);
            source.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.group_transferred",
                            group.getName(), player.getGameProfile().getName()), false);
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.group_transfer_received",
                            group.getName(), source.getGameProfile().getName()), false);
            // Both players get a fresh snapshot because both rosters changed.
            sendGroupStatus(source);
            sendGroupStatus(player);
        });
    }

    /**
     * Runs reconcileMembership on every living soldier within 256 blocks of the player's bounding
     * box on each axis; soldiers outside that box are not touched here.
     */
    private static void applyPendingAssignments(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        CommandGroupManager manager = CommandGroupManager.get(world);
        for (MedievalSoldierEntity soldier : world.getEntitiesOfClass(MedievalSoldierEntity.class,
                player.getBoundingBox().inflate(256.0D),
                soldier -> soldier.isAlive())) {
            manager.reconcileMembership(soldier);
        }
    }

    /**
     * Requests the group list for one soldier; sendEntityGroupContext builds the reply on the
     * queued task.
     */
    private static void handleEntityGroupContextRequest(EntityGroupContextRequestPacket packet,
                                                       Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ServerPlayer player = NeoPayloadChannel.sender(ctx);
        if (player == null) return;
        ctx.enqueueWork(() -> sendEntityGroupContext(player, packet.entityId));
    }

    /**
     * Sends a kind 1 snapshot with a soldier's current group slot and the groups it can choose
     * from. The soldier must be alive, under the player's control and within 8 blocks (64
     * squared), or no reply is sent at all. Membership is reconciled first, so the slot comes from
     * the manager's state after reconciliation.
     */
    private static void sendEntityGroupContext(ServerPlayer player, int entityId) {
        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof MedievalSoldierEntity soldier)
                || !soldier.isAlive()
                || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                || player.distanceToSqr(soldier) > 64.0D) {
            return;
        }
        ServerLevel world = player.serverLevel();
        CommandGroupManager manager = CommandGroupManager.get(world);
        manager.reconcileMembership(soldier);
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        // Soldiers without a castle choose from the player's unassigned groups; the others choose
        // from the castle's UI groups for this player.
        List<CommandGroupData> groups = castleId == null
                ? manager.getUnassignedGroups(player.getUUID())
                : manager.getUiGroups(castleId, player.getUUID());
        // The squad id goes through resolveAlias before matching. The slot is the 1-based position
        // in the list, so a match at index 2 gives slot 3, and no match leaves 0.
        UUID soldierGroupId = manager.resolveAlias(soldier.getNpcIdentity().getSquadId());
        int currentSlot = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId().equals(soldierGroupId)) {
                currentSlot = i + 1;
                break;
            }
        }
        // Layout: entity id, current slot, group count, then for each group its slot, id, name up
        // to 24 characters and type name up to 16. The client reader must keep this exact order.
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeVarInt(soldier.getId());
        out.writeVarInt(currentSlot);
        out.writeVarInt(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            CommandGroupData g = groups.get(i);
            out.writeVarInt(i + 1);
            out.writeUUID(g.getId());
            out.writeUtf(g.getName(), 24);
            out.writeUtf(g.getType().serializedName(), 16);
        }
        sendSnapshot(player, 1, out);
    }

    /**
     * Builds and sends the kind 0 snapshot of castles, groups and roster for the player's selected
     * castle. An inaccessible selection is first replaced by calling selectCastle with
     * auto-select. Loaded soldiers also refresh the registry before the roster is read from it.
     */
    private static void sendGroupStatus(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        List<GarrisonData> castles = SoldierCommandScopeResolver.accessibleCastles(player);
        UUID castleId = SoldierCommandScopeResolver.selectedCastle(player);
        if (!SoldierCommandScopeResolver.isAccessibleCastle(castleId, castles)) {
            SoldierCommandScopeResolver.selectCastle(player, null, true);
            castleId = SoldierCommandScopeResolver.selectedCastle(player);
        }
        GarrisonData selected = SoldierCommandScopeResolver.selectedCastleData(player, castleId);
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        // Header: a presence flag, then the selected castle's id and name up to 48 characters,
        // then the count and the id and name of every accessible castle.
        out.writeBoolean(selected != null);
        if (selected != null) {
            out.writeUUID(selected.getId());
            out.writeUtf(selected.getName(), 48);
        }
        out.writeVarInt(castles.size());
        for (GarrisonData c : castles) {
            out.writeUUID(c.getId());
            out.writeUtf(c.getName(), 48);
        }
        boolean unassigned = SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId);
        // No selection gives no groups and an empty roster. The unassigned scope reads the
        // player's castle-less groups and registry entries.
        List<CommandGroupData> groups = selected == null ? List.of()
                : unassigned ? CommandGroupManager.get(world).getUnassignedGroups(player.getUUID())
                : CommandGroupManager.get(world).getUiGroups(selected.getId(), player.getUUID());
        // Two boxes are used: soldiers within 256 blocks are gathered, but only those touching the
        // 64-block box count as in range.
        AABB commandArea = player.getBoundingBox().inflate(64.0D);
        AABB loadedArea = player.getBoundingBox().inflate(256.0D);
        // A loaded soldier must be alive, under the player's control, and in the selected castle,
        // or have no castle when the unassigned scope is selected.
        List<MedievalSoldierEntity> loaded = world.getEntitiesOfClass(MedievalSoldierEntity.class,
                loadedArea, s -> s.isAlive() && SoldierControlPolicy.canPersonallyControl(player, s)
                        && selected != null && (unassigned
                        ? s.getNpcIdentity().getCastleId() == null
                        : selected.getId().equals(s.getNpcIdentity().getCastleId())));
        Map<UUID, MedievalSoldierEntity> loadedByUuid = new HashMap<>();
        SoldierRegistryManager registry = SoldierRegistryManager.get(world);
        for (MedievalSoldierEntity s : loaded) {
            loadedByUuid.put(s.getUUID(), s);
            // Each loaded soldier writes its current state to the registry before the roster below
            // is read from it.
            registry.update(s);
        }
        List<SoldierRegistryData> roster = selected == null ? List.of()
                : unassigned ? registry.getUnassignedFor(player.getUUID())
                : registry.getFor(selected.getId(), player.getUUID());
        out.writeVarInt(groups.size());
        CommandGroupManager manager = CommandGroupManager.get(world);
        for (CommandGroupData g : groups) {
            // Each group entry starts with a true flag, then the id, the name up to 24 characters
            // and the type name up to 16.
            out.writeBoolean(true);
            out.writeUUID(g.getId());
            out.writeUtf(g.getName(), 24);
            out.writeUtf(g.getType().serializedName(), 16);
            int inRange = 0;
            int order = -2;
            int stance = -2;
            int hold = -2;
            int area = -2;
            // The member count merges three sources in one set: the group's stored ids, loaded
            // soldiers whose resolved squad is this group, and roster records that resolve to it.
            // A soldier found in more than one source counts once.
            Set<UUID> actual = new HashSet<>(g.getSoldierIds());
            for (MedievalSoldierEntity s : loaded) {
                UUID sg = manager.resolveAlias(s.getNpcIdentity().getSquadId());
                if (!g.getId().equals(sg)) continue;
                if (s.getBoundingBox().intersects(commandArea)) inRange++;
                int o1 = s.getOrderType().ordinal();
                int st = s.getCombatStance().ordinal();
                int h = s.isHoldFire() ? 1 : 0;
                int a = s.isStrategicAreaFireActive() ? 1 : 0;
                // -2 = no member seen yet, -1 = members disagree
                order = order == -2 ? o1 : order == o1 ? order : -1;
                stance = stance == -2 ? st : stance == st ? stance : -1;
                hold = hold == -2 ? h : hold == h ? hold : -1;
                area = area == -2 ? a : area == a ? area : -1;
                actual.add(s.getUUID());
            }
            for (SoldierRegistryData r : roster) {
                if (g.getId().equals(manager.resolveAlias(r.getGroupId()))) actual.add(r.getSoldierId());
            }
            // After the header each group carries its in-range count, its merged member count, the
            // four agreement values as plain four-byte ints, and then its stored formation and
            // shield ordinals.
            out.writeVarInt(inRange);
            out.writeVarInt(actual.size());
            out.writeInt(order);
            out.writeInt(stance);
            out.writeInt(hold);
            out.writeInt(area);
            out.writeInt(g.getFormation().ordinal());
            out.writeInt(g.getShieldMode().ordinal());
        }
        // Roster entries: soldier UUID, entity id or -1 when not loaded, loaded flag, 1-based
        // group slot or 0, name up to 48 characters, role up to 24, health, max health, and the
        // food and weapon flags.
        out.writeVarInt(roster.size());
        for (SoldierRegistryData r : roster) {
            UUID rg = manager.resolveAlias(r.getGroupId());
            int slot = 0;
            // The slot is found exactly as in sendEntityGroupContext, after resolving the record's
            // group alias.
            for (int i = 0; i < groups.size(); i++) if (groups.get(i).getId().equals(rg)) { slot = i + 1; break; }
            MedievalSoldierEntity l = loadedByUuid.get(r.getSoldierId());
            boolean isLoaded = l != null;
            out.writeUUID(r.getSoldierId());
            out.writeVarInt(isLoaded ? l.getId() : -1);
            out.writeBoolean(isLoaded);
            out.writeVarInt(slot);
            out.writeUtf(r.getName(), 48);
            out.writeUtf(r.getRole(), 24);
            out.writeFloat(r.getHealth());
            out.writeFloat(r.getMaxHealth());
            out.writeBoolean(r.hasFood());
            out.writeBoolean(r.hasWeapon());
        }
        sendSnapshot(player, 0, out);
    }

    /**
     * Copies the readable bytes without moving the reader index and sends them with the kind tag:
     * 0 for group status, 1 for entity group context, 2 for a transfer offer.
     */
    private static void sendSnapshot(ServerPlayer player, int kind, FriendlyByteBuf out) {
        byte[] data = new byte[out.readableBytes()];
        out.getBytes(out.readerIndex(), data);
        CHANNEL.sendToPlayer(player, new SnapshotPacket(kind, data));
    }

    /**
     * On the receiving client, the kind and bytes reach ForgeClientSoldierCommandState.accept
     * through runClient's nested supplier on the queued task.
     */
    private static void handleSnapshot(SnapshotPacket packet, Supplier<IPayloadContext> supplier) {
        IPayloadContext ctx = supplier.get();
        ctx.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () ->
                ForgeClientSoldierCommandState.accept(packet.kind, packet.payload)));
    }

    /**
     * Plans formation slots around the targets' current or tactical anchor, facing the player's
     * yaw. Each soldier then drops any temporary supply trip, takes its slot and gathers at its
     * target. An empty list or FREE does nothing.
     */
    private static void assembleFormationNow(ServerPlayer player,
                                             List<MedievalSoldierEntity> targets,
                                             NpcFormation formation) {
        if (targets.isEmpty() || formation == NpcFormation.FREE) return;
        for (MedievalSoldierFormationPlanner.Assignment assignment
                : MedievalSoldierFormationPlanner.planAroundCurrentOrTacticalAnchor(
                player.serverLevel(), targets, formation, player.getYRot())) {
            MedievalSoldierEntity soldier = assignment.soldier();
            soldier.cancelTemporarySupplyForNewCommand();
            soldier.setFormationSlot(assignment.slot());
            soldier.assembleFormationAt(assignment.target());
        }
    }

    /**
     * Works like assembleFormationNow, but plans the slots around the chosen block and sets each
     * soldier's command destination. BlockPos.containing floors the planned point and below()
     * takes the block under it, so the point (4.5, 65.0, 7.2) gives block (4, 64, 7).
     */
    private static void applyMoveTargetsWithFormation(ServerPlayer player,
                                                      List<MedievalSoldierEntity> targets,
                                                      BlockPos base) {
        for (MedievalSoldierFormationPlanner.Assignment assignment
                : MedievalSoldierFormationPlanner.planAtMoveTarget(
                player.serverLevel(), targets, base, player.getYRot())) {
            MedievalSoldierEntity soldier = assignment.soldier();
            soldier.cancelTemporarySupplyForNewCommand();
            soldier.setFormationSlot(assignment.slot());
            soldier.setCommandDestination(BlockPos.containing(assignment.target()).below());
        }
    }

    /**
     * Resolves an entity id in the player's level and runs the action only for a soldier the
     * player may personally control; anything else is ignored without a reply.
     */
    private static void withOwnedSoldier(ServerPlayer player, int entityId,
                                         Consumer<MedievalSoldierEntity> action) {
        Entity entity = player.serverLevel().getEntity(entityId);
        if (entity instanceof MedievalSoldierEntity soldier
                && SoldierControlPolicy.canPersonallyControl(player, soldier)) action.accept(soldier);
    }

    /**
     * Client-side senders. Apart from the null guards in deleteCastle and mutateGroup, they only
     * wrap their arguments for the server handlers above.
     */
    public static void sendEntityCommand(int action, int entityId, int value) {
        CHANNEL.sendToServer(new EntityCommandPacket(action, entityId, value));
    }

    public static void startBodyguardEdit(int entityId) {
        CHANNEL.sendToServer(new BodyguardStartPacket(entityId));
    }

    public static void selectBodyguard(int entityId, boolean remove) {
        CHANNEL.sendToServer(new BodyguardSelectPacket(entityId, remove));
    }

    public static void stopBodyguardEdit() {
        CHANNEL.sendToServer(new BodyguardStopPacket());
    }

    public static void sendScopedCommand(int action, int scope, int value, UUID groupId, BlockPos pos) {
        CHANNEL.sendToServer(new ScopedCommandPacket(action, scope, value, groupId, pos));
    }

    /**
     * A null castle id sends nothing, since the packet's encoder writes the UUID with no presence
     * flag.
     */
    public static void deleteCastle(UUID castleId) {
        if (castleId != null) CHANNEL.sendToServer(new CastleDeletePacket(castleId));
    }

    public static void requestGroupStatus(boolean autoSelectCurrent, UUID requestedCastle) {
        CHANNEL.sendToServer(new GroupStatusRequestPacket(autoSelectCurrent, requestedCastle));
    }

    public static void mutateGroup(int mutation, int slot, String value) {
        // Null becomes an empty string so the encoder always has a string to write; the server
        // treats a blank name as nothing to create.
        CHANNEL.sendToServer(new GroupMutationPacket(mutation, slot, value == null ? "" : value));
    }

    public static void requestEntityGroupContext(int entityId) {
        CHANNEL.sendToServer(new EntityGroupContextRequestPacket(entityId));
    }

    public static void respondToGroupTransfer(UUID requestId, boolean accepted) {
        CHANNEL.sendToServer(new GroupTransferResponsePacket(requestId, accepted));
    }

    /**
     * Each decoder below must read fields in exactly the order its encoder writes them. Here the
     * optional castle id is preceded by a presence flag.
     */
    private record GroupStatusRequestPacket(boolean autoSelectCurrent, UUID requestedCastle) {
        static void encode(GroupStatusRequestPacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.autoSelectCurrent);
            b.writeBoolean(p.requestedCastle != null);
            if (p.requestedCastle != null) b.writeUUID(p.requestedCastle);
        }
        static GroupStatusRequestPacket decode(FriendlyByteBuf b) {
            boolean a = b.readBoolean();
            // The auto-select flag is read before the presence flag, matching encode.
            return new GroupStatusRequestPacket(a, b.readBoolean() ? b.readUUID() : null);
        }
    }

    private record GroupMutationPacket(int mutation, int slot, String value) {
        static void encode(GroupMutationPacket p, FriendlyByteBuf b) {
            // The value string is capped at 48 characters on both sides, so the encode and decode
            // limits must stay equal.
            b.writeVarInt(p.mutation); b.writeVarInt(p.slot); b.writeUtf(p.value, 48);
        }
        static GroupMutationPacket decode(FriendlyByteBuf b) {
            return new GroupMutationPacket(b.readVarInt(), b.readVarInt(), b.readUtf(48));
        }
    }

    private record EntityGroupContextRequestPacket(int entityId) {
        static void encode(EntityGroupContextRequestPacket p, FriendlyByteBuf b) {
            b.writeVarInt(p.entityId);
        }
        static EntityGroupContextRequestPacket decode(FriendlyByteBuf b) {
            return new EntityGroupContextRequestPacket(b.readVarInt());
        }
    }

    private record CastleDeletePacket(UUID castleId) {
        static void encode(CastleDeletePacket p, FriendlyByteBuf b) {
            b.writeUUID(p.castleId);
        }
        static CastleDeletePacket decode(FriendlyByteBuf b) {
            return new CastleDeletePacket(b.readUUID());
        }
    }

    private record GroupTransferResponsePacket(UUID requestId, boolean accepted) {
        static void encode(GroupTransferResponsePacket p, FriendlyByteBuf b) {
            b.writeUUID(p.requestId);
            b.writeBoolean(p.accepted);
        }

        static GroupTransferResponsePacket decode(FriendlyByteBuf b) {
            return new GroupTransferResponsePacket(b.readUUID(), b.readBoolean());
        }
    }

    /**
     * The payload is a length-prefixed byte array whose inner layout depends on kind and is built
     * by the send methods above.
     */
    private record SnapshotPacket(int kind, byte[] payload) {
        static void encode(SnapshotPacket p, FriendlyByteBuf b) { b.writeVarInt(p.kind); b.writeByteArray(p.payload); }
        static SnapshotPacket decode(FriendlyByteBuf b) { return new SnapshotPacket(b.readVarInt(), b.readByteArray()); }
    }

    /**
     * All three fields are varints, and a negative value is still carried, in five bytes.
     */
    private record EntityCommandPacket(int action, int entityId, int value) {
        static void encode(EntityCommandPacket p, FriendlyByteBuf b) {
            b.writeVarInt(p.action); b.writeVarInt(p.entityId); b.writeVarInt(p.value);
        }
        static EntityCommandPacket decode(FriendlyByteBuf b) {
            return new EntityCommandPacket(b.readVarInt(), b.readVarInt(), b.readVarInt());
        }
    }

    private record BodyguardStartPacket(int generalEntityId) {
        static void encode(BodyguardStartPacket p, FriendlyByteBuf b) { b.writeVarInt(p.generalEntityId); }
        static BodyguardStartPacket decode(FriendlyByteBuf b) { return new BodyguardStartPacket(b.readVarInt()); }
    }

    private record BodyguardSelectPacket(int targetEntityId, boolean remove) {
        static void encode(BodyguardSelectPacket p, FriendlyByteBuf b) {
            b.writeVarInt(p.targetEntityId); b.writeBoolean(p.remove);
        }
        static BodyguardSelectPacket decode(FriendlyByteBuf b) {
            return new BodyguardSelectPacket(b.readVarInt(), b.readBoolean());
        }
    }

    /**
     * Carries no data; the arrival of the packet alone ends the session.
     */
    private record BodyguardStopPacket() {
        static void encode(BodyguardStopPacket p, FriendlyByteBuf b) {}
        static BodyguardStopPacket decode(FriendlyByteBuf b) { return new BodyguardStopPacket(); }
    }

    /**
     * groupId and pos are optional, and each is preceded by a presence flag; GROUP_AREA_VOLLEY and
     * GROUP_MOVE_TO do nothing without pos.
     */
    private record ScopedCommandPacket(int action, int scope, int value, UUID groupId, BlockPos pos) {
        static void encode(ScopedCommandPacket p, FriendlyByteBuf b) {
            b.writeVarInt(p.action); b.writeVarInt(p.scope); b.writeVarInt(p.value);
            b.writeBoolean(p.groupId != null); if (p.groupId != null) b.writeUUID(p.groupId);
            b.writeBoolean(p.pos != null); if (p.pos != null) b.writeBlockPos(p.pos);
        }
        static ScopedCommandPacket decode(FriendlyByteBuf b) {
            int action = b.readVarInt(); int scope = b.readVarInt(); int value = b.readVarInt();
            UUID group = b.readBoolean() ? b.readUUID() : null;
            BlockPos pos = b.readBoolean() ? b.readBlockPos() : null;
            return new ScopedCommandPacket(action, scope, value, group, pos);
        }
    }
}
