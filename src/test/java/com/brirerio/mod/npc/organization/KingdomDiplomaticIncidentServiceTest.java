/*
 * Checks that hurting a soldier of the Dragon Knights kingdom puts the attacker's kingdom at war
 * with it, and that guards striking a member of another kingdom do the same from the victim's
 * side. The first test attacks both before and after founding a kingdom. The second only waits
 * while a castle's guards engage a player standing inside it.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class KingdomDiplomaticIncidentServiceTest {
    @Test
    void attackingAnotherKingdomsSoldierStartsWarOnce() {
        String out = TestGame.text(
                "as Dev",
                "floor 62",
                "/brirerio castle spawn small 0 62 0",
                "as Kai 2",
                "attack medieval-machinery:soldier",
                "give minecraft:redstone",
                "/kingdom create redstone Rotfeld",
                "/kingdom diplomacy list",
                "attack medieval-machinery:soldier",
                "/kingdom diplomacy list",
                "attack medieval-machinery:soldier");
        // Kai had no kingdom at the first blow: no incident.
        assertTrue(out.contains("Kai: Drachenritter [") && out.contains("] -> NEUTRAL (wir=NEUTRAL, sie=NEUTRAL)"), out);
        // Three attacks are made but only one incident is reported: none before the kingdom
        // exists, and none again once the two kingdoms are at war.
        assertEquals(1, out.split("Kai: message.medieval-machinery.diplomacy.war_incident_attacker", -1).length - 1, out);
        assertTrue(out.contains("] -> WAR (wir=NEUTRAL, sie=WAR)"), out);
        assertFalse(out.contains("war_incident_victim"), out);
    }

    @Test
    void guardsAttackingAnIntruderBringTheIntrudersKingdomToWar() {
        String out = TestGame.text(
                "as Dev",
                "floor 62",
                "/brirerio castle spawn small 500 62 500",
                "as Lia 2",
                "give minecraft:gold_ingot",
                "/kingdom create gold Goldbach",
                "tp 517 64 525",
                "tick 100",
                "/kingdom diplomacy list");
        assertTrue(out.contains("Lia: message.medieval-machinery.diplomacy.war_incident_victim[Drachenritter]"), out);
        assertTrue(out.contains("] -> WAR (wir=WAR, sie=NEUTRAL)"), out);
    }
}
