/*
 * Answers friend-or-foe questions for a soldier: same command group, friendliness, whether a
 * target may be attacked automatically, whether it is a war enemy, whether the owner may be helped
 * against it, and who counts as friendly in a raid. The answers combine dragon knight army
 * hostility, which is checked first in several methods, with raid event roles, kingdom relations
 * looked up through the kingdom manager, and ownership. Kingdom and command group lookups need a
 * server level, so on the client most methods fall back to false or compare raw ids. Only
 * reconcileDiplomacyAndLocalAggressionTarget changes state: it drops a fight with a player or
 * soldier whose kingdom is no longer hostile.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcTargetPolicy;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.npc.organization.DragonKnightCastleService;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;
import com.brirerio.mod.npc.organization.KingdomRelationPolicy;
import com.brirerio.mod.npc.organization.LocalAggressionManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierDiplomaticCombatPolicy {
    private MedievalSoldierDiplomaticCombatPolicy() {
    }

    /**
     * True for the same instance and false for null; squad ids go through the alias map on the
     * server, so two squads whose ids resolve to the same group count as one group.
     */
    static boolean isSameCommandGroup(MedievalSoldierEntity soldier, MedievalSoldierEntity other) {
        if (other == null || other == soldier) {
            return other == soldier;
        }
        UUID ownGroup = soldier.getNpcIdentity().getSquadId();
        UUID otherGroup = other.getNpcIdentity().getSquadId();
        if (ownGroup == null || otherGroup == null) {
            return false;
        }
        if (soldier.level() instanceof ServerLevel serverWorld) {
            CommandGroupManager groups = CommandGroupManager.get(serverWorld);
            UUID ownResolved = groups.resolveAlias(ownGroup);
            UUID otherResolved = groups.resolveAlias(otherGroup);
            // An id that resolves to nothing never matches, not even another id that also resolves
            // to nothing.
            return ownResolved != null && ownResolved.equals(otherResolved);
        }
        return ownGroup.equals(otherGroup);
    }

    /**
     * Friendly and dead targets are rejected first; then the combat stance decides.
     */
    static boolean isLegalAutomaticCombatTarget(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null || !target.isAlive() || soldier.isFriendlyCombatEntity(target)) {
            return false;
        }
        return switch (soldier.getCombatStance()) {
            case PASSIVE -> false;
            // A neutral soldier only fights whoever last hurt it or its current target.
            case NEUTRAL -> target == soldier.getLastHurtByMob() || target == soldier.getTarget();
            // An aggressive soldier fights kingdom war enemies, soldiers attacking a castle in a
            // raid, and anything the shared proactive target policy allows.
            case AGGRESSIVE -> soldier.isDiplomaticWarTarget(target)
                    || (target instanceof MedievalSoldierEntity attacker
                    && DragonKnightRaidService.isAttackingCastle(soldier, attacker))
                    || NpcTargetPolicy.isProactiveAggressiveTarget(soldier, target);
            // In raid stance anything that is not raid-friendly may be attacked.
            case RAID -> !soldier.isRaidFriendly(target);
        };
    }

    /**
     * Null and self count as friendly so callers never target them.
     */
    static boolean isFriendlyCombatEntity(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null || target == soldier) {
            return true;
        }
        // Army hostility in either direction wins over every friendship rule below.
        if (DragonKnightArmyService.hostileTo(soldier, target)
                || (target instanceof MedievalSoldierEntity a && DragonKnightArmyService.hostileTo(a, soldier))) {
            return false;
        }
        if (target instanceof MedievalSoldierEntity other) {
            return soldier.isFriendlySoldier(other);
        }
        // A player is friendly when they own the soldier or, on the server only, when their
        // kingdom is friendly with the soldier's kingdom.
        if (target instanceof Player player) {
            if (soldier.isOwnedBy(player)) {
                return true;
            }
            if (soldier.level() instanceof ServerLevel serverWorld) {
                UUID ownKingdom = soldier.getNpcIdentity().getKingdomId();
                KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
                if (ownKingdom != null && playerKingdom != null
                        && KingdomRelationPolicy.areFriendly(serverWorld, ownKingdom, playerKingdom.getId())) {
                    return true;
                }
            }
        }
        // Any other entity is friendly only if it is the soldier's vehicle or carries the
        // machinery mount tag.
        return target == soldier.getVehicle() || target.getTags().contains("medieval_machinery_mount");
    }

    /**
     * Clears the current target when kingdom relations no longer support the fight; commanded
     * targets, army hostility, raid enemies, castle attackers, castle intruders and players with
     * an active local alarm all keep it.
     */
    static void reconcileDiplomacyAndLocalAggressionTarget(MedievalSoldierEntity soldier) {
        LivingEntity target = soldier.getTarget();
        if (target == null || !target.isAlive() || soldier.isCommandedCombatTarget(target)) {
            return;
        }
        if (!(soldier.level() instanceof ServerLevel serverWorld)) return;
        if (DragonKnightArmyService.hostileTo(soldier, target)
                || (target instanceof MedievalSoldierEntity a && DragonKnightArmyService.hostileTo(a, soldier))) return;
        if (DragonKnightRaidService.isEventRaider(soldier) && !soldier.isRaidFriendly(target)) return;
        if (target instanceof MedievalSoldierEntity combatant
                && DragonKnightRaidService.isAttackingCastle(soldier, combatant)) return;

        UUID ownKingdom = soldier.getNpcIdentity().getKingdomId();
        UUID targetKingdom = null;
        boolean activeLocalAlarm = false;
        // Only soldier and server player targets are looked at again; any other target is kept.
        if (target instanceof MedievalSoldierEntity soldierTarget) {
            targetKingdom = soldierTarget.getNpcIdentity().getKingdomId();
        } else if (target instanceof ServerPlayer playerTarget) {
            KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(playerTarget.getUUID());
            targetKingdom = playerKingdom == null ? null : playerKingdom.getId();
            activeLocalAlarm = LocalAggressionManager.isActive(serverWorld, playerTarget.getUUID(),
                    soldier.getNpcIdentity().getCastleId(), ownKingdom);
        } else {
            return;
        }
        if (DragonKnightCastleService.isIntruder(soldier, target)) return;
        if (activeLocalAlarm) return;

        // A player in no kingdom with no active local alarm is dropped as a target.
        if (target instanceof ServerPlayer && targetKingdom == null) {
            // Standing down takes five steps: clear the target, reset sight tracking, finish
            // formation combat, resume any suspended order, and stop navigation.
            soldier.setTarget(null);
            soldier.combatTargetStateForController().resetSight();
            soldier.formationCombatFinished();
            soldier.resumeSuspendedOrderIfPossible();
            soldier.stopAdaptiveNavigation();
            return;
        }
        // When either side has no kingdom there is no relation to check, so the target is kept.
        if (ownKingdom == null || targetKingdom == null) {
            return;
        }
        // Any pair of kingdoms the relation policy does not call hostile makes the soldier stand
        // down with the same five steps.
        if (!KingdomRelationPolicy.areHostile(serverWorld, ownKingdom, targetKingdom)) {
            soldier.setTarget(null);
            soldier.combatTargetStateForController().resetSight();
            soldier.formationCombatFinished();
            soldier.resumeSuspendedOrderIfPossible();
            soldier.stopAdaptiveNavigation();
        }
    }

    /**
     * Army hostility makes a war target even without kingdoms; otherwise the soldier needs a
     * kingdom, castle intruders always count, and other targets need a hostile kingdom.
     */
    static boolean isDiplomaticWarTarget(MedievalSoldierEntity soldier, LivingEntity target) {
        if (!(soldier.level() instanceof ServerLevel serverWorld) || target == null) {
            return false;
        }
        if (DragonKnightArmyService.hostileTo(soldier, target)
                || (target instanceof MedievalSoldierEntity a && DragonKnightArmyService.hostileTo(a, soldier))) {
            return true;
        }
        UUID ownKingdom = soldier.getNpcIdentity().getKingdomId();
        if (ownKingdom == null) {
            return false;
        }
        if (DragonKnightCastleService.isIntruder(soldier, target)) {
            return true;
        }
        // Targets that are neither soldiers nor players keep a null kingdom and are never war
        // targets here.
        UUID targetKingdom = null;
        if (target instanceof MedievalSoldierEntity soldierTarget) {
            targetKingdom = soldierTarget.getNpcIdentity().getKingdomId();
        } else if (target instanceof Player playerTarget) {
            KingdomData data = KingdomManager.get(serverWorld).findByMember(playerTarget.getUUID());
            targetKingdom = data == null ? null : data.getId();
        }
        return targetKingdom != null && KingdomRelationPolicy.areHostile(serverWorld, ownKingdom, targetKingdom);
    }

    /**
     * Rejects self, the vehicle, machinery mounts, the owner and friendly soldiers; a player also
     * needs a kingdom hostile to the soldier's, and every accepted target must be inside the
     * patrol combat leash.
     */
    static boolean canAssistOwnerAgainst(MedievalSoldierEntity soldier, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target == soldier
                || target == soldier.getVehicle() || target.getTags().contains("medieval_machinery_mount")) {
            return false;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId != null && target.getUUID().equals(ownerId)) {
            return false;
        }
        if (target instanceof MedievalSoldierEntity other && soldier.isFriendlySoldier(other)) {
            return false;
        }
        if (target instanceof Player playerTarget) {
            if (!(soldier.level() instanceof ServerLevel serverWorld)) {
                return false;
            }
            UUID ownKingdom = soldier.getNpcIdentity().getKingdomId();
            KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(playerTarget.getUUID());
            return ownKingdom != null && playerKingdom != null
                    && KingdomRelationPolicy.areHostile(serverWorld, ownKingdom, playerKingdom.getId())
                    && soldier.isWithinPatrolCombatLeash(target);
        }
        return soldier.isWithinPatrolCombatLeash(target);
    }

    /**
     * Army soldiers use army hostility alone, and raid-tagged soldiers treat everyone except the
     * raid's designated defenders as friendly; only soldiers with neither status reach the
     * vehicle, owner and friendly soldier checks.
     */
    static boolean isRaidFriendly(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null || target == soldier) {
            return true;
        }
        if (DragonKnightArmyService.isArmy(soldier)) {
            return !DragonKnightArmyService.hostileTo(soldier, target);
        }
        String raidTag = DragonKnightRaidService.raidTagOf(soldier);
        if (raidTag != null) {
            return !DragonKnightRaidService.isDesignatedDefender(soldier, target, raidTag);
        }
        if (target == soldier.getVehicle() || target.getTags().contains("medieval_machinery_mount")) {
            return true;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId != null && ownerId.equals(target.getUUID())) {
            return true;
        }
        return target instanceof MedievalSoldierEntity other && soldier.isFriendlySoldier(other);
    }
}
