/*
 * Turns hostile acts between kingdoms into declarations of war. Each handler ignores dragon-knight
 * army units, authorized raid combat, same-kingdom or kingdomless parties, and scenes covered by
 * an active local aggression. It then sets the victim kingdom's stance toward the attacker's
 * kingdom to WAR and messages the online members of both kingdoms. One side's WAR is enough to
 * make the pair at war, and nothing happens once they already are, so repeated attacks do not
 * repeat the messages.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class KingdomDiplomaticIncidentService {

    private KingdomDiplomaticIncidentService() {
    }

    /**
     * The attacker's kingdom comes from player membership in KingdomManager; the victim's kingdom
     * comes from the soldier's NPC identity.
     */
    public static void onPlayerAttacksSoldier(ServerLevel world, ServerPlayer attacker, MedievalSoldierEntity victim) {
        if (world == null || attacker == null || victim == null || DragonKnightArmyService.isArmy(victim)
                || DragonKnightRaidService.isAuthorizedRaidCombat(victim, attacker)) {
            return;
        }
        UUID victimKingdom = victim.getNpcIdentity().getKingdomId();
        if (victimKingdom == null) {
            return;
        }
        KingdomData attackerKingdom = KingdomManager.get(world).findByMember(attacker.getUUID());
        if (attackerKingdom == null || victimKingdom.equals(attackerKingdom.getId())) {
            return;
        }
        // Eine aktive lokale Aggression ersetzt den impliziten Krieg.
        if (LocalAggressionManager.isActive(world, attacker.getUUID(), victim.getNpcIdentity().getCastleId(), victimKingdom)) {
            return;
        }

        KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(world);
        // Already at war in either direction: no new stance and no messages.
        if (diplomacy.getEffectiveRelation(victimKingdom, attackerKingdom.getId()) == KingdomRelation.WAR) {
            return;
        }
        // Because the relation was not WAR, the victim's stance cannot already be WAR, so this
        // call always makes a change here.
        diplomacy.setStance(victimKingdom, attackerKingdom.getId(), KingdomDiplomacyStance.WAR);
        notifyKingdom(world, victimKingdom, Component.translatable("message.medieval-machinery.diplomacy.war_incident_victim", attackerKingdom.getName()));
        notifyKingdom(world, attackerKingdom.getId(), Component.translatable("message.medieval-machinery.diplomacy.war_incident_attacker"));
    }

    /**
     * Raid authorization is checked in both directions because either soldier may be the raider.
     * The local-aggression excuse uses the attacking soldier's owner, so soldiers without an owner
     * never qualify for it.
     */
    public static void onSoldierAttacksSoldier(ServerLevel world, MedievalSoldierEntity attacker, MedievalSoldierEntity victim) {
        if (world == null || attacker == null || victim == null || attacker == victim
                || DragonKnightArmyService.isArmy(attacker) || DragonKnightArmyService.isArmy(victim)
                || DragonKnightRaidService.isAuthorizedRaidCombat(attacker, victim)
                || DragonKnightRaidService.isAuthorizedRaidCombat(victim, attacker)) {
            return;
        }
        UUID attackerKingdom = attacker.getNpcIdentity().getKingdomId();
        UUID victimKingdom = victim.getNpcIdentity().getKingdomId();
        if (attackerKingdom == null || victimKingdom == null || attackerKingdom.equals(victimKingdom)) {
            return;
        }
        // Eine aktive lokale Aggression des Besitzers deckt die Szene ab.
        UUID ownerId = attacker.getNpcIdentity().getOwnerId();
        if (ownerId != null && LocalAggressionManager.isActive(world, ownerId, victim.getNpcIdentity().getCastleId(), victimKingdom)) {
            return;
        }
        KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(world);
        // The war check comes first; the result of setStance then guards the notifications.
        if (diplomacy.getEffectiveRelation(victimKingdom, attackerKingdom) == KingdomRelation.WAR
                || !diplomacy.setStance(victimKingdom, attackerKingdom, KingdomDiplomacyStance.WAR)) {
            return;
        }
        KingdomData attackerData = KingdomManager.get(world).get(attackerKingdom);
        // Falls back to "?" when the attacker's kingdom id is not known to KingdomManager.
        String attackerName = attackerData == null ? "?" : attackerData.getName();
        notifyKingdom(world, victimKingdom, Component.translatable("message.medieval-machinery.diplomacy.war_incident_victim", attackerName));
        notifyKingdom(world, attackerKingdom, Component.translatable("message.medieval-machinery.diplomacy.war_incident_soldier_attacker"));
    }

    /**
     * The local-aggression check uses the victim player's id against the attacker's castle and
     * kingdom. A soldier striking back at a player who is already the active aggressor there
     * starts no war.
     */
    public static void onSoldierAttacksPlayer(ServerLevel world, MedievalSoldierEntity attacker, ServerPlayer victim) {
        if (world == null || attacker == null || victim == null || DragonKnightArmyService.isArmy(attacker)
                || DragonKnightRaidService.isAuthorizedRaidCombat(attacker, victim)) {
            return;
        }
        UUID attackerKingdom = attacker.getNpcIdentity().getKingdomId();
        KingdomData victimData = KingdomManager.get(world).findByMember(victim.getUUID());
        if (attackerKingdom == null || victimData == null || attackerKingdom.equals(victimData.getId())) {
            return;
        }
        // Eine aktive lokale Aggression (Spieler & Schloss) deckt diesen Übergriff ab.
        if (LocalAggressionManager.isActive(world, victim.getUUID(), attacker.getNpcIdentity().getCastleId(), attackerKingdom)) {
            return;
        }
        KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(world);
        if (diplomacy.getEffectiveRelation(victimData.getId(), attackerKingdom) == KingdomRelation.WAR
                || !diplomacy.setStance(victimData.getId(), attackerKingdom, KingdomDiplomacyStance.WAR)) {
            return;
        }
        KingdomData attackerData = KingdomManager.get(world).get(attackerKingdom);
        String attackerName = attackerData == null ? "?" : attackerData.getName();
        notifyKingdom(world, victimData.getId(), Component.translatable("message.medieval-machinery.diplomacy.war_incident_victim", attackerName));
        notifyKingdom(world, attackerKingdom, Component.translatable("message.medieval-machinery.diplomacy.war_incident_soldier_attacker"));
    }

    /**
     * Messages every online player on the server who is a member, not only players in this world.
     * It sends nothing if the kingdom id is unknown.
     */
    private static void notifyKingdom(ServerLevel world, UUID kingdomId, Component message) {
        KingdomData kingdom = KingdomManager.get(world).get(kingdomId);
        if (kingdom == null) {
            return;
        }
        for (ServerPlayer online : world.getServer().getPlayerList().getPlayers()) {
            if (kingdom.isMember(online.getUUID())) {
                online.displayClientMessage(message, false);
            }
        }
    }
}
