/*
 * Checks the /brirerio npc rank command against a freshly spawned soldier. It covers the accepted
 * rank words and the refusals for an unknown rank, a target that is not a soldier, and a player
 * without operator level. Replies mix untranslated entity keys with German literal text, so the
 * assertions match both.
 */
package com.brirerio.mod.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class NpcAdminCommandsTest {
    /**
     * Selector for the single soldier nearest the command's source, so each rank command hits the
     * soldier spawned in the same script.
     */
    private static final String SOLDIER = "@e[type=medieval-machinery:soldier,limit=1,sort=nearest]";

    @Test
    void rankIsSetOnASoldier() {
        String out = TestGame.text(
                "as Dev",
                "spawn medieval-machinery:soldier 3 63 3",
                "/brirerio npc rank " + SOLDIER + " captain",
                "/brirerio npc rank " + SOLDIER + " general",
                "/brirerio npc rank " + SOLDIER + " keiner");
        // The English words captain and general and the German keiner are all accepted. The reply
        // shows the German rank name, for example captain becomes Hauptmann and keiner becomes
        // Kein Rang.
        assertTrue(out.contains("Dev: NPC-Rang gesetzt: entity.medieval-machinery.soldier -> Hauptmann"), out);
        assertTrue(out.contains("Dev: NPC-Rang gesetzt: entity.medieval-machinery.soldier -> General"), out);
        assertTrue(out.contains("Dev: NPC-Rang gesetzt: entity.medieval-machinery.soldier -> Kein Rang"), out);
    }

    @Test
    void wrongRankWrongTargetAndMissingLevelAreRefused() {
        String out = TestGame.text(
                "as Dev",
                "spawn medieval-machinery:soldier 4 63 3",
                "/brirerio npc rank " + SOLDIER + " admiral",
                "/brirerio npc rank Dev captain",
                "as Gus",
                "/brirerio npc rank " + SOLDIER + " captain",
                "as Dev");
        assertTrue(out.contains("Dev: Ungültiger Rang. Erlaubt: none/keiner, captain/hauptmann, general."), out);
        // Dev names himself as the target to reach the not-a-soldier refusal.
        assertTrue(out.contains("Dev: Das Ziel ist kein Medieval-Machinery-Soldat."), out);
        assertTrue(out.contains("Gus: Incorrect argument for command"), out);
        // Every rank attempt in this script is invalid, so no line may report a rank as set.
        assertFalse(out.contains("NPC-Rang gesetzt"), out);
    }
}
