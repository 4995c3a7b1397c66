/*
 * Collects the loaded soldiers an owner can command through their captains. For each of the
 * owner's groups, the captain must be loaded, alive, still owned by that owner, still in that
 * squad, and within range of the commander's position. When it is, every loaded, living member
 * with the same owner and squad is added. The LinkedHashSet keeps group order and holds each
 * soldier once, even if it is listed in two groups.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Collects loaded members of groups whose captain is within direct command range. */
public final class CaptainCommandRelayService {
    /**
     * This is a range in blocks and is squared before it is compared with entity distances.
     */
    public static final double DEFAULT_DIRECT_COMMAND_RANGE = 300.0D;

    private CaptainCommandRelayService() {}

    public static Set<MedievalSoldierEntity> collectLoadedRelayedMembers(
            ServerLevel level, UUID ownerId, Vec3 commanderPos, double directRange,
            Collection<CommandGroupData> ownResolvedGroups) {
        Set<MedievalSoldierEntity> result = new LinkedHashSet<>();
        if (level == null || ownerId == null || commanderPos == null || ownResolvedGroups == null) {
            return result;
        }
        // The range is clamped to at least 1 before squaring, so 300 gives 90000 and any range of
        // 1 or below gives 1.
        double maxSq = Math.max(1.0D, directRange) * Math.max(1.0D, directRange);
        for (CommandGroupData group : ownResolvedGroups) {
            if (group == null
                    || !ownerId.equals(group.getOwnerId())
                    || group.getCaptainId() == null) {
                continue;
            }
            Entity entity = level.getEntity(group.getCaptainId());
            // The entity's live identity is checked as well as the group record, so stale group
            // data cannot relay orders through a soldier that has changed owner or squad.
            if (!(entity instanceof MedievalSoldierEntity captain)
                    || !captain.isAlive()
                    || !ownerId.equals(captain.getNpcIdentity().getOwnerId())
                    || !Objects.equals(group.getId(), captain.getNpcIdentity().getSquadId())
                    || captain.distanceToSqr(commanderPos) > maxSq) {
                continue;
            }
            for (UUID memberId : group.getSoldierIds()) {
                Entity memberEntity = level.getEntity(memberId);
                // The captain passes these same checks when it is listed among the soldier ids, so
                // it is included in the result too.
                if (memberEntity instanceof MedievalSoldierEntity member
                        && member.isAlive()
                        && ownerId.equals(member.getNpcIdentity().getOwnerId())
                        && Objects.equals(group.getId(), member.getNpcIdentity().getSquadId())) {
                    result.add(member);
                }
            }
        }
        return result;
    }
}
