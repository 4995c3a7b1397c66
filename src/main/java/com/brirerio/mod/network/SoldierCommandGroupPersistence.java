/*
 * Writes soldier commands into the persisted command groups and records on each soldier which
 * group revision it has already followed. The persist methods turn the player's selected castle
 * and the scope into zero or more groups. They then call the matching CommandGroupManager setter
 * for each group, passing the player's UUID. The mark methods read the current revision from each
 * soldier's squad group and store it on that soldier. The value stored therefore depends on
 * whether they run before or after the matching persist call.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class SoldierCommandGroupPersistence {
    /**
     * Selects which of the four per-group revision counters markRevisionApplied reads, and which
     * marker on the soldier it updates.
     */
    private enum RevisionKind {
        ORDER,
        FORMATION,
        SHIELD,
        STANCE
    }

    private SoldierCommandGroupPersistence() {
    }

    static void markOrderRevisionApplied(ServerLevel world, List<MedievalSoldierEntity> targets) {
        markRevisionApplied(world, targets, RevisionKind.ORDER);
    }

    static void markFormationRevisionApplied(ServerLevel world, List<MedievalSoldierEntity> targets) {
        markRevisionApplied(world, targets, RevisionKind.FORMATION);
    }

    static void markShieldRevisionApplied(ServerLevel world, List<MedievalSoldierEntity> targets) {
        markRevisionApplied(world, targets, RevisionKind.SHIELD);
    }

    static void markCombatStanceRevisionApplied(ServerLevel world, List<MedievalSoldierEntity> targets) {
        markRevisionApplied(world, targets, RevisionKind.STANCE);
    }

    /**
     * Each persist method only captures its value in a lambda; mutate decides which groups receive
     * it.
     */
    static void persistCombatStance(ServerPlayer player, int scope, NpcCombatStance stance) {
        mutate(player, scope, (manager, group) ->
                manager.setCombatStance(group.getId(), player.getUUID(), stance));
    }

    static void persistOrder(ServerPlayer player, int scope, NpcOrderType orderType) {
        mutate(player, scope, (manager, group) ->
                manager.setOrderType(group.getId(), player.getUUID(), orderType));
    }

    static void persistFormation(ServerPlayer player, int scope, NpcFormation formation) {
        mutate(player, scope, (manager, group) ->
                manager.setFormation(group.getId(), player.getUUID(), formation));
    }

    static void persistShieldMode(ServerPlayer player, int scope, NpcShieldMode shieldMode) {
        mutate(player, scope, (manager, group) ->
                manager.setShieldMode(group.getId(), player.getUUID(), shieldMode));
    }

    /**
     * Applies the mutation to the groups that the scope names within the player's selected castle.
     * Nothing happens when no castle can be selected or when the scope maps to no group.
     */
    private static void mutate(
            ServerPlayer player,
            int scope,
            BiConsumer<CommandGroupManager, CommandGroupData> mutation) {
        ServerLevel world = player.serverLevel();
        UUID scopedCastleId = SoldierCommandScopeResolver.selectedCastle(player);
        // selectedCastle picks a castle on demand when none is stored, so null here means the
        // player has no accessible castle at all.
        if (scopedCastleId == null) {
            return;
        }
        CommandGroupManager groupManager = CommandGroupManager.get(world);

        // The castle scope (1) and the everyone scope both apply to every group listed for the
        // castle. When the no-castle id is selected, they apply to the player's unassigned groups
        // instead.
        if (scope == SoldierCommandScopeResolver.SCOPE_EVERYONE || scope == 1) {
            List<CommandGroupData> groups = SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(scopedCastleId)
                    ? groupManager.getUnassignedGroups(player.getUUID())
                    : groupManager.getUiGroups(scopedCastleId, player.getUUID());
            for (CommandGroupData group : groups) {
                mutation.accept(groupManager, group);
            }
            return;
        }

        // For example, scope 1003 gives slot 3, the third group in the same list. Scopes 2 to 999,
        // other than the everyone scope, give 0 and change nothing.
        int groupSlot = SoldierCommandScopeResolver.groupSlotForScope(scope);
        if (groupSlot <= 0) {
            return;
        }

        // A slot beyond the number of listed groups yields null and is ignored without feedback.
        CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(world, player, scopedCastleId, groupSlot);
        if (group != null) {
            mutation.accept(groupManager, group);
        }
    }

    /**
     * A null world or a null or empty list returns before the manager is fetched. Soldiers without
     * a squad id, or whose squad id has no group, are skipped.
     */
    private static void markRevisionApplied(
            ServerLevel world,
            List<MedievalSoldierEntity> targets,
            RevisionKind kind) {
        if (world == null || targets == null || targets.isEmpty()) {
            return;
        }
        CommandGroupManager groupManager = CommandGroupManager.get(world);
        for (MedievalSoldierEntity soldier : targets) {
            UUID squadId = soldier.getNpcIdentity().getSquadId();
            if (squadId == null) {
                continue;
            }
            CommandGroupData group = groupManager.get(squadId);
            if (group == null) {
                continue;
            }
            // The group's revision is read at call time, so the order of this call relative to the
            // persist call decides which revision value is stored.
            switch (kind) {
                case ORDER -> soldier.markGroupOrderRevisionApplied(group.getOrderRevision());
                case FORMATION -> soldier.markGroupFormationRevisionApplied(group.getFormationRevision());
                case SHIELD -> soldier.markGroupShieldRevisionApplied(group.getShieldRevision());
                case STANCE -> soldier.markGroupCombatStanceRevisionApplied(group.getCombatStanceRevision());
            }
        }
    }
}
