/*
 * Checks the castle tax flow in one scripted session. The manage_tax editor rejects a non-chest
 * block and a chest outside the castle area, then accepts the chest at 12 64 3. After 6000 ticks,
 * a stranger's use of that chest pays nothing, while Dev's use reports eleven paid and drops
 * eleven item entities.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

class CastleTaxServiceTest {
    @Test
    void villagersPayAtNoonWhileAMemberIsOnlineAndTheTaxChestPaysOut() {
        SoldierSetup.castle();
        // Eleven villagers are spawned, and the payout asserted at the end is also 11.
        for (int x = 1; x <= 11; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");

        // Only a chest inside the castle area can become the tax chest.
        String editor = TestGame.text("setblock 12 64 3 chest", "setblock 14 64 3 stone", "setblock 70 64 3 chest",
                "use 3 64 3", "click manage_tax", "tp 15 64 5", "rightclick 14 64 3", "tp 70 64 5", "rightclick 70 64 3",
                "tp 13 64 5", "rightclick 12 64 3", "press esc");
        assertTrue(editor.contains("Dev [action bar]: message.medieval-machinery.tax.not_chest"), editor);
        assertTrue(editor.contains("Dev [action bar]: message.medieval-machinery.tax.outside_castle_area"), editor);

        TestGame.text("tick 6000");
        // A stranger gets nothing from it.
        String stranger = TestGame.text("as Bob", "tp 13 64 5", "use 12 64 3", "tick 20");
        assertFalse(stranger.contains("tax.paid_out"), stranger);
        assertFalse(stranger.contains("minecraft:item"), stranger);

        String out = TestGame.text("as Dev", "use 12 64 3", "tick 20");
        assertTrue(out.contains("Dev [action bar]: message.medieval-machinery.tax.paid_out[11]"), out);
        // Up to 16 emeralds come out one at a time.
        assertEquals(11, out.lines().filter(l -> l.startsWith("+ entity") && l.contains("minecraft:item")).count(), out);
    }
}
