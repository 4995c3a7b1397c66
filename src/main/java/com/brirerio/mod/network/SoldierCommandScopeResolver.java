/*
 * Turns a command scope number into concrete soldiers and groups for a player, and keeps track of
 * which castle each player currently commands. A per-player selection map feeds every lookup:
 * selectedCastle fills it on first use, and accessibleCastles supplies the candidates.
 * groupForSlot maps one-based slots onto the group list of the selected castle. resolveTargets
 * gathers live soldiers around the player, adds members reached through captain and general
 * relays, then filters them by scope. Scope values are 0 for nearby, 1 for the castle, 7 for
 * everyone and 1001 to 1512 for group slots; labelForScope and sendCommandFeedback turn the same
 * values into chat text.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.CaptainCommandRelayService;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GeneralCommandRelayService;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;
import com.brirerio.mod.npc.organization.SoldierRegistryData;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

final class SoldierCommandScopeResolver {
    /**
     * Serves as the castle id of the no-castle entry; both matchesCastle methods treat it as equal
     * to a null castle id on a soldier or group.
     */
    static final UUID UNASSIGNED_SCOPE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a551");
    static final int SCOPE_NEARBY = 0;
    static final int SCOPE_CASTLE = 1;
    static final int SCOPE_EVERYONE = 7;
    static final int SCOPE_GROUP_BASE = 1000;
    /**
     * Holds the selected castle id keyed by player UUID, in a static ConcurrentHashMap shared
     * across threads. An entry is removed only when the player has no accessible castle.
     */
    private static final Map<UUID, UUID> SELECTED_CASTLE =
            new ConcurrentHashMap<>();

    private SoldierCommandScopeResolver() {
    }

    /**
     * Either argument being null gives false. The no-castle id matches only soldiers whose own
     * castle id is null, and any other id needs an exact match.
     */
    static boolean matchesCastle(MedievalSoldierEntity soldier, UUID castleId) {
        if (soldier == null || castleId == null) {
            return false;
        }
        UUID soldierCastleId = soldier.getNpcIdentity().getCastleId();
        return UNASSIGNED_SCOPE_ID.equals(castleId)
                ? soldierCastleId == null
                : castleId.equals(soldierCastleId);
    }

    static boolean matchesCastle(CommandGroupData group, UUID castleId) {
        if (group == null || castleId == null) {
            return false;
        }
        return UNASSIGNED_SCOPE_ID.equals(castleId)
                ? group.getCastleId() == null
                : castleId.equals(group.getCastleId());
    }

    /**
     * The fixed scopes get translated labels, and a group slot gets the group's own name as
     * literal text. Anything else, including a slot with no group behind it, falls back to the
     * nearby label.
     */
    static Component labelForScope(ServerPlayer player, int scope) {
        if (scope == 0) {
            return Component.translatable("message.medieval-machinery.command.scope.nearby");
        }
        if (scope == 1) {
            return Component.translatable("message.medieval-machinery.command.scope.castle");
        }
        if (scope == SoldierCommandScopeResolver.SCOPE_EVERYONE) {
            return Component.translatable("message.medieval-machinery.command.scope.everyone");
        }
        int groupSlot = SoldierCommandScopeResolver.groupSlotForScope(scope);
        UUID selectedCastleId = selectedCastle(player);
        if (groupSlot > 0 && selectedCastleId != null) {
            CommandGroupData group = SoldierCommandScopeResolver.groupForSlot(
                    player.serverLevel(), player, selectedCastleId, groupSlot);
            if (group != null) {
                return Component.literal(group.getName());
            }
        }
        return Component.translatable("message.medieval-machinery.command.scope.nearby");
    }

    /**
     * Prepends the scope label to the caller's arguments, so the translation key sees the label as
     * its first argument: the arguments (name) become (label, name).
     */
    static void sendCommandFeedback(ServerPlayer player, int scope, String key, Object... args) {
        Object[] formatted = new Object[args.length + 1];
        formatted[0] = labelForScope(player, scope);
        System.arraycopy(args, 0, formatted, 1, args.length);
        player.displayClientMessage(Component.translatable(key, formatted), false);
    }

    /**
     * Returns 0 when the scope has no group slot: 1000 gives 0, 1003 gives 3, 1512 gives 512 and
     * 1513 gives 0.
     */
    static int groupSlotForScope(int scope) {
        if (scope < SoldierCommandScopeResolver.SCOPE_GROUP_BASE) {
            return 0;
        }
        // Scopes from the group base upward address one-based group slots.
        int slot = scope - SoldierCommandScopeResolver.SCOPE_GROUP_BASE;
        return slot > 0 && slot <= 512
                ? slot : 0;
    }

    /**
     * Returns the registry record only when it exists, the player owns it and it belongs to
     * castleId. castleId must not be null, because equals is called on it.
     */
    static SoldierRegistryData ownedSoldierInCastle(
            ServerLevel world, ServerPlayer player, UUID castleId, UUID soldierId) {
        SoldierRegistryData record = SoldierRegistryManager.get(world).get(soldierId);
        if (record == null || !SoldierControlPolicy.ownsRegistryRecord(player, record)
                || !castleId.equals(record.getCastleId())) {
            return null;
        }
        return record;
    }

    /**
     * Slot 1 is index 0 of the same ordered list used by persistence and the relay lookup, so what
     * a slot refers to follows that list's order.
     */
    static CommandGroupData groupForSlot(ServerLevel world, ServerPlayer player, UUID castleId, int slot) {
        if (castleId == null || slot <= 0) {
            return null;
        }
        List<CommandGroupData> groups = SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(castleId)
                ? CommandGroupManager.get(world).getUnassignedGroups(player.getUUID())
                : CommandGroupManager.get(world).getUiGroups(castleId, player.getUUID());
        int index = slot - 1;
        return index < 0 || index >= groups.size() ? null : groups.get(index);
    }

    /**
     * Chooses the selection in this priority order. With force, it takes the nearest accessible
     * castle within 50 blocks. Next comes the requested id if it is accessible, then the current
     * selection if it is still accessible. Otherwise it takes the first castle by name, compared
     * case-insensitively.
     */
    static void selectCastle(ServerPlayer player, UUID requestedCastleId, boolean force) {
        List<GarrisonData> accessible = accessibleCastles(player);
        // With nothing accessible the old selection is dropped, so selectedCastle returns null.
        if (accessible.isEmpty()) {
            SELECTED_CASTLE.remove(player.getUUID());
            return;
        }

        if (force) {
            GarrisonData nearestCastle = nearestCastleInRadius(player, accessible, 50.0D);
            if (nearestCastle != null) {
                SELECTED_CASTLE.put(player.getUUID(), nearestCastle.getId());
                return;
            }
        }

        if (requestedCastleId != null) {
            for (GarrisonData castle : accessible) {
                if (castle.getId().equals(requestedCastleId)) {
                    SELECTED_CASTLE.put(player.getUUID(), requestedCastleId);
                    return;
                }
            }
        }

        UUID existing = SELECTED_CASTLE.get(player.getUUID());
        if (existing != null) {
            for (GarrisonData castle : accessible) {
                if (castle.getId().equals(existing)) {
                    return;
                }
            }
        }

        // The sort runs on the fresh list built by accessibleCastles, so other callers still get
        // the original insertion order.
        accessible.sort(Comparator.comparing(GarrisonData::getName, String.CASE_INSENSITIVE_ORDER));
        SELECTED_CASTLE.put(player.getUUID(), accessible.get(0).getId());
    }

    /**
     * On first use this forces a selection, so a player within 50 blocks of a castle center gets
     * that castle. Later calls return the stored id without checking that it is still accessible.
     */
    static UUID selectedCastle(ServerPlayer player) {
        UUID selected = SELECTED_CASTLE.get(player.getUUID());
        if (selected == null) {
            selectCastle(player, null, true);
            selected = SELECTED_CASTLE.get(player.getUUID());
        }
        return selected;
    }

    /**
     * Returns true only when a castle in the list has exactly this id; a null id or null list
     * gives false.
     */
    static boolean isAccessibleCastle(UUID castleId, List<GarrisonData> accessible) {
        if (castleId == null || accessible == null) {
            return false;
        }
        for (GarrisonData castle : accessible) {
            if (castleId.equals(castle.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For the no-castle id, a fresh entry with a null center is built. Any other id is looked up
     * in accessibleCastles, so an id that is no longer accessible yields null.
     */
    static GarrisonData selectedCastleData(ServerPlayer player, UUID selectedCastleId) {
        if (selectedCastleId == null) {
            return null;
        }
        if (SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID.equals(selectedCastleId)) {
            return new GarrisonData(
                    SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID,
                    player.getUUID(),
                    null,
                    "Ohne Burg");
        }
        for (GarrisonData castle : accessibleCastles(player)) {
            if (selectedCastleId.equals(castle.getId())) {
                return castle;
            }
        }
        return null;
    }

    /**
     * Builds the list in insertion order. The no-castle entry comes first when the player has
     * unassigned groups or soldiers, then garrisons in getAll order. Last come castle ids
     * referenced by the player's groups and soldier records whose garrison no longer exists. Each
     * id appears once, because the map is keyed by id.
     */
    static List<GarrisonData> accessibleCastles(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        GarrisonManager garrisonManager = GarrisonManager.get(world);
        CommandGroupManager commandGroupManager = CommandGroupManager.get(world);
        LinkedHashMap<UUID, GarrisonData> castles = new LinkedHashMap<>();

        if (!commandGroupManager.getUnassignedGroups(player.getUUID()).isEmpty()
                || !SoldierRegistryManager.get(world).getUnassignedFor(player.getUUID()).isEmpty()) {
            GarrisonData unassigned = new GarrisonData(
                    SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID,
                    player.getUUID(),
                    null,
                    "Ohne Burg");
            castles.put(SoldierCommandScopeResolver.UNASSIGNED_SCOPE_ID, unassigned);
        }

        for (GarrisonData garrison : garrisonManager.getAll()) {
            boolean hasGroups = !commandGroupManager.getGroups(garrison.getId(), player.getUUID()).isEmpty();
            boolean hasSoldiers = !SoldierRegistryManager.get(world).getFor(garrison.getId(), player.getUUID()).isEmpty();
            boolean hasCastle = garrison.getCenter() != null;
            // A loaded center in this dimension that no longer holds a
            // watchpost means the castle itself is gone.
            if (hasCastle) {
                BlockPos center = garrison.getCenter();
                String centerDimension = garrison.getCenterDimension();
                boolean sameDimension = centerDimension == null
                        || world.dimension().location().toString().equals(centerDimension);
                // Unloaded chunks and centers in another dimension are not checked, so such
                // castles keep counting as existing.
                if (sameDimension && world.hasChunkAt(center)
                        && !(world.getBlockEntity(center)
                        instanceof WatchpostBlockEntity)) {
                    hasCastle = false;
                }
            }
            // A garrison keeps its real data when the castle still exists and the player has
            // groups or soldiers there, or is a kingdom member.
            if (hasCastle && (hasGroups || hasSoldiers
                    || CastleAccessPolicy.isKingdomMember(world, player, garrison))) {
                castles.put(garrison.getId(), garrison);
                continue;
            }
            // A castle that is gone is still listed under a fixed name while the player keeps
            // groups or soldiers there, with groups deciding the name. These entries have a null
            // center, so nearestCastleInRadius never picks them.
            if (hasGroups || hasSoldiers) {
                String name = hasGroups ? "Gruppen (ehemalige Burg)" : "Soldaten (ehemalige Burg)";
                castles.put(garrison.getId(), new GarrisonData(garrison.getId(), player.getUUID(), null, name));
            }
        }

        // This catches castle ids whose garrison record is missing entirely; containsKey keeps an
        // id that was already added from being replaced.
        for (CommandGroupData group : commandGroupManager.getGroupsByOwner(player.getUUID())) {
            UUID cid = group.getCastleId();
            if (cid != null && !castles.containsKey(cid) && garrisonManager.get(cid) == null) {
                castles.put(cid, new GarrisonData(cid, player.getUUID(), null, "Gruppen (ehemalige Burg)"));
            }
        }
        for (SoldierRegistryData record : SoldierRegistryManager.get(world).getFor(null, player.getUUID())) {
            UUID cid = record.getCastleId();
            if (cid != null && !castles.containsKey(cid) && garrisonManager.get(cid) == null) {
                castles.put(cid, new GarrisonData(cid, player.getUUID(), null, "Soldaten (ehemalige Burg)"));
            }
        }
        return new ArrayList<>(castles.values());
    }

    /**
     * Returns the closest garrison whose block center lies within radius in the player's
     * dimension. Entries with a null center are skipped, and a null center dimension counts as
     * matching.
     */
    private static GarrisonData nearestCastleInRadius(
            ServerPlayer player,
            List<GarrisonData> accessible,
            double radius) {
        GarrisonData best = null;
        // Starting at radius squared (2500 for the 50 used by selectCastle) lets only castles
        // within that distance win. Because the comparison is <=, a later castle at equal distance
        // replaces an earlier one.
        double bestDistanceSq = radius * radius;
        for (GarrisonData garrison : accessible) {
            BlockPos center = garrison.getCenter();
            if (center == null) continue;
            String centerDimension = garrison.getCenterDimension();
            if (centerDimension != null && !player.serverLevel().dimension().location().toString().equals(centerDimension)) {
                continue;
            }
            double dx = player.getX() - (center.getX() + 0.5D);
            double dy = player.getY() - (center.getY() + 0.5D);
            double dz = player.getZ() - (center.getZ() + 0.5D);
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= bestDistanceSq) {
                bestDistanceSq = distSq;
                best = garrison;
            }
        }
        return best;
    }

    /**
     * Candidates start as live soldiers the player can personally control inside the player's
     * bounding box inflated on every axis, which makes the search area a box rather than a sphere.
     */
    public static List<MedievalSoldierEntity> resolveTargets(
            ServerPlayer player, int requestedScope, UUID requestedGroupId) {
        ServerLevel world = player.serverLevel();
        UUID selectedCastleId = selectedCastle(player);
        // The nearby scope searches 96 blocks and later trims the result to 64; every other scope
        // searches 300 blocks.
        double entitySearchRadius = requestedScope == SoldierCommandScopeResolver.SCOPE_NEARBY ? 96.0D : 300.0D;
        List<MedievalSoldierEntity> targets = new ArrayList<>(world.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                player.getBoundingBox().inflate(entitySearchRadius),
                soldier -> soldier.isAlive()
                        && SoldierControlPolicy.canPersonallyControl(player, soldier)));
        CommandGroupManager groupManager = CommandGroupManager.get(world);
        // Each candidate's membership is reconciled before the squad-based filters below read its
        // squad id.
        for (MedievalSoldierEntity soldier : targets) {
            groupManager.reconcileMembership(soldier);
        }
        // Relay members are merged in for every scope except 0 and 6; soldiers already in the list
        // are not added twice.
        if (requestedScope != 0 && requestedScope != 6) {
            Collection<CommandGroupData> relayedGroups = groupsForRelayScope(
                    world, player, requestedScope, requestedGroupId, selectedCastleId);
            for (MedievalSoldierEntity relayTarget : CaptainCommandRelayService.collectLoadedRelayedMembers(
                    world, player.getUUID(), player.position(), 300.0D, relayedGroups)) {
                groupManager.reconcileMembership(relayTarget);
                if (!targets.contains(relayTarget)) {
                    targets.add(relayTarget);
                }
            }
            // General relays apply only to the castle and everyone scopes, and only for a real
            // castle, not the no-castle id.
            if ((requestedScope == 1 || requestedScope == SoldierCommandScopeResolver.SCOPE_EVERYONE)
                    && selectedCastleId != null && !UNASSIGNED_SCOPE_ID.equals(selectedCastleId)) {
                for (MedievalSoldierEntity relayTarget : GeneralCommandRelayService.collectLoadedRelayedMembers(
                        world, player.getUUID(), player.position(), 300.0D, selectedCastleId, relayedGroups)) {
                    groupManager.reconcileMembership(relayTarget);
                    if (!targets.contains(relayTarget)) {
                        targets.add(relayTarget);
                    }
                }
            }
        }

        // Only soldiers whose bounding box touches the player's box inflated by 64 remain.
        if (requestedScope == SoldierCommandScopeResolver.SCOPE_NEARBY) {
            AABB nearbyBox = player.getBoundingBox().inflate(64.0D);
            targets.removeIf(soldier -> !soldier.getBoundingBox().intersects(nearbyBox));
            return targets;
        }

        if (requestedScope == SoldierCommandScopeResolver.SCOPE_CASTLE) {
            if (selectedCastleId == null) {
                return List.of();
            }
            targets.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, selectedCastleId));
            return targets;
        }
        // The everyone scope differs from the castle scope only in also requiring a squad id,
        // which drops soldiers that are in no group.
        if (requestedScope == SoldierCommandScopeResolver.SCOPE_EVERYONE) {
            if (selectedCastleId == null) {
                return List.of();
            }
            targets.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, selectedCastleId)
                    || soldier.getNpcIdentity().getSquadId() == null);
            return targets;
        }

        int groupSlot = SoldierCommandScopeResolver.groupSlotForScope(requestedScope);
        if (groupSlot > 0) {
            if (selectedCastleId == null) {
                return List.of();
            }
            // An explicit group id takes priority over the slot, and it is resolved through
            // resolveAlias first.
            CommandGroupData group = requestedGroupId == null
                    ? SoldierCommandScopeResolver.groupForSlot(world, player, selectedCastleId, groupSlot)
                    : groupManager.get(groupManager.resolveAlias(requestedGroupId));
            // A requested group identity is valid only while it still occupies
            // the currently selected castle scope and is still owned by this
            // player.
            if (group == null
                    || !SoldierCommandScopeResolver.matchesCastle(group, selectedCastleId)
                    || !player.getUUID().equals(group.getOwnerId())) {
                return List.of();
            }
            UUID selectedGroupId = group.getId();
            // Squad ids go through resolveAlias as well, so a soldier matches when its squad id
            // resolves to the selected group's id.
            targets.removeIf(soldier -> !SoldierCommandScopeResolver.matchesCastle(soldier, selectedCastleId)
                    || !selectedGroupId.equals(groupManager.resolveAlias(
                    soldier.getNpcIdentity().getSquadId())));
        }
        return targets;
    }

    /**
     * Picks the groups whose relays can reach members. Scopes 1 and everyone take every listed
     * group of the castle, and a group slot takes the one group it addresses. Any other scope, or
     * a null castle, takes none.
     */
    private static Collection<CommandGroupData> groupsForRelayScope(
            ServerLevel world, ServerPlayer player, int scope,
            UUID requestedGroupId, UUID castleId) {
        if (castleId == null) return List.of();
        CommandGroupManager groups = CommandGroupManager.get(world);
        if (scope == 1 || scope == SCOPE_EVERYONE) {
            return UNASSIGNED_SCOPE_ID.equals(castleId)
                    ? groups.getUnassignedGroups(player.getUUID())
                    : groups.getUiGroups(castleId, player.getUUID());
        }
        int slot = groupSlotForScope(scope);
        if (slot <= 0) return List.of();
        CommandGroupData group = requestedGroupId == null
                ? groupForSlot(world, player, castleId, slot)
                : groups.get(groups.resolveAlias(requestedGroupId));
        // The addressed group must belong to the player and sit in the selected castle; for the
        // no-castle id, the group's own castle id must be null.
        if (group == null || !player.getUUID().equals(group.getOwnerId())) return List.of();
        if (UNASSIGNED_SCOPE_ID.equals(castleId)) {
            return group.getCastleId() == null ? List.of(group) : List.of();
        }
        return castleId.equals(group.getCastleId()) ? List.of(group) : List.of();
    }
}
