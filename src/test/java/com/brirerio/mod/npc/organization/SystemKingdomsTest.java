/*
 * Checks that the Dragon Knights kingdom exists from server start. A player who founds a kingdom
 * and opens the diplomacy screen sees it listed as inactive, without any command creating it.
 * After a restart, the screen dump from the last DiplomacyScreen onward names it exactly once.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class SystemKingdomsTest {
    @Test
    void dragonKnightsExistFromServerStartAndStayOne() {
        // The diplomacy screen lists every other kingdom as the server knows it (no command creates it first).
        String out = TestGame.text(
                "as Yara",
                "give minecraft:emerald",
                "/kingdom create emerald Gruenau",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.diplomacy",
                "close",
                "restart",
                "as Yara",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.diplomacy",
                "screen",
                "close");
        String after = out.substring(out.lastIndexOf("screen: DiplomacyScreen"));
        assertTrue(out.contains("screen opened: DiplomacyScreen") && out.contains("  Drachenritter (inactive)]"), out);
        assertEquals(1, after.split("Drachenritter", -1).length - 1, after);
    }
}
