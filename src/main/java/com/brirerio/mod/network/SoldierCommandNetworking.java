/*
 * Runs the server side of the soldier command overlay. registerServer installs one receiver per
 * client-to-server channel, and each receiver defers its work to the server thread. Command
 * packets take one of two paths. Single-soldier actions go through withOwnedSoldier by entity id.
 * Scope-wide actions act on the list built by resolveTargets, persist the chosen setting for the
 * scope, and most end by pushing a fresh snapshot from sendGroupStatus. Group mutations and
 * ownership transfers edit CommandGroupManager and SoldierRegistryManager and then reconcile
 * loaded soldiers. Two concurrent maps hold state across packets: pending group transfers, which
 * MUTATION_TRANSFER creates and GROUP_TRANSFER_RESPONSE consumes, and bodyguard edit sessions,
 * which go from START through SELECT to STOP.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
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
import com.brirerio.mod.npc.organization.CaptainCommandRelayService;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.CommandGroupType;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GeneralBodyguardService;
import com.brirerio.mod.npc.organization.GeneralCommandRelayService;
import com.brirerio.mod.npc.organization.GroupCastleTransferService;
import com.brirerio.mod.npc.organization.NpcSupplyCommandService;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;
import com.brirerio.mod.npc.organization.SoldierRegistryData;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SoldierCommandNetworking {
    /**
     * Channel ids. registerServer registers receivers for COMMAND, GROUP_STATUS_REQUEST,
     * GROUP_MUTATION, GROUP_TRANSFER_RESPONSE, ENTITY_GROUP_CONTEXT_REQUEST and the three
     * bodyguard channels. This class only sends on GROUP_STATUS_SNAPSHOT, GROUP_TRANSFER_CONFIRM
     * and ENTITY_GROUP_CONTEXT_SNAPSHOT.
     */
    public static final class_2960 COMMAND = BrireRio.id("soldier/command_overlay");
    public static final class_2960 GROUP_STATUS_REQUEST = BrireRio.id("soldier/group_status_request");
    public static final class_2960 GROUP_STATUS_SNAPSHOT = BrireRio.id("soldier/group_status_snapshot");
    public static final class_2960 GROUP_MUTATION = BrireRio.id("soldier/group_mutation");
    public static final class_2960 GROUP_TRANSFER_CONFIRM = BrireRio.id("soldier/group_transfer_confirm");
    public static final class_2960 GROUP_TRANSFER_RESPONSE = BrireRio.id("soldier/group_transfer_response");
    public static final class_2960 ENTITY_GROUP_CONTEXT_REQUEST = BrireRio.id("soldier/entity_group_context_request");
    public static final class_2960 ENTITY_GROUP_CONTEXT_SNAPSHOT = BrireRio.id("soldier/entity_group_context_snapshot");
    public static final class_2960 BODYGUARD_EDIT_START = BrireRio.id("soldier/bodyguard_edit_start");
    public static final class_2960 BODYGUARD_EDIT_SELECT = BrireRio.id("soldier/bodyguard_edit_select");
    public static final class_2960 BODYGUARD_EDIT_STOP = BrireRio.id("soldier/bodyguard_edit_stop");

    /**
     * Action codes travel as the first field of a COMMAND payload and are compared with ==, so
     * each value must stay unique and unchanged for anything that encodes them.
     */
    public static final int ACTION_SET_ORDER = 0;
    public static final int ACTION_SET_STANCE = 1;
    public static final int ACTION_ASSIGN_GROUP = 2;
    public static final int ACTION_MOVE_TO = 3;
    /**
     * For the per-entity actions (the ENTITY variants, MOVE_ENTITY_TO_PLAYER, FORGET_ENTITY_TARGET
     * and the bodyguard pair), value carries the entity id and extra carries the enum ordinal or
     * flag. For the scope-wide actions, value carries the ordinal or amount itself.
     */
    public static final int ACTION_SET_ENTITY_ORDER = 4;
    public static final int ACTION_SET_ENTITY_STANCE = 5;
    public static final int ACTION_MOVE_ENTITY_TO_PLAYER = 6;
    public static final int ACTION_FORGET_TARGETS = 7;
    public static final int ACTION_FORGET_ENTITY_TARGET = 8;
    public static final int ACTION_SET_FORMATION = 9;
    public static final int ACTION_SET_SHIELD_MODE = 10;
    public static final int ACTION_SET_ENTITY_SHIELD_MODE = 11;
    public static final int ACTION_ATTACK_TARGET = 12;
    public static final int ACTION_SUPPLY = 13;
    public static final int ACTION_HOLD_FIRE = 14;
    public static final int ACTION_FORMATION_SPACING = 15;
    public static final int ACTION_ALIGN_FORMATION = 16;
    public static final int ACTION_AREA_VOLLEY = 17;
    public static final int ACTION_SET_ENTITY_HOLD_FIRE = 18;
    public static final int ACTION_MOUNT = 19;
    public static final int ACTION_DISMOUNT = 20;
    public static final int ACTION_MOUNT_ENTITY = 21;
    public static final int ACTION_DISMOUNT_ENTITY = 22;
    public static final int ACTION_SET_TARGET_PRIORITY = 23;
    public static final int ACTION_SET_ENTITY_TARGET_PRIORITY = 24;
    public static final int ACTION_ASSIGN_GENERAL_BODYGUARDS = 25;
    public static final int ACTION_CLEAR_GENERAL_BODYGUARDS = 26;
    public static final int ACTION_SET_ENTITY_PREFERRED_MELEE_WEAPON = 27;
    /**
     * Mutation codes are the first field of a GROUP_MUTATION payload, followed by a slot and a
     * string of at most 48 characters. The string's meaning depends on the code: a group name, a
     * soldier UUID, a castle UUID or "none", or a player name.
     */
    public static final int MUTATION_CREATE = 0;
    public static final int MUTATION_RENAME = 1;
    public static final int MUTATION_DELETE = 2;
    public static final int MUTATION_TRANSFER = 3;
    public static final int MUTATION_ASSIGN_MEMBER = 4;
    public static final int MUTATION_TRANSFER_CASTLE = 5;
    /** Nearby soldiers directly controlled by the player, ignoring group scope. */
    public static final int SCOPE_NEARBY = 0;
    /** Loaded soldiers of the currently selected castle. */
    public static final int SCOPE_CASTLE = 1;
    /** Loaded soldiers directly controlled by the player. */
    public static final int SCOPE_ALL_LOADED = 6;
    /** Loaded soldiers of the selected castle that belong to a group. */
    public static final int SCOPE_ALL_GROUPS = 7;
    /** Dynamic group scopes are encoded as 1000 + the visible group slot. */
    public static final int SCOPE_DYNAMIC_GROUP_BASE = 1000;

    /** Maps a visible group slot to its scope value (slot 1 -> 1001). */
    public static int scopeForGroupSlot(int slot) {
        // Any slot of zero or below maps to SCOPE_NEARBY rather than to a group scope. For
        // example, slot 0 gives 0 and slot 3 gives 1003.
        return slot <= 0 ? SCOPE_NEARBY : SCOPE_DYNAMIC_GROUP_BASE + slot;
    }

    /**
     * One outstanding offer to hand a group to another player. requestId repeats the map key so
     * the record is self-contained. createdAtMs is compared with
     * GROUP_TRANSFER_REQUEST_LIFETIME_MS only when the target answers.
     */
    private record PendingGroupTransfer(
            UUID requestId,
            UUID groupId,
            UUID sourcePlayerId,
            UUID targetPlayerId,
            long createdAtMs
    ) {
    }

    /**
     * Keyed by request id. Entries leave the map when a response with their id arrives, or when a
     * later request for the same group or the same target player replaces them. A concurrent map
     * is used because entries are touched from packet handlers.
     */
    private static final Map<UUID, PendingGroupTransfer> PENDING_GROUP_TRANSFERS = new ConcurrentHashMap<>();
    /**
     * Maps a player's UUID to the UUID of the general whose bodyguards they are editing. A second
     * START overwrites the earlier general, and STOP removes the entry.
     */
    private static final Map<UUID, UUID> BODYGUARD_EDIT_SESSIONS = new ConcurrentHashMap<>();
    /**
     * 60,000 ms is a 60-second window between creating a transfer request and the target's answer.
     */
    private static final long GROUP_TRANSFER_REQUEST_LIFETIME_MS = 60_000L;

    private SoldierCommandNetworking() {
    }

    /** Decoded fields of a {@link #COMMAND} packet. */
    private record CommandPacketData(
            int action,
            int scope,
            int value,
            int extra,
            UUID requestedGroupId,
            class_2338 moveTarget
    ) {
    }

    /**
     * Reads the variable-length {@link #COMMAND} payload. The move target is
     * encoded only for {@link #ACTION_MOVE_TO} and {@link #ACTION_AREA_VOLLEY}.
     */
    private static CommandPacketData readCommandPacket(class_2540 buf) {
        // Field order is fixed: action, scope, value and extra as four method_10816 reads. Next
        // come a boolean flag and, only if that flag is set, a group UUID. A position comes last,
        // and only for the two actions that need one.
        int action = buf.method_10816();
        int scope = buf.method_10816();
        int value = buf.method_10816();
        int extra = buf.method_10816();
        UUID requestedGroupId = buf.readBoolean() ? buf.method_10790() : null;
        // For every other action moveTarget stays null. The AREA_VOLLEY handler returns on null,
        // and the MOVE_TO branch requires a non-null value.
        class_2338 moveTarget = action == ACTION_MOVE_TO || action == ACTION_AREA_VOLLEY
                ? buf.method_10811() : null;
        return new CommandPacketData(action, scope, value, extra, requestedGroupId, moveTarget);
    }

    /**
     * Every receiver below reads its buffer fields before calling server.execute. The buffer
     * belongs to the receive callback, while the deferred body runs later on the server thread,
     * where the world and the managers are accessed.
     */
    public static void registerServer() {
        ServerPlayNetworking.registerGlobalReceiver(BODYGUARD_EDIT_START, (server, player, handler, buf, sender) -> {
            // The int is an entity id in the player's current world, resolved later with
            // method_8469.
            int generalEntityId = buf.method_10816();
            server.execute(() -> {
                // START opens a session only when four conditions hold: the id names a
                // MedievalSoldierEntity of rank GENERAL, the player may personally control it, and
                // method_5858 to it is at most 64.0. On any failure it returns without a message,
                // unlike SELECT, which reports invalid.
                class_1297 entity = player.method_51469().method_8469(generalEntityId);
                if (!(entity instanceof MedievalSoldierEntity general)
                        || general.getNpcRank() != NpcRank.GENERAL
                        || !SoldierControlPolicy.canPersonallyControl(player, general)
                        || player.method_5858(general) > 64.0D) {
                    return;
                }
                // The general is stored by UUID rather than entity id, so SELECT finds it again
                // through method_14190.
                BODYGUARD_EDIT_SESSIONS.put(player.method_5667(), general.method_5667());
                player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.general_bodyguard.editor_started"), false);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(BODYGUARD_EDIT_SELECT, (server, player, handler, buf, sender) -> {
            // The target entity id comes first, then a flag. true removes the guard from the
            // general and false assigns it.
            int targetEntityId = buf.method_10816();
            boolean remove = buf.readBoolean();
            server.execute(() -> {
                // A SELECT without an open session is ignored silently.
                UUID generalUuid = BODYGUARD_EDIT_SESSIONS.get(player.method_5667());
                if (generalUuid == null) {
                    return;
                }
                class_1297 generalEntity = player.method_51469().method_14190(generalUuid);
                class_1297 targetEntity = player.method_51469().method_8469(targetEntityId);
                // Rank and control are checked again on every select, so a session whose general
                // no longer qualifies yields the invalid message. The 64.0 limit is applied to the
                // guard being picked.
                if (!(generalEntity instanceof MedievalSoldierEntity general)
                        || !(targetEntity instanceof MedievalSoldierEntity guard)
                        || general.getNpcRank() != NpcRank.GENERAL
                        || !SoldierControlPolicy.canPersonallyControl(player, general)
                        || player.method_5858(guard) > 64.0D) {
                    player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.general_bodyguard.invalid"), true);
                    return;
                }

                // The service reports whether anything changed. That result and the remove flag
                // pick one of three keys: removed_selected, assigned_selected, or invalid when
                // nothing changed.
                boolean changed = remove
                        ? GeneralBodyguardService.removeSelected(player.method_51469(), general, guard)
                        : GeneralBodyguardService.assignSelected(player.method_51469(), general, guard);
                // These bodyguard messages pass true as the second argument, whereas most other
                // messages in this class pass false.
                player.method_7353(class_2561.method_43471(changed
                        ? remove
                                ? "message.medieval-machinery.general_bodyguard.removed_selected"
                                : "message.medieval-machinery.general_bodyguard.assigned_selected"
                        : "message.medieval-machinery.general_bodyguard.invalid"), true);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(BODYGUARD_EDIT_STOP, (server, player, handler, buf, sender) -> {
            // Ends the editing session. If no session exists this does nothing, and no reply is
            // sent.
            server.execute(() -> BODYGUARD_EDIT_SESSIONS.remove(player.method_5667()));
        });

        ServerPlayNetworking.registerGlobalReceiver(COMMAND, (server, player, handler, buf, sender) -> {
            // The decoded fields are copied into finals so the deferred lambda can capture them
            // after the buffer is gone.
            final CommandPacketData packet = readCommandPacket(buf);
            final int action = packet.action();
            final int scope = packet.scope();
            final int value = packet.value();
            final int extra = packet.extra();
            final UUID requestedGroupId = packet.requestedGroupId();
            final class_2338 moveTarget = packet.moveTarget();
            server.execute(() -> {
                // Dispatch order matters. ASSIGN_GROUP and the per-entity actions are handled
                // first, each through a single entity id, and each returns before resolveTargets
                // runs, so none of them scans the area. Only assignGroup among them sends a status
                // snapshot.
                if (action == ACTION_ASSIGN_GROUP) {
                    // For ASSIGN_GROUP, value is the soldier's entity id and extra is the visible
                    // group slot.
                    assignGroup(player, value, extra);
                    return;
                }
                if (action == ACTION_SET_ENTITY_ORDER) {
                    // extra is an NpcOrderType ordinal, and anything outside 0 to length minus 1
                    // is dropped. PATROL is refused with a message when the soldier has no route;
                    // any other order is set directly.
                    withOwnedSoldier(player, value, soldier -> {
                        NpcOrderType[] values = NpcOrderType.values();
                        if (extra < 0 || extra >= values.length) {
                            return;
                        }
                        NpcOrderType requested = values[extra];
                        if (requested == NpcOrderType.PATROL && !soldier.hasPatrolRoute()) {
                            player.method_7353(class_2561.method_43471(
                                    "message.medieval-machinery.patrol.no_route_single"), false);
                            return;
                        }
                        soldier.setOrderType(requested);
                    });
                    return;
                }
                if (action == ACTION_SET_ENTITY_STANCE) {
                    withOwnedSoldier(player, value, soldier -> {
                        // extra is an NpcCombatStance ordinal. Out-of-range values change nothing
                        // and send no message.
                        NpcCombatStance[] values = NpcCombatStance.values();
                        if (extra >= 0 && extra < values.length) {
                            soldier.setCombatStance(values[extra]);
                        }
                    });
                    return;
                }
                if (action == ACTION_MOVE_ENTITY_TO_PLAYER) {
                    // The destination is the player's method_24515 position at the moment the
                    // command runs, not a tracked target.
                    withOwnedSoldier(player, value, soldier -> soldier.setCommandDestination(player.method_24515()));
                    return;
                }
                if (action == ACTION_FORGET_ENTITY_TARGET) {
                    withOwnedSoldier(player, value, MedievalSoldierEntity::forgetCurrentTarget);
                    return;
                }
                if (action == ACTION_SET_ENTITY_SHIELD_MODE) {
                    withOwnedSoldier(player, value, soldier -> {
                        // extra is an NpcShieldMode ordinal and is bounds-checked the same way as
                        // the stance.
                        NpcShieldMode[] values = NpcShieldMode.values();
                        if (extra >= 0 && extra < values.length) {
                            soldier.setShieldMode(values[extra]);
                        }
                    });
                    return;
                }
                if (action == ACTION_SET_ENTITY_HOLD_FIRE) {
                    // Any non-zero extra turns hold fire on, and 0 turns it off.
                    withOwnedSoldier(player, value, soldier -> soldier.setHoldFire(extra != 0));
                    return;
                }
                if (action == ACTION_SET_ENTITY_TARGET_PRIORITY) {
                    withOwnedSoldier(player, value, soldier -> {
                        // extra is an NpcTargetPriority ordinal. Out-of-range values are ignored.
                        NpcTargetPriority[] priorities = NpcTargetPriority.values();
                        if (extra >= 0 && extra < priorities.length) {
                            soldier.setTargetPriority(priorities[extra]);
                        }
                    });
                    return;
                }
                if (action == ACTION_SET_ENTITY_PREFERRED_MELEE_WEAPON) {
                    withOwnedSoldier(player, value, soldier -> {
                        // Soldiers that do not support a preferred melee weapon are left untouched
                        // before the ordinal is even checked.
                        if (!soldier.supportsPreferredMeleeWeaponSelection()) {
                            return;
                        }
                        NpcPreferredMeleeWeapon[] weapons = NpcPreferredMeleeWeapon.values();
                        if (extra >= 0 && extra < weapons.length) {
                            soldier.setPreferredMeleeWeapon(weapons[extra]);
                        }
                    });
                    return;
                }
                if (action == ACTION_MOUNT_ENTITY) {
                    withOwnedSoldier(player, value, MedievalSoldierEntity::commandMountNearby);
                    return;
                }
                if (action == ACTION_DISMOUNT_ENTITY) {
                    withOwnedSoldier(player, value, MedievalSoldierEntity::commandDismount);
                    return;
                }
                // The entity named by value must be a GENERAL, or nothing happens. The count
                // returned by assignNearest picks the assigned or none key and is also passed as
                // the message argument, so 0 produces the none message.
                if (action == ACTION_ASSIGN_GENERAL_BODYGUARDS) {
                    withOwnedSoldier(player, value, general -> {
                        if (general.getNpcRank() != NpcRank.GENERAL) {
                            return;
                        }
                        int assigned = GeneralBodyguardService.assignNearest(player.method_51469(), general);
                        player.method_7353(class_2561.method_43469(assigned > 0
                                        ? "message.medieval-machinery.general_bodyguard.assigned"
                                        : "message.medieval-machinery.general_bodyguard.none",
                                assigned), false);
                    });
                    return;
                }
                if (action == ACTION_CLEAR_GENERAL_BODYGUARDS) {
                    withOwnedSoldier(player, value, general -> {
                        if (general.getNpcRank() != NpcRank.GENERAL) {
                            return;
                        }
                        // Unlike assign, the cleared message is always sent, with the removed
                        // count as its argument, even when that count is 0.
                        int removed = GeneralBodyguardService.clear(player.method_51469(), general);
                        player.method_7353(class_2561.method_43469(
                                "message.medieval-machinery.general_bodyguard.cleared", removed), false);
                    });
                    return;
                }

                // Every remaining action works on the scope's target list. Mount, supply, attack,
                // forget, hold fire, spacing, align, volley, formation and shield each deal with
                // an empty list themselves, so the generic no_soldiers message further down only
                // reaches order, stance, priority, move and unknown codes.
                List<MedievalSoldierEntity> targets = resolveTargets(player, scope, requestedGroupId);
                // Success is counted per soldier from the boolean each command returns. If at
                // least one changed, scope feedback is sent; otherwise the player gets the mount
                // or dismount none message.
                if (action == ACTION_MOUNT || action == ACTION_DISMOUNT) {
                    int changed = 0;
                    for (MedievalSoldierEntity soldier : targets) {
                        boolean ok = action == ACTION_MOUNT
                                ? soldier.commandMountNearby()
                                : soldier.commandDismount();
                        if (ok) {
                            changed++;
                        }
                    }
                    if (changed > 0) {
                        SoldierCommandScopeResolver.sendCommandFeedback(player, scope, action == ACTION_MOUNT
                                ? "message.medieval-machinery.command.chat.mount"
                                : "message.medieval-machinery.command.chat.dismount");
                    } else {
                        player.method_7353(class_2561.method_43471(action == ACTION_MOUNT
                                ? "message.medieval-machinery.command.mount.none"
                                : "message.medieval-machinery.command.dismount.none"), false);
                    }
                    return;
                }
                if (action == ACTION_SUPPLY) {
                    // value must equal the SUPPLY ordinal, or the packet is dropped silently. Each
                    // soldier whose requestSupply returns true is counted. If none do, the player
                    // is told no_chest; otherwise scope feedback follows.
                    if (value != NpcSupplyRequest.SUPPLY.ordinal()) {
                        return;
                    }
                    int assigned = 0;
                    for (MedievalSoldierEntity soldier : targets) {
                        if (NpcSupplyCommandService.requestSupply(soldier)) {
                            assigned++;
                        }
                    }
                    if (assigned <= 0) {
                        player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.supply.no_chest"), false);
                    } else {
                        SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                                "message.medieval-machinery.command.chat.supply");
                    }
                    return;
                }
                if (action == ACTION_ATTACK_TARGET) {
                    // Attack handling is delegated entirely, and value is passed through
                    // unchanged. No status snapshot is sent from here.
                    SoldierAttackCommandHandler.apply(player, scope, value, targets);
                    return;
                }
                // The forget feedback is sent even when the target list is empty.
                if (action == ACTION_FORGET_TARGETS) {
                    for (MedievalSoldierEntity soldier : targets) {
                        soldier.forgetCurrentTarget();
                    }
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                            "message.medieval-machinery.command.chat.forget_targets");
                    return;
                }
                if (action == ACTION_HOLD_FIRE) {
                    // Any non-zero value means hold. When releasing, stopStrategicAreaFire runs on
                    // each soldier before hold fire is cleared. When holding, only the flag is
                    // set.
                    boolean hold = value != 0;
                    for (MedievalSoldierEntity soldier : targets) {
                        if (!hold) {
                            soldier.stopStrategicAreaFire();
                        }
                        soldier.setHoldFire(hold);
                    }
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope, hold
                            ? "message.medieval-machinery.command.chat.hold_fire"
                            : "message.medieval-machinery.command.chat.fire_at_will");
                    sendGroupStatus(player);
                    return;
                }
                if (action == ACTION_FORMATION_SPACING) {
                    for (MedievalSoldierEntity soldier : targets) {
                        // value is a signed step handed to every soldier. Any negative value
                        // reports tighter, while zero or a positive value reports wider.
                        soldier.adjustFormationSpacing(value);
                    }
                    // The first target's formation decides whether the whole list is reassembled.
                    // If that soldier is FREE, no one is reassembled, even if other targets hold a
                    // formation.
                    NpcFormation formation = targets.isEmpty()
                            ? NpcFormation.FREE
                            : targets.get(0).getFormation();
                    if (formation != NpcFormation.FREE) {
                        assembleFormationNow(player, targets, formation);
                    }
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope, value < 0
                            ? "message.medieval-machinery.command.chat.formation_tighter"
                            : "message.medieval-machinery.command.chat.formation_wider");
                    return;
                }
                if (action == ACTION_ALIGN_FORMATION) {
                    for (MedievalSoldierEntity soldier : targets) {
                        // Every target takes the player's method_36454 value as its facing, the
                        // same value the formation planners receive. Reassembly then lines the
                        // soldiers up to it.
                        soldier.setFormationFacingYaw(player.method_36454());
                    }
                    NpcFormation formation = targets.isEmpty()
                            ? NpcFormation.FREE
                            : targets.get(0).getFormation();
                    if (formation != NpcFormation.FREE) {
                        assembleFormationNow(player, targets, formation);
                    }
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                            "message.medieval-machinery.command.chat.align_formation");
                    return;
                }
                if (action == ACTION_AREA_VOLLEY) {
                    if (moveTarget == null) {
                        return;
                    }
                    // The volley centre comes from method_24953 applied to the target position.
                    // 3.5 is passed to the service as its area argument, and the return value
                    // counts the soldiers that began firing.
                    class_243 center = class_243.method_24953(moveTarget);
                    int fired = SoldierAreaFireCommandService.start(targets, center, 3.5D);
                    if (fired > 0) {
                        SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                                "message.medieval-machinery.command.chat.area_volley");
                        sendGroupStatus(player);
                    } else {
                        player.method_7353(class_2561.method_43471(
                                "message.medieval-machinery.command.area_volley.none"), false);
                    }
                    return;
                }
                if (action == ACTION_SET_FORMATION) {
                    // value is an NpcFormation ordinal. If it is out of range, nothing is set or
                    // persisted, but a status snapshot is still sent and no feedback message goes
                    // out.
                    NpcFormation[] values = NpcFormation.values();
                    if (value >= 0 && value < values.length) {
                        NpcFormation formation = values[value];
                        for (MedievalSoldierEntity soldier : targets) {
                            soldier.setFormation(formation);
                        }
                        // The formation is saved for the scope and each target's formation
                        // revision is marked as applied. Only then does a non-FREE formation
                        // trigger immediate reassembly into slots.
                        SoldierCommandGroupPersistence.persistFormation(player, scope, formation);
                        SoldierCommandGroupPersistence.markFormationRevisionApplied(player.method_51469(), targets);
                        if (formation != NpcFormation.FREE) {
                            assembleFormationNow(player, targets, formation);
                        }
                    }
                    sendGroupStatus(player);
                    return;
                }
                if (action == ACTION_SET_SHIELD_MODE) {
                    // The shield mode is applied, persisted for the scope and marked as applied on
                    // the targets, in the same order as the formation branch.
                    NpcShieldMode[] values = NpcShieldMode.values();
                    if (value >= 0 && value < values.length) {
                        NpcShieldMode mode = values[value];
                        for (MedievalSoldierEntity soldier : targets) {
                            soldier.setShieldMode(mode);
                        }
                        SoldierCommandGroupPersistence.persistShieldMode(player, scope, mode);
                        SoldierCommandGroupPersistence.markShieldRevisionApplied(player.method_51469(), targets);
                    }
                    // The feedback key depends only on whether value equals the RAISED ordinal.
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                            value == NpcShieldMode.RAISED.ordinal()
                            ? "message.medieval-machinery.command.chat.shields_up"
                            : "message.medieval-machinery.command.chat.shields_down");
                    sendGroupStatus(player);
                    return;
                }
                // Reached only by SET_ORDER, SET_STANCE, SET_TARGET_PRIORITY, MOVE_TO and
                // unrecognised codes. An empty list stops these with no_soldiers and without a
                // status snapshot.
                if (targets.isEmpty()) {
                    player.method_7353(
                            class_2561.method_43471("message.medieval-machinery.command.no_soldiers"), false);
                    return;
                }
                if (action == ACTION_SET_ORDER) {
                    NpcOrderType[] values = NpcOrderType.values();
                    if (value >= 0 && value < values.length) {
                        NpcOrderType requested = values[value];
                        // Patrol is applied only to soldiers that have a route, and the rest are
                        // counted as skipped. The order is persisted only if at least one soldier
                        // started. For example, 5 targets of which 3 have routes give started 3
                        // and skipped 2, which sends group_partial with 3 and 2. All 5 with routes
                        // send the normal patrol feedback, and none sends no_route_group.
                        if (requested == NpcOrderType.PATROL) {
                            int started = 0;
                            int skipped = 0;
                            for (MedievalSoldierEntity soldier : targets) {
                                if (soldier.hasPatrolRoute()) {
                                    soldier.cancelTemporarySupplyForNewCommand();
                                    soldier.setOrderType(NpcOrderType.PATROL);
                                    started++;
                                } else {
                                    skipped++;
                                }
                            }
                            if (started > 0) {
                                SoldierCommandGroupPersistence.persistOrder(player, scope, NpcOrderType.PATROL);
                                // The revision is marked on the whole target list, skipped
                                // soldiers included.
                                SoldierCommandGroupPersistence.markOrderRevisionApplied(player.method_51469(),
                                        targets);
                            }
                            if (started == 0) {
                                player.method_7353(class_2561.method_43471(
                                        "message.medieval-machinery.patrol.no_route_group"), false);
                            } else if (skipped > 0) {
                                player.method_7353(class_2561.method_43469(
                                        "message.medieval-machinery.patrol.group_partial",
                                        started, skipped), false);
                            } else {
                                SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                                        "message.medieval-machinery.command.chat.patrol");
                            }
                            sendGroupStatus(player);
                            return;
                        }
                        // For any order other than patrol, each soldier's temporary supply trip is
                        // cancelled before the new order is set.
                        for (MedievalSoldierEntity soldier : targets) {
                            soldier.cancelTemporarySupplyForNewCommand();
                            soldier.setOrderType(requested);
                        }
                        SoldierCommandGroupPersistence.persistOrder(player, scope, requested);
                        SoldierCommandGroupPersistence.markOrderRevisionApplied(player.method_51469(), targets);
                    }
                } else if (action == ACTION_SET_STANCE) {
                    NpcCombatStance[] values = NpcCombatStance.values();
                    if (value >= 0 && value < values.length) {
                        NpcCombatStance stance = values[value];
                        for (MedievalSoldierEntity soldier : targets) {
                            soldier.setCombatStance(stance);
                        }
                        SoldierCommandGroupPersistence.persistCombatStance(player, scope, stance);
                        SoldierCommandGroupPersistence.markCombatStanceRevisionApplied(player.method_51469(),
                                targets);
                    }
                } else if (action == ACTION_SET_TARGET_PRIORITY) {
                    // Target priority is applied to the targets only. It is not persisted for the
                    // scope and has no feedback message of its own, so only the final status
                    // snapshot follows.
                    NpcTargetPriority[] values = NpcTargetPriority.values();
                    if (value >= 0 && value < values.length) {
                        NpcTargetPriority priority = values[value];
                        for (MedievalSoldierEntity soldier : targets) {
                            soldier.setTargetPriority(priority);
                        }
                    }
                } else if (action == ACTION_MOVE_TO && moveTarget != null) {
                    // Soldiers are spread into formation slots around the clicked position. The
                    // scope then records HOLD_POSITION, not MOVE_TO_POSITION, as its persisted
                    // order.
                    applyMoveTargetsWithFormation(player, targets, moveTarget);
                    SoldierCommandGroupPersistence.persistOrder(player, scope, NpcOrderType.HOLD_POSITION);
                    SoldierCommandGroupPersistence.markOrderRevisionApplied(player.method_51469(), targets);
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                            "message.medieval-machinery.command.chat.move");
                    sendGroupStatus(player);
                    return;
                }
                // These switch expressions have no default, so they must name every enum constant;
                // a constant added to NpcOrderType or NpcCombatStance makes them fail to compile
                // until a key is given. Feedback is sent only for an in-range value.
                if (action == ACTION_SET_ORDER && value >= 0 && value < NpcOrderType.values().length) {
                    NpcOrderType order = NpcOrderType.values()[value];
                    String key = switch (order) {
                        case IDLE -> "message.medieval-machinery.command.chat.wander";
                        case FOLLOW -> "message.medieval-machinery.command.chat.follow";
                        case HOLD_POSITION -> "message.medieval-machinery.command.chat.hold";
                        case PATROL -> "message.medieval-machinery.command.chat.patrol";
                        case RETURN_TO_GARRISON -> "message.medieval-machinery.command.chat.return";
                        case MOVE_TO_POSITION -> "message.medieval-machinery.command.chat.move";
                        case WORK -> "message.medieval-machinery.command.chat.work";
                        case OBSERVATION_POINT -> "message.medieval-machinery.command.chat.observe";
                    };
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope, key);
                } else if (action == ACTION_SET_STANCE && value >= 0 && value < NpcCombatStance.values().length) {
                    NpcCombatStance stance = NpcCombatStance.values()[value];
                    String key = switch (stance) {
                        case PASSIVE -> "message.medieval-machinery.command.chat.passive";
                        case NEUTRAL -> "message.medieval-machinery.command.chat.neutral";
                        case AGGRESSIVE -> "message.medieval-machinery.command.chat.aggressive";
                        case RAID -> "message.medieval-machinery.command.chat.raid";
                    };
                    SoldierCommandScopeResolver.sendCommandFeedback(player, scope, key);
                }
                // Order, stance, priority and unrecognised actions all end here with a fresh
                // snapshot.
                sendGroupStatus(player);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ENTITY_GROUP_CONTEXT_REQUEST, (server, player, handler, buf, sender) -> {
            // The int is the entity id whose group context the client wants. Validation and the
            // reply happen in sendEntityGroupContext.
            int entityId = buf.method_10816();
            server.execute(() -> sendEntityGroupContext(player, entityId));
        });
        ServerPlayNetworking.registerGlobalReceiver(GROUP_STATUS_REQUEST, (server, player, handler, buf, sender) -> {
            // The payload is an auto-select flag followed by an optional castle UUID behind a
            // presence flag. The selection is updated before the snapshot is built, so the
            // snapshot already reflects it.
            boolean autoSelectCurrent = buf.readBoolean();
            UUID requestedCastle = buf.readBoolean() ? buf.method_10790() : null;
            server.execute(() -> {
                SoldierCommandScopeResolver.selectCastle(player, requestedCastle, autoSelectCurrent);
                sendGroupStatus(player);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(GROUP_TRANSFER_RESPONSE, (server, player, handler, buf, sender) -> {
            UUID requestId = buf.method_10790();
            boolean accepted = buf.readBoolean();
            server.execute(() -> {
                // The entry is removed before any check, so each request id can be acted on at
                // most once, whatever the outcome. Only the player named as target can complete
                // it.
                PendingGroupTransfer pending = PENDING_GROUP_TRANSFERS.remove(requestId);
                if (pending == null || !pending.targetPlayerId().equals(player.method_5667())) {
                    return;
                }
                // The requester is looked up among online players by UUID. If they have left, the
                // response is dropped and no one is told.
                class_3222 source = server.method_3760().method_14602(pending.sourcePlayerId());
                if (source == null) {
                    return;
                }
                // Expiry is judged only now. For example, a request created at time t and answered
                // at t plus 61,000 ms exceeds 60,000, so the requester gets the expired message
                // and nothing changes.
                if (System.currentTimeMillis() - pending.createdAtMs() > GROUP_TRANSFER_REQUEST_LIFETIME_MS) {
                    source.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.command.group_transfer_expired"), false);
                    return;
                }
                if (!accepted) {
                    // A decline is reported to the requester with the responder's profile name as
                    // the argument.
                    source.method_7353(class_2561.method_43469(
                            "message.medieval-machinery.command.group_transfer_declined",
                            player.method_7334().getName()), false);
                    return;
                }

                class_3218 sourceWorld = source.method_51469();
                CommandGroupManager manager = CommandGroupManager.get(sourceWorld);
                // Group data is read from the requester's world, and the group must still exist
                // and still be owned by the requester at answer time.
                CommandGroupData group = manager.get(pending.groupId());
                if (group == null || !group.getOwnerId().equals(source.method_5667())) {
                    source.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.command.group_transfer_invalid"), false);
                    return;
                }
                // When the group belongs to a castle that GarrisonManager still knows, both
                // players must be kingdom members of it. A group without a castle, or whose castle
                // is missing, skips this check.
                GarrisonData transferCastle = group.getCastleId() == null ? null
                        : GarrisonManager.get(sourceWorld).get(group.getCastleId());
                if (transferCastle != null
                        && (!CastleAccessPolicy.isKingdomMember(sourceWorld, source, transferCastle)
                        || !CastleAccessPolicy.isKingdomMember(sourceWorld, player, transferCastle))) {
                    source.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.command.group_transfer_invalid"), false);
                    return;
                }

                // The member ids are copied before transferGroup runs, so the registry loop below
                // works from the membership as it stood at transfer time. LinkedHashSet keeps the
                // copy's iteration order.
                Set<UUID> transferredMembers = new LinkedHashSet<>(group.getSoldierIds());
                UUID castleId = group.getCastleId();
                // transferGroup returns the id of the group now owned by the responder, or null on
                // failure. Each registry record is then rewritten with the new owner, the
                // unchanged castle and that returned id.
                UUID targetGroup = manager.transferGroup(group.getId(), source.method_5667(), player.method_5667());
                if (targetGroup == null) {
                    source.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.command.group_transfer_invalid"), false);
                    return;
                }
                SoldierRegistryManager registry = SoldierRegistryManager.get(sourceWorld);
                for (UUID soldierId : transferredMembers) {
                    registry.updateMembership(soldierId, player.method_5667(), castleId, targetGroup);
                }
                // Loaded soldiers are reconciled around the requester, not around the responder.
                applyPendingTransfersToLoaded(source);
                source.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.command.group_transferred",
                        group.getName(), player.method_7334().getName()), false);
                player.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.command.group_transfer_received",
                        group.getName(), source.method_7334().getName()), false);
                // Both players get a snapshot, since each one's group list changed.
                sendGroupStatus(source);
                sendGroupStatus(player);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(GROUP_MUTATION, (server, player, handler, buf, sender) -> {
            int mutation = buf.method_10816();
            int slot = buf.method_10816();
            // The string is read with a limit of 48 characters. Its meaning depends on the
            // mutation code.
            String value = buf.method_10800(48);
            server.execute(() -> {
                mutateGroup(player, mutation, slot, value);
                sendGroupStatus(player);
            });
        });
    }

    /**
     * Every mutation needs a selected castle and does nothing without one. The group for the slot
     * is resolved up front; CREATE and ASSIGN_MEMBER ignore it, while rename, delete and both
     * transfers require it.
     */
    private static void mutateGroup(class_3222 player, int mutation, int slot, String value) {
        class_3218 world = player.method_51469();
        UUID castleId = SoldierCommandScopeResolver.selectedCastle(player);
        if (castleId == null) {
            return;
        }
        CommandGroupManager manager = CommandGroupManager.get(world);
        CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot);
        if (mutation == MUTATION_CREATE) {
            // The name is trimmed, and a blank name creates nothing. Selecting the unassigned
            // pseudo-castle creates a group with a null castle.
            String clean = value == null ? "" : value.trim();
            if (clean.isEmpty()) {
                return;
            }
            manager.createCustomGroup(SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)
                    ? null : castleId, player.method_5667(), clean);
            return;
        }
        if (mutation == MUTATION_ASSIGN_MEMBER) {
            final UUID soldierId;
            // value must parse as a soldier UUID. A malformed string ends the mutation silently,
            // and catching Exception also covers IllegalArgumentException.
            try {
                soldierId = UUID.fromString(value);
            } catch (Exception ignored) {
                return;
            }
            SoldierRegistryManager registry = SoldierRegistryManager.get(world);
            // The soldier must appear in the registry as owned by this player in the selected
            // castle. It does not need to be loaded.
            SoldierRegistryData record = SoldierCommandScopeResolver.ownedSoldierInCastle(world, player,
                    castleId, soldierId);
            if (record == null) {
                return;
            }
            UUID targetGroupId = null;
            // A slot of 0 or below removes the soldier from any group. A positive slot must
            // resolve to a visible group or nothing happens.
            if (slot > 0) {
                CommandGroupData targetGroup = SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot);
                if (targetGroup == null) {
                    return;
                }
                targetGroupId = targetGroup.getId();
            }
            // The assignment is queued with the group manager and also written to the registry.
            // Loaded soldiers near the player are reconciled last, after both writes.
            manager.queueAssignment(soldierId, player.method_5667(), castleId, targetGroupId);
            registry.updateMembership(soldierId, player.method_5667(), castleId, targetGroupId);
            applyPendingTransfersToLoaded(player);
            return;
        }
        // Rename, delete and both transfer kinds all need a group at the given slot.
        if (group == null) {
            return;
        }

        if (mutation == MUTATION_RENAME) {
            // Only CUSTOM groups can be renamed or deleted, and other types are skipped silently.
            // The rename passes value untrimmed, unlike create.
            if (group.getType() == CommandGroupType.CUSTOM) {
                manager.rename(group.getId(), player.method_5667(), value);
            }
        } else if (mutation == MUTATION_DELETE) {
            if (group.getType() == CommandGroupType.CUSTOM) {
                // The member set is read before deleteGroup. Each listed soldier's registry record
                // is then set to this castle with no group, and loaded soldiers are reconciled.
                Set<UUID> members = group.getSoldierIds();
                manager.deleteGroup(group.getId(), player.method_5667());
                SoldierRegistryManager registry = SoldierRegistryManager.get(world);
                for (UUID soldierId : members) {
                    registry.updateMembership(soldierId, player.method_5667(), castleId, null);
                }
                applyPendingTransfersToLoaded(player);
            }
        } else if (mutation == MUTATION_TRANSFER_CASTLE) {
            // Castle transfer needs admin rights on the group's current castle when that castle
            // exists. value "none", in any letter case, means no destination castle. Any other
            // value must be a castle UUID the player can also administer, and a malformed UUID
            // ends silently.
            GarrisonData sourceCastle = group.getCastleId() == null ? null
                    : GarrisonManager.get(world).get(group.getCastleId());
            if (sourceCastle != null && !CastleAccessPolicy.canAdminister(
                    world, player, sourceCastle)) {
                player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.command.castle_admin_required"), false);
                return;
            }
            UUID destinationCastle = null;
            if (!"none".equalsIgnoreCase(value)) {
                try {
                    destinationCastle = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                GarrisonData destination = GarrisonManager.get(world).get(destinationCastle);
                if (destination == null || !CastleAccessPolicy.canAdminister(
                        world, player, destination)) {
                    player.method_7353(class_2561.method_43471(
                            "message.medieval-machinery.command.castle_admin_required"), false);
                    return;
                }
            }
            UUID oldCastle = group.getCastleId();
            GarrisonManager garrisons = GarrisonManager.get(world);
            // When both the old and the new castle exist, the move is handed to
            // GroupCastleTransferService and only its result is reported. Results other than the
            // three named ones map to the invalid key.
            if (destinationCastle != null && oldCastle != null) {
                GroupCastleTransferService.StartResult result =
                        GroupCastleTransferService.request(world, group, player.method_5667(), destinationCastle);
                String key = switch (result) {
                    case STARTED -> "message.medieval-machinery.group_castle_transfer.started";
                    case MEMBERS_NOT_LOADED -> "message.medieval-machinery.group_castle_transfer.members_not_loaded";
                    case ALREADY_ACTIVE -> "message.medieval-machinery.group_castle_transfer.already_active";
                    default -> "message.medieval-machinery.group_castle_transfer.invalid";
                };
                player.method_7353(class_2561.method_43471(key), false);
                sendGroupStatus(player);
                return;
            }
            // This path covers moves into or out of no castle. A false result from
            // assignGroupToCastle ends the mutation without a message.
            if (!manager.assignGroupToCastle(group.getId(), player.method_5667(), destinationCastle)) {
                return;
            }
            SoldierRegistryManager registry = SoldierRegistryManager.get(world);
            // Each member leaves the old garrison, and its registry record is written with the
            // destination castle (null for "none") and this group's id. Loaded members are then
            // moved to the destination by reconcileMembership.
            for (UUID soldierId : group.getSoldierIds()) {
                if (oldCastle != null) {
                    garrisons.unregisterSoldier(oldCastle, soldierId);
                }
                registry.updateMembership(soldierId, player.method_5667(), destinationCastle, group.getId());
            }
            // Loaded soldiers are searched in a 300.0 area around the player and picked by
            // membership in the group's current soldier set.
            class_238 transferArea = player.method_5829().method_1014(300.0D);
            for (MedievalSoldierEntity soldier : world.method_8390(MedievalSoldierEntity.class, transferArea,
                    npc -> group.getSoldierIds().contains(npc.method_5667()))) {
                soldier.getNpcIdentity().setCastleId(null);
                soldier.getNpcIdentity().setSquadId(group.getId());
                soldier.setHomePosition(null);
                soldier.applyCastleDisplayName("-");
                manager.reconcileMembership(soldier);
            }
            sendGroupStatus(player);
            return;
        } else if (mutation == MUTATION_TRANSFER) {
            // The requester must be a kingdom member of the group's castle, if it has one.
            // Otherwise the no_source_access message is sent.
            GarrisonData groupCastle = group.getCastleId() == null ? null
                    : GarrisonManager.get(world).get(group.getCastleId());
            if (groupCastle != null && !CastleAccessPolicy.isKingdomMember(world, player, groupCastle)) {
                player.method_7353(class_2561.method_43471(
                        "message.medieval-machinery.command.group_transfer_no_source_access"), false);
                return;
            }
            class_3222 target = null;
            // value is matched case-insensitively against the profile names of online players, and
            // the first match in the player list is used.
            for (class_3222 candidate : player.method_5682().method_3760().method_14571()) {
                if (candidate.method_7334().getName().equalsIgnoreCase(value)) {
                    target = candidate;
                    break;
                }
            }
            if (target == null) {
                player.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.command.group_transfer_player_missing", value), false);
                return;
            }
            GarrisonData transferCastle = group.getCastleId() == null ? null
                    : GarrisonManager.get(world).get(group.getCastleId());
            // The recipient must also be a kingdom member of the group's castle. Groups with no
            // castle skip this check.
            if (transferCastle != null && !CastleAccessPolicy.isKingdomMember(world, target, transferCastle)) {
                player.method_7353(class_2561.method_43469(
                        "message.medieval-machinery.command.group_transfer_no_access",
                        target.method_7334().getName()), false);
                return;
            }
            UUID targetPlayerId = target.method_5667();
            // Earlier offers for the same group or to the same recipient are dropped, so each
            // group and each recipient has at most one outstanding offer.
            PENDING_GROUP_TRANSFERS.values().removeIf(pending ->
                    pending.groupId().equals(group.getId()) || pending.targetPlayerId().equals(targetPlayerId));
            UUID requestId = UUID.randomUUID();
            PENDING_GROUP_TRANSFERS.put(requestId, new PendingGroupTransfer(
                    requestId, group.getId(), player.method_5667(), targetPlayerId, System.currentTimeMillis()));
            // The confirmation payload is the request id, the requester's name (at most 32), the
            // group name (at most 64) and the member count. The recipient answers on
            // GROUP_TRANSFER_RESPONSE with that id.
            class_2540 out = PacketByteBufs.create();
            out.method_10797(requestId);
            out.method_10788(player.method_7334().getName(), 32);
            out.method_10788(group.getName(), 64);
            out.method_10804(group.getSoldierIds().size());
            ServerPlayNetworking.send(target, GROUP_TRANSFER_CONFIRM, out);
            player.method_7353(class_2561.method_43469(
                    "message.medieval-machinery.command.group_transfer_sent",
                    group.getName(), target.method_7334().getName()), false);
        }
    }

    /**
     * Every living soldier in a 256.0 area around the player is reconciled, whoever owns it, so
     * queued assignments and registry changes reach loaded entities.
     */
    private static void applyPendingTransfersToLoaded(class_3222 player) {
        class_3218 world = player.method_51469();
        CommandGroupManager manager = CommandGroupManager.get(world);
        class_238 area = player.method_5829().method_1014(256.0D);
        for (MedievalSoldierEntity soldier : world.method_8390(MedievalSoldierEntity.class, area,
                soldier -> soldier.method_5805())) {
            manager.reconcileMembership(soldier);
        }
    }

    private static void assignGroup(class_3222 player, int entityId, int slot) {
        // Slots outside 0 to 512 are rejected before the entity is looked up. Slot 0 means no
        // group.
        if (slot < 0 || slot > 512) {
            return;
        }
        class_1297 entity = player.method_51469().method_8469(entityId);
        // The method_5858 limit here is 65,536.0, a much looser bound than the 64.0 used by the
        // other per-entity handlers. Any failure sends invalid_target.
        if (!(entity instanceof MedievalSoldierEntity soldier)
                || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                || player.method_5858(soldier) > 65_536.0D) {
            player.method_7353(
                    class_2561.method_43471("message.medieval-machinery.command.invalid_target"), false);
            return;
        }

        // A soldier without a castle cannot be grouped through this path, and the player gets the
        // wrong_castle message.
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) {
            player.method_7353(
                    class_2561.method_43471("message.medieval-machinery.command.wrong_castle"), false);
            return;
        }

        class_3218 world = player.method_51469();
        CommandGroupManager manager = CommandGroupManager.get(world);
        if (slot == 0) {
            manager.assignSoldier(soldier, null);
        } else {
            // The slot is resolved against the soldier's own castle, not the player's selected
            // castle.
            CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot);
            if (group == null) {
                return;
            }
            manager.assignSoldier(soldier, group.getId());
        }
        // The registry record is refreshed from the entity after the assignment, before the
        // snapshot is built.
        SoldierRegistryManager.get(world).update(soldier);
        sendGroupStatus(player);
    }

    /**
     * Runs the action only for a living soldier that the player may personally control and whose
     * method_5858 result is at most 64.0. Otherwise nothing happens and no message is sent.
     */
    private static void withOwnedSoldier(class_3222 player, int entityId, Consumer<MedievalSoldierEntity> action) {
        class_1297 entity = player.method_51469().method_8469(entityId);
        if (entity instanceof MedievalSoldierEntity soldier
                && soldier.method_5805()
                && SoldierControlPolicy.canPersonallyControl(player, soldier)
                && player.method_5858(soldier) <= 64.0D) {
            action.accept(soldier);
        }
    }

    private static void sendEntityGroupContext(class_3222 player, int entityId) {
        class_1297 entity = player.method_51469().method_8469(entityId);
        // Fails silently under the same checks as withOwnedSoldier, so the client gets no snapshot
        // for an unusable entity.
        if (!(entity instanceof MedievalSoldierEntity soldier)
                || !soldier.method_5805()
                || !SoldierControlPolicy.canPersonallyControl(player, soldier)
                || player.method_5858(soldier) > 64.0D) {
            return;
        }

        class_3218 world = player.method_51469();
        CommandGroupManager manager = CommandGroupManager.get(world);
        // Membership is reconciled first, so the squad id read below is current.
        manager.reconcileMembership(soldier);

        UUID castleId = soldier.getNpcIdentity().getCastleId();
        // A soldier with no castle but a squad owned by this player adopts the group's castle id,
        // and the entity is marked dirty. If the group itself has no castle, the castle stays
        // null.
        if (castleId == null && soldier.getNpcIdentity().getSquadId() != null) {
            CommandGroupData existingGroup = manager.get(soldier.getNpcIdentity().getSquadId());
            if (existingGroup != null && player.method_5667().equals(existingGroup.getOwnerId())) {
                castleId = existingGroup.getCastleId();
                soldier.getNpcIdentity().setCastleId(castleId);
                soldier.markOrganizationDirty();
            }
        }

        // Castle-less soldiers are offered the player's unassigned groups; others get the visible
        // groups of their castle.
        List<CommandGroupData> groups = castleId == null
                ? manager.getUnassignedGroups(player.method_5667())
                : manager.getUiGroups(castleId, player.method_5667());
        UUID soldierGroupId = manager.resolveAlias(soldier.getNpcIdentity().getSquadId());
        // The slot is 1-based, and 0 means the soldier is in none of the listed groups. For
        // example, with groups A, B and C and the soldier's resolved squad being B, currentSlot
        // becomes 2.
        int currentSlot = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId().equals(soldierGroupId)) {
                currentSlot = i + 1;
                break;
            }
        }

        // The payload is the entity id, the current slot and the group count, then for each group
        // its slot, id, name (at most 24) and type name (at most 16).
        class_2540 out = PacketByteBufs.create();
        out.method_10804(soldier.method_5628());
        out.method_10804(currentSlot);
        out.method_10804(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            CommandGroupData group = groups.get(i);
            out.method_10804(i + 1);
            out.method_10797(group.getId());
            out.method_10788(group.getName(), 24);
            out.method_10788(group.getType().serializedName(), 16);
        }
        ServerPlayNetworking.send(player, ENTITY_GROUP_CONTEXT_SNAPSHOT, out);
    }

    /**
     * Reassembles the targets in the given formation around their current
     * position or tactical anchor, without a new move target.
     */
    private static void assembleFormationNow(class_3222 player,
                                             List<MedievalSoldierEntity> targets,
                                             NpcFormation formation) {
        // Empty lists and FREE formations are skipped, even though callers already check for FREE.
        if (targets.isEmpty() || formation == NpcFormation.FREE) {
            return;
        }

        List<MedievalSoldierFormationPlanner.Assignment> assignments =
                MedievalSoldierFormationPlanner.planAroundCurrentOrTacticalAnchor(
                        player.method_51469(),
                        targets,
                        formation,
                        player.method_36454()
                );
        for (MedievalSoldierFormationPlanner.Assignment assignment : assignments) {
            MedievalSoldierEntity soldier = assignment.soldier();
            // Supply trips are cancelled before the slot and the assembly point are set, as for
            // any new command.
            soldier.cancelTemporarySupplyForNewCommand();
            soldier.setFormationSlot(assignment.slot());
            soldier.assembleFormationAt(assignment.target());
        }
    }

    private static void applyMoveTargetsWithFormation(class_3222 player,
                                                      List<MedievalSoldierEntity> targets,
                                                      class_2338 base) {
        if (targets.isEmpty()) {
            return;
        }

        List<MedievalSoldierFormationPlanner.Assignment> assignments =
                MedievalSoldierFormationPlanner.planAtMoveTarget(
                        player.method_51469(),
                        targets,
                        base,
                        player.method_36454()
                );
        // Each planned assignment cancels the soldier's temporary supply and stores its slot. The
        // planned target, converted with method_49638, then sets the command destination from
        // method_10074.
        for (MedievalSoldierFormationPlanner.Assignment assignment : assignments) {
            MedievalSoldierEntity soldier = assignment.soldier();
            soldier.cancelTemporarySupplyForNewCommand();
            soldier.setFormationSlot(assignment.slot());
            class_2338 feet = class_2338.method_49638(assignment.target());
            soldier.setCommandDestination(feet.method_10074());
        }
    }

    /**
     * Collects living soldiers the player personally controls; the nearby scope
     * searches a smaller radius than the other scopes.
     */
    private static List<MedievalSoldierEntity> collectDirectlyControlledSoldiers(class_3222 player, int scope) {
        // 96.0 applies to SCOPE_NEARBY and 300.0 to every other scope. resolveTargets narrows
        // nearby further afterwards.
        double radius = scope == SCOPE_NEARBY ? 96.0D : 300.0D;
        class_238 area = player.method_5829().method_1014(radius);
        return player.method_51469().method_8390(MedievalSoldierEntity.class, area,
                soldier -> soldier.method_5805() && SoldierControlPolicy.canPersonallyControl(player, soldier));
    }

    /**
     * Resolves the command targets for the given scope, filtering the player's
     * own and relayed soldiers per scope.
     */
    private static List<MedievalSoldierEntity> resolveTargets(class_3222 player, int scope,
            UUID requestedGroupId) {
        class_3218 world = player.method_51469();
        UUID castleId = SoldierCommandScopeResolver.selectedCastle(player);

        List<MedievalSoldierEntity> owned = collectDirectlyControlledSoldiers(player, scope);
        CommandGroupManager groupManager = CommandGroupManager.get(world);
        // Each collected soldier is reconciled before any filter reads its castle or squad id.
        for (MedievalSoldierEntity soldier : owned) {
            groupManager.reconcileMembership(soldier);
        }

        // Scopes other than nearby and all-loaded also pick up loaded members
        // relayed through captains.
        if (scope != SCOPE_NEARBY && scope != SCOPE_ALL_LOADED) {
            Collection<CommandGroupData> relayGroups = groupsForRelayScope(world, player, scope, requestedGroupId, castleId);
            for (MedievalSoldierEntity relayed : CaptainCommandRelayService.collectLoadedRelayedMembers(
                    world, player.method_5667(), player.method_19538(), 300.0D, relayGroups)) {
                groupManager.reconcileMembership(relayed);
                // The contains check keeps a soldier that is both owned and relayed from appearing
                // twice.
                if (!owned.contains(relayed)) {
                    owned.add(relayed);
                }
            }
            // Relay through generals applies only to the two castle-wide scopes, and only when a
            // real castle rather than the unassigned pseudo-castle is selected.
            if ((scope == SCOPE_CASTLE || scope == SCOPE_ALL_GROUPS)
                    && castleId != null && !SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)) {
                // Castle-wide scopes also include members relayed through
                // generals of the selected castle.
                for (MedievalSoldierEntity relayed : GeneralCommandRelayService.collectLoadedRelayedMembers(
                        world, player.method_5667(), player.method_19538(), 300.0D, castleId, relayGroups)) {
                    groupManager.reconcileMembership(relayed);
                    if (!owned.contains(relayed)) {
                        owned.add(relayed);
                    }
                }
            }
        }

        // Nearby soldiers were collected within 96.0 and are kept only if their box meets a 64.0
        // box around the player.
        if (scope == SCOPE_NEARBY) {
            class_238 nearby = player.method_5829().method_1014(64.0D);
            owned.removeIf(soldier -> !soldier.method_5829().method_994(nearby));
            return owned;
        }

        if (scope == SCOPE_CASTLE) {
            if (castleId == null) {
                // Castle-wide scopes give no targets when no castle is selected.
                return List.of();
            }
            owned.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, castleId));
            return owned;
        }

        if (scope == SCOPE_ALL_GROUPS) {
            if (castleId == null) {
                return List.of();
            }
            // All-groups further drops soldiers that have no squad id.
            owned.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, castleId)
                    || soldier.getNpcIdentity().getSquadId() == null);
            return owned;
        }

        // Dynamic group scopes select either the explicitly requested group, resolved through its
        // alias, or the group at the decoded slot. The group must match the castle and be owned by
        // the player, and soldiers are kept only if their resolved squad id equals it.
        int slot = SoldierCommandScopeResolver.groupSlotForScope(scope);
        if (slot > 0) {
            if (castleId == null) {
                return List.of();
            }
            CommandGroupData group = requestedGroupId == null
                    ? SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot)
                    : CommandGroupManager.get(world).get(CommandGroupManager.get(world).resolveAlias(requestedGroupId));
            if (group == null || !SoldierCommandScopeResolver.matchesCastle(group, castleId)
                    || !player.method_5667().equals(group.getOwnerId())) {
                return List.of();
            }
            UUID groupId = group.getId();
            owned.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, castleId)
                    || !groupId.equals(CommandGroupManager.get(world).resolveAlias(soldier.getNpcIdentity().getSquadId())));
            return owned;
        }

        // Scopes not matched above and with no positive slot fall through here with the collected
        // list unfiltered.
        return owned;
    }

    /**
     * Returns the groups whose relayed members a scope may reach.
     */
    private static Collection<CommandGroupData> groupsForRelayScope(
            class_3218 world,
            class_3222 player,
            int scope,
            UUID requestedGroupId,
            UUID castleId
    ) {
        // Without a selected castle no relay groups apply, so resolveTargets adds no relayed
        // members.
        if (castleId == null) {
            return List.of();
        }
        CommandGroupManager groups = CommandGroupManager.get(world);
        // The castle-wide scopes relay through all visible groups, which are the unassigned ones
        // when the unassigned pseudo-castle is selected.
        if (scope == SCOPE_CASTLE || scope == SCOPE_ALL_GROUPS) {
            return SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)
                    ? groups.getUnassignedGroups(player.method_5667())
                    : groups.getUiGroups(castleId, player.method_5667());
        }
        int slot = SoldierCommandScopeResolver.groupSlotForScope(scope);
        if (slot <= 0) {
            return List.of();
        }
        // A requested group id takes precedence over the slot. Either way, the group must be owned
        // by the player.
        CommandGroupData group = requestedGroupId == null
                ? SoldierCommandScopeResolver.groupForSlot(world, player, castleId, slot)
                : groups.get(groups.resolveAlias(requestedGroupId));
        if (group == null || !player.method_5667().equals(group.getOwnerId())) {
            return List.of();
        }
        // Under the unassigned pseudo-castle only castle-less groups qualify; otherwise the
        // group's castle must equal the selected one.
        if (SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)) {
            return group.getCastleId() == null ? List.of(group) : List.of();
        }
        return castleId.equals(group.getCastleId()) ? List.of(group) : List.of();
    }

    private static void sendGroupStatus(class_3222 player) {
        class_3218 world = player.method_51469();

        List<GarrisonData> castles = SoldierCommandScopeResolver.accessibleCastles(player);
        UUID castleId = SoldierCommandScopeResolver.selectedCastle(player);
        // If the selected castle is no longer accessible, a castle is auto-selected before
        // anything is written. That new selection is what the snapshot reports.
        if (!SoldierCommandScopeResolver.isAccessibleCastle(castleId, castles)) {
            SoldierCommandScopeResolver.selectCastle(player, null, true);
            castleId = SoldierCommandScopeResolver.selectedCastle(player);
        }
        GarrisonData selectedCastleData = SoldierCommandScopeResolver.selectedCastleData(player, castleId);
        // The layout starts with a flag and, if it is set, the selected castle's id and name. The
        // castle list comes next, then the group entries and the roster. The client must read the
        // fields in exactly this order.
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(selectedCastleData != null);
        if (selectedCastleData != null) {
            buf.method_10797(selectedCastleData.getId());
            buf.method_10788(selectedCastleData.getName(), 48);
        }
        buf.method_10804(castles.size());
        for (GarrisonData castle : castles) {
            buf.method_10797(castle.getId());
            buf.method_10788(castle.getName(), 48);
        }

        boolean unassignedScope = SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId);
        List<CommandGroupData> uiGroups = selectedCastleData == null ? List.of()
                : unassignedScope ? CommandGroupManager.get(world).getUnassignedGroups(player.method_5667())
                : CommandGroupManager.get(world).getUiGroups(selectedCastleData.getId(), player.method_5667());
        class_238 commandArea = player.method_5829().method_1014(64.0D);
        class_238 loadedArea = player.method_5829().method_1014(256.0D);
        // Only living, personally controlled soldiers in a 256.0 area that belong to the selected
        // castle are counted as loaded. Under the unassigned scope, that means soldiers with no
        // castle.
        List<MedievalSoldierEntity> loadedOwned = world.method_8390(
                MedievalSoldierEntity.class,
                loadedArea,
                soldier -> soldier.method_5805()
                        && SoldierControlPolicy.canPersonallyControl(player, soldier)
                        && selectedCastleData != null
                        && (unassignedScope
                        ? soldier.getNpcIdentity().getCastleId() == null
                        : selectedCastleData.getId().equals(soldier.getNpcIdentity().getCastleId()))
        );
        Map<UUID, MedievalSoldierEntity> loadedByUuid = new HashMap<>();
        SoldierRegistryManager registry = SoldierRegistryManager.get(world);
        for (MedievalSoldierEntity soldier : loadedOwned) {
            loadedByUuid.put(soldier.method_5667(), soldier);
            // Each loaded soldier's registry record is refreshed before the roster is read, so
            // loaded entries carry live values.
            registry.update(soldier);
        }

        // The roster comes from the registry, so soldiers that are not loaded
        // are reported as well.
        List<SoldierRegistryData> roster = selectedCastleData == null ? List.of()
                : unassignedScope
                ? registry.getUnassignedFor(player.method_5667())
                : registry.getFor(selectedCastleData.getId(), player.method_5667());
        Map<UUID, Integer> registryTotalsByGroup = new HashMap<>();
        for (SoldierRegistryData record : roster) {
            UUID resolved = CommandGroupManager.get(world).resolveAlias(record.getGroupId());
            if (resolved != null) {
                registryTotalsByGroup.merge(resolved, 1, Integer::sum);
            }
        }

        buf.method_10804(uiGroups.size());
        for (int slot = 1; slot <= uiGroups.size(); slot++) {
            CommandGroupData group = uiGroups.get(slot - 1);
            // Every group entry begins with a constant true.
            buf.writeBoolean(true);
            buf.method_10797(group.getId());
            buf.method_10788(group.getName(), 24);
            buf.method_10788(group.getType().serializedName(), 16);
            int inRange = 0;
            // Each common value uses -2 for no loaded member seen yet, -1 for members that
            // disagree, and otherwise the shared value. For example, orders 2, 2 and 3 go from -2
            // to 2, stay 2, then become -1.
            int commonOrder = -2;
            int commonStance = -2;
            int commonHoldFire = -2;
            int commonAreaFire = -2;
            for (MedievalSoldierEntity soldier : loadedOwned) {
                // Members are matched by their resolved group id.
                UUID soldierGroup = CommandGroupManager.get(world).resolveAlias(soldier.getNpcIdentity().getSquadId());
                if (!group.getId().equals(soldierGroup)) {
                    continue;
                }
                // inRange counts members whose box meets the 64.0 box. The other tallies cover
                // every loaded member within 256.0.
                if (soldier.method_5829().method_994(commandArea)) {
                    inRange++;
                }
                int order = soldier.getOrderType().ordinal();
                int stance = soldier.getCombatStance().ordinal();
                int holdFire = soldier.isHoldFire() ? 1 : 0;
                int areaFire = soldier.isStrategicAreaFireActive() ? 1 : 0;
                if (commonOrder == -2) {
                    commonOrder = order;
                } else if (commonOrder != order) {
                    commonOrder = -1;
                }
                if (commonStance == -2) {
                    commonStance = stance;
                } else if (commonStance != stance) {
                    commonStance = -1;
                }
                if (commonHoldFire == -2) {
                    commonHoldFire = holdFire;
                } else if (commonHoldFire != holdFire) {
                    commonHoldFire = -1;
                }
                if (commonAreaFire == -2) {
                    commonAreaFire = areaFire;
                } else if (commonAreaFire != areaFire) {
                    commonAreaFire = -1;
                }
            }
            // The member total is the union of the group's stored ids, the roster records that
            // resolve to the group, and loaded soldiers that resolve to it. For example, stored
            // {a, b}, roster {b, c} and loaded {c} give 3.
            Set<UUID> actualMemberIds = new HashSet<>(group.getSoldierIds());
            for (SoldierRegistryData record : roster) {
                UUID resolved = CommandGroupManager.get(world).resolveAlias(record.getGroupId());
                if (group.getId().equals(resolved)) {
                    actualMemberIds.add(record.getSoldierId());
                }
            }
            for (MedievalSoldierEntity soldier : loadedOwned) {
                UUID resolved = CommandGroupManager.get(world).resolveAlias(soldier.getNpcIdentity().getSquadId());
                if (group.getId().equals(resolved)) {
                    actualMemberIds.add(soldier.method_5667());
                }
            }
            buf.method_10804(inRange);
            buf.method_10804(actualMemberIds.size());
            buf.writeInt(commonOrder);
            buf.writeInt(commonStance);
            buf.writeInt(commonHoldFire);
            buf.writeInt(commonAreaFire);
            // Formation and shield mode are written from the group's saved values, not from the
            // soldiers.
            buf.writeInt(group.getFormation().ordinal());
            buf.writeInt(group.getShieldMode().ordinal());
        }

        buf.method_10804(roster.size());
        for (SoldierRegistryData record : roster) {
            UUID resolvedGroupId = CommandGroupManager.get(world).resolveAlias(record.getGroupId());
            // The roster slot is 1-based, or 0 when the record's resolved group is not among the
            // visible groups.
            int slot = 0;
            for (int i = 0; i < uiGroups.size(); i++) {
                if (uiGroups.get(i).getId().equals(resolvedGroupId)) {
                    slot = i + 1;
                    break;
                }
            }
            MedievalSoldierEntity loaded = loadedByUuid.get(record.getSoldierId());
            boolean isLoaded = loaded != null;

            buf.method_10797(record.getSoldierId());
            // Unloaded roster entries carry entity id -1 with a false loaded flag. Name, role,
            // health and supply flags come from the registry in both cases.
            buf.method_10804(isLoaded ? loaded.method_5628() : -1);
            buf.writeBoolean(isLoaded);
            buf.method_10804(slot);
            buf.method_10788(record.getName(), 48);
            buf.method_10788(record.getRole(), 24);
            buf.writeFloat(record.getHealth());
            buf.writeFloat(record.getMaxHealth());
            buf.writeBoolean(record.hasFood());
            buf.writeBoolean(record.hasWeapon());
        }
        ServerPlayNetworking.send(player, GROUP_STATUS_SNAPSHOT, buf);
    }

}
