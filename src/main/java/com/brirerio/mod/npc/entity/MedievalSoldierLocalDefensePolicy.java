/*
 * Chooses a living, non-friendly entity for a soldier to fight in defence of its side.
 * immediateDefensiveThreat tries three searches in a fixed order, each returning null when it
 * finds nothing: the owning player's attacker, then the attacker of a nearby friendly captain or
 * general, then the attacker of a nearby friendly soldier at or below 55% health. The first
 * non-null result wins, so an owner threat always outranks the other two. All three searches run
 * only on a server level. sameCommand is a separate check for whether two soldiers share a
 * resolved squad, an owner or a castle.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.organization.CommandGroupManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Picks a defensive target: the owner's attacker first, then a leader's, then a badly hurt ally's. */
final class MedievalSoldierLocalDefensePolicy {
    private MedievalSoldierLocalDefensePolicy() {
    }

    /**
     * Tries three tests in turn: a shared squad, then the same non-null owner, then the same
     * non-null castle. A null soldier on either side gives false. resolvedSourceGroup must already
     * be resolved by the caller, because only the other soldier's squad id is passed through
     * resolveAlias here.
     */
    static boolean sameCommand(
            MedievalSoldierEntity source,
            MedievalSoldierEntity other,
            @Nullable UUID resolvedSourceGroup,
            ServerLevel world) {
        if (source == null || other == null) {
            return false;
        }
        UUID otherGroup = other.getNpcIdentity().getSquadId();
        if (resolvedSourceGroup != null && otherGroup != null) {
            // The other squad id is resolved before comparing, so an alias id and the group id it
            // resolves to count as one group.
            UUID resolvedOther = CommandGroupManager.get(world).resolveAlias(otherGroup);
            if (resolvedSourceGroup.equals(resolvedOther)) {
                return true;
            }
        }

        UUID owner = source.getNpcIdentity().getOwnerId();
        UUID otherOwner = other.getNpcIdentity().getOwnerId();
        // A null owner never matches, so two ownerless soldiers are not joined by this test.
        if (owner != null && owner.equals(otherOwner)) {
            return true;
        }

        UUID castle = source.getNpcIdentity().getCastleId();
        UUID otherCastle = other.getNpcIdentity().getCastleId();
        return castle != null && castle.equals(otherCastle);
    }

    /**
     * Returns the owner's last attacker only if every condition holds. The owner must be online,
     * alive and within radius of the soldier. The attacker must be alive, not friendly, and also
     * within radius of the soldier. Distances are compared squared, so a radius of 24 tests
     * against 576.
     */
    static LivingEntity nearbyOwnerThreat(MedievalSoldierEntity soldier, double radius) {
        if (!(soldier.level() instanceof ServerLevel serverWorld)) {
            return null;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId == null) {
            return null;
        }
        // The owner is looked up among the server's online players, so an offline owner yields
        // null.
        ServerPlayer owner = serverWorld.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !owner.isAlive() || soldier.distanceToSqr(owner) > radius * radius) {
            return null;
        }
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker == null || !attacker.isAlive() || soldier.isFriendlyCombatEntity(attacker)) {
            return null;
        }
        return soldier.distanceToSqr(attacker) <= radius * radius ? attacker : null;
    }

    static LivingEntity nearbyLeaderThreat(MedievalSoldierEntity soldier, double radius) {
        if (!(soldier.level() instanceof ServerLevel serverWorld)) {
            return null;
        }
        // The search box reaches radius horizontally but only 8 blocks up and down.
        AABB area = soldier.getBoundingBox().inflate(radius, 8.0D, radius);
        // Lowest score wins: distance to the leader, with generals favoured over captains.
        MedievalSoldierEntity bestLeader = null;
        LivingEntity bestThreat = null;
        double bestScore = Double.MAX_VALUE;
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                area,
                other -> other != soldier
                        && other.isAlive()
                        && soldier.isFriendlySoldier(other)
                        && (other.getNpcRank() == NpcRank.CAPTAIN || other.getNpcRank() == NpcRank.GENERAL))) {
            LivingEntity attacker = ally.getLastHurtByMob();
            // An attacker counts only if the ally was hit within the last 60 ticks, it is alive
            // and not friendly, and it is within radius of this soldier.
            if (ally.tickCount - ally.getLastHurtByMobTimestamp() > 60
                    || attacker == null
                    || !attacker.isAlive()
                    || soldier.isFriendlyCombatEntity(attacker)
                    || soldier.distanceToSqr(attacker) > radius * radius) {
                continue;
            }
            // Lower scores win. Example: a general 5 blocks away scores 25 - 20 = 5, and a captain
            // 4 blocks away scores 16 - 10 = 6, so the general's attacker is chosen.
            double rankBias = ally.getNpcRank() == NpcRank.GENERAL ? -20.0D : -10.0D;
            double score = soldier.distanceToSqr(ally) + rankBias;
            if (score < bestScore) {
                bestScore = score;
                bestLeader = ally;
                bestThreat = attacker;
            }
        }
        // bestLeader and bestThreat are set together, so this returns null only when no leader
        // qualified.
        return bestLeader == null ? null : bestThreat;
    }

    /**
     * Picks the attacker of the nearby friendly soldier whose score of squared distance plus
     * health fraction times 20 is lowest. Only allies hurt within 60 ticks and at or below 55%
     * health count. Unlike the leader search, the attacker's own distance is not checked.
     */
    static LivingEntity nearbyEndangeredAllyThreat(MedievalSoldierEntity soldier, double radius) {
        if (!(soldier.level() instanceof ServerLevel serverWorld)) {
            return null;
        }
        AABB area = soldier.getBoundingBox().inflate(radius, 6.0D, radius);
        LivingEntity bestThreat = null;
        double bestScore = Double.MAX_VALUE;
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                area,
                other -> other != soldier
                        && other.isAlive()
                        && soldier.isFriendlySoldier(other))) {
            LivingEntity attacker = ally.getLastHurtByMob();
            if (ally.tickCount - ally.getLastHurtByMobTimestamp() > 60
                    || attacker == null
                    || !attacker.isAlive()
                    || soldier.isFriendlyCombatEntity(attacker)) {
                continue;
            }
            // A non-positive max health counts as full health, which avoids dividing by zero and
            // makes the ally skip the 0.55 test.
            float healthFraction = ally.getMaxHealth() <= 0.0F
                    ? 1.0F
                    : ally.getHealth() / ally.getMaxHealth();
            if (healthFraction > 0.55F) {
                continue;
            }
            // Example: an ally at squared distance 9 with half health scores 19, and one at
            // squared distance 16 with 10% health scores 18, so the weaker, farther ally's
            // attacker wins.
            double score = soldier.distanceToSqr(ally) + (healthFraction * 20.0D);
            if (score < bestScore) {
                bestScore = score;
                bestThreat = attacker;
            }
        }
        return bestThreat;
    }

    /**
     * The radii shrink with priority: 24 blocks for the owner, 20 for leaders, and 14 for
     * endangered allies.
     */
    static LivingEntity immediateDefensiveThreat(MedievalSoldierEntity soldier) {
        LivingEntity ownerThreat = nearbyOwnerThreat(soldier, 24.0D);
        if (ownerThreat != null) {
            return ownerThreat;
        }
        LivingEntity leaderThreat = nearbyLeaderThreat(soldier, 20.0D);
        if (leaderThreat != null) {
            return leaderThreat;
        }
        return nearbyEndangeredAllyThreat(soldier, 14.0D);
    }
}
