/*
 * Exercises the watchpost's world editors, started from the watchpost screen at 3 64 3. "use
 * handled by the client" in the output marks a right-click taken by an active editor. Only the
 * first test builds the castle, so the second relies on running after it, which @Order enforces.
 */
package com.brirerio.mod.client.garrison;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The world editors of one castle (watchpost at 3 64 3): use-clicks pick blocks, Esc ends an editor. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchpostEditorsTest {
    @Test
    @Order(1)
    void theRallyPointMustLieNearTheCastleAndEscEndsTheEditor() {
        SoldierSetup.castle();
        // Stone is placed at 60 64 3, far from the castle, and at 6 64 8, near it. Both are
        // right-clicked as rally points.
        String out = TestGame.text("setblock 60 64 3 stone", "setblock 6 64 8 stone", "use 3 64 3", "click manage_rally",
                "tp 58 64 5", "rightclick 60 64 3", "tp 6 64 10", "rightclick 6 64 8");
        assertTrue(out.contains("use handled by the client"), out);
        // Splitting with limit -1 gives one more piece than there are matches. A length of 2 means
        // exactly one too-far message, for the far block only.
        assertTrue(out.split("message.medieval-machinery.rally.too_far", -1).length == 2, out);

        // After Esc the same right-click is no longer handled by the client.
        String ended = TestGame.text("press esc", "rightclick 6 64 8");
        assertFalse(ended.contains("use handled by the client"), ended);
    }

    @Test
    @Order(2)
    void aCastleAreaLeavesOutsideChestsAndLClearsIt() {
        TestGame.text("setblock -2 64 -2 stone", "setblock 8 64 -2 stone", "setblock 3 64 10 stone", "setblock 20 64 3 chest");
        // Three right-clicked stones outline the castle area, and the chest at 20 64 3 lies
        // outside it.
        TestGame.text("tp 3 64 6", "use 3 64 3", "click manage_castle_area", "tp -2 64 -5", "rightclick -2 64 -2",
                "tp 8 64 -5", "rightclick 8 64 -2", "tp 3 64 13", "rightclick 3 64 10", "press esc");

        String outside = TestGame.text("tp 3 64 6", "use 3 64 3", "click manage_supply", "tp 20 64 6", "rightclick 20 64 3", "press esc");
        assertTrue(outside.contains("Dev [action bar]: message.medieval-machinery.supply.outside_castle_area"), outside);

        // L clears the area, after which the chest is accepted as supply with no outside-area
        // message.
        TestGame.text("tp 3 64 6", "use 3 64 3", "click manage_castle_area", "press l", "press esc");
        String inside = TestGame.text("use 3 64 3", "click manage_supply", "tp 20 64 6", "rightclick 20 64 3", "press esc");
        assertTrue(inside.contains("use handled by the client"), inside);
        assertFalse(inside.contains("outside_castle_area"), inside);
    }
}
