/*
 * Checks through scripted TestGame commands that opening the castle's supply chest alarms its
 * guard only when a non-member opens it. A recruited soldier and a chest registered through the
 * manage_supply editor are set up first. The member's use runs before Bob's, so the guard still
 * stands at its post when Bob arrives.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

class CastleLocalAggressionServiceTest {
    @Test
    void aStrangerOpeningTheSupplyChestAlarmsTheGuardsButAMemberDoesNot() {
        SoldierSetup.castle();
        for (int x = 1; x <= 12; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");
        TestGame.text("give minecraft:emerald 4", "use 3 64 3", "click recruit", "close");
        TestGame.text("setblock 10 64 3 chest", "use 3 64 3", "click manage_supply", "tp 11 64 5",
                "rightclick 10 64 3", "press esc");

        String member = TestGame.text("use 10 64 3", "inspect medieval-machinery:soldier");
        assertTrue(member.contains("medieval-machinery:soldier at 3.5 64.0 8.5 health") && member.contains("target none"), member);

        String stranger = TestGame.text("as Bob", "tp 10 64 5", "use 10 64 3", "inspect medieval-machinery:soldier");
        assertTrue(stranger.contains("target Bob"), stranger);
        // The guard leaves its post for the intruder.
        String after = TestGame.text("tick 10", "inspect medieval-machinery:soldier");
        // The guard has moved, not just picked a target, once its post position 3.5 64.0 8.5 is
        // gone from the inspect output after ten ticks.
        assertTrue(after.contains("target Bob") && !after.contains("soldier at 3.5 64.0 8.5"), after);
    }
}
