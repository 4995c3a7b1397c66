/*
 * Deletes a castle record, or the leftovers of one that no longer exists. For a current castle,
 * the actor must be able to administer it and the watchpost must be verifiably gone. The code then
 * detaches all groups, clears registry links, cooldowns and capture state, and removes the
 * garrison. For a missing castle, only the actor's own groups and soldiers are detached. Both
 * paths finish by resetting loaded soldiers that still point at the castle.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.block.garrison.WatchpostBlockAccess;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Removes inactive castle ruins.
 * Deleting a current castle requires administrative access and the watchpost must no longer
 * occupy its recorded position; an unloaded position is treated as unverifiable and refused.
 */
public final class CastleAdministrationService {
    private CastleAdministrationService() {}

    public enum DeleteResult { DELETED, ACTIVE_CASTLE, NO_ACCESS, NOT_FOUND }

    public static DeleteResult deleteFormerCastle(ServerLevel level, ServerPlayer actor, UUID castleId) {
        // Null input reports NOT_FOUND and makes no change.
        if (level == null || actor == null || castleId == null) return DeleteResult.NOT_FOUND;
        GarrisonManager garrisons = GarrisonManager.get(level);
        CommandGroupManager groups = CommandGroupManager.get(level);
        SoldierRegistryManager registry = SoldierRegistryManager.get(level);
        GarrisonData castle = garrisons.get(castleId);
        boolean currentCastle = castle != null;
        if (currentCastle) {
            if (!CastleAccessPolicy.canAdminister(level, actor, castle)) return DeleteResult.NO_ACCESS;
            // This also returns ACTIVE_CASTLE when the watchpost cannot be checked because its
            // chunk or dimension is not available.
            if (hasActiveOrUnverifiedWatchpost(level, castle)) return DeleteResult.ACTIVE_CASTLE;
        } else {
            // Without a current castle only the actor's own groups and soldiers are detached.
            boolean ownsArtifacts = !groups.getGroups(castleId, actor.getUUID()).isEmpty()
                    || !registry.getFor(castleId, actor.getUUID()).isEmpty();
            // With no record and nothing owned by the actor under that id, there is nothing to
            // delete.
            if (!ownsArtifacts) return DeleteResult.NOT_FOUND;
        }

        // Soldier ids from the garrison, the groups and the registry are merged here, so each
        // soldier is reset once.
        Set<UUID> affected = new LinkedHashSet<>();
        if (currentCastle) {
            affected.addAll(castle.getSoldierIds());
            affected.addAll(groups.detachCastle(castleId));
            affected.addAll(registry.clearCastle(castleId));
            GeneralCooldownManager.get(level).remove(castleId);
            CastleCaptureStateManager.get(level).cancel(castleId);
            garrisons.remove(castleId);
        } else {
            // The owner-scoped variants leave other players' groups and soldiers under the same
            // castle id alone.
            affected.addAll(groups.detachCastleForOwner(castleId, actor.getUUID()));
            affected.addAll(registry.clearCastleForOwner(castleId, actor.getUUID()));
        }
        clearLoadedAssignments(level, castleId, affected);
        return DeleteResult.DELETED;
    }

    private static boolean hasActiveOrUnverifiedWatchpost(ServerLevel contextLevel, GarrisonData castle) {
        BlockPos center = castle.getCenter();
        // A castle with no recorded center has no watchpost to check, so it can be deleted.
        if (center == null) return false;
        String dimension = castle.getCenterDimension();
        // With no dimension, the acting player's level is used, as a null dimension counts as the
        // player's own. With one set, the loop stops at the first match.
        ServerLevel centerLevel = dimension == null ? contextLevel : null;
        if (dimension != null) {
            for (ServerLevel candidate : contextLevel.getServer().getAllLevels()) {
                // The dimension string is matched against each level's resource location text. For
                // example, a castle in the Nether matches only the level whose key prints as
                // minecraft:the_nether.
                if (!candidate.dimension().location().toString().equals(dimension)) continue;
                centerLevel = candidate;
                break;
            }
        }
        // A dimension that is missing or a chunk that is unloaded counts as active, which refuses
        // the deletion.
        if (centerLevel == null || !centerLevel.hasChunkAt(center)) return true;
        // A watchpost block entity still at the center means the castle is active.
        return centerLevel.getBlockEntity(center) instanceof WatchpostBlockAccess;
    }

    private static void clearLoadedAssignments(ServerLevel contextLevel, UUID castleId, Set<UUID> affected) {
        if (affected.isEmpty()) return;
        SoldierRegistryManager registry = SoldierRegistryManager.get(contextLevel);
        for (UUID soldierId : affected) {
            for (ServerLevel level : contextLevel.getServer().getAllLevels()) {
                Entity entity = level.getEntity(soldierId);
                if (entity instanceof MedievalSoldierEntity soldier) {
                    // A soldier already reassigned to another castle is left unchanged. Either
                    // way, the first level holding the entity ends the search for that soldier.
                    if (!castleId.equals(soldier.getNpcIdentity().getCastleId())) break;
                    soldier.getNpcIdentity().setCastleId(null);
                    soldier.setHomePosition(null);
                    soldier.applyCastleDisplayName("-");
                    soldier.markOrganizationDirty();
                    registry.update(soldier);
                    break;
                }
            }
        }
    }
}
