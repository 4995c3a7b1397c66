/*
 * Recruits a scout and a quartermaster at a watchpost, then sets the scout's observation point and
 * the quartermaster's composter and first field through their screens. Each assignment starts with
 * a screen button and is finished by right-clicking a block in the world. The chat replies and the
 * final screen dump show which choices were accepted and which were refused.
 */
package com.brirerio.mod.client.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J37: a scout's observation point, a quartermaster's composter and fields. */
class QuartermasterFarmManageScreenTest {
    private static final String QM = "screen.medieval-machinery.quartermaster.";

    @Test
    void scoutAndQuartermasterGetTheirPlaces() {
        // castleWithRecruits(0) contributes no ids, so after the two recruits below the list must
        // hold exactly two, which the size check enforces.
        List<String> ids = SoldierSetup.castleWithRecruits(0);
        // Scout and quartermaster sit below the fold of the watchpost's role list: scroll it to the end first.
        ids.addAll(SoldierSetup.soldierIds(TestGame.text(
                "give minecraft:emerald 64",
                "use 0 63 5",
                "clickat 100 73", "clickat 202 202", "clickat 100 143",
                "click gui.medieval-machinery.watchpost.recruit_button_cost[4]",
                "clickat 100 73", "clickat 202 202", "clickat 100 133",
                "click gui.medieval-machinery.watchpost.recruit_button_cost[4]",
                "close",
                "tp 3 63 6",
                "setblock 6 63 2 minecraft:composter",
                "setblock 6 63 0 minecraft:farmland")));
        assertEquals(2, ids.size(), ids.toString());
        String scout = ids.get(0);
        String quartermaster = ids.get(1);

        // A sneaking use on the scout opens its screen. The button then asks for a block, and the
        // following right-click sets the observation point.
        String out = TestGame.text(
                "sneak on", "useon " + scout, "sneak off",
                "click screen.medieval-machinery.scout.observation_button",
                "rightclick 1 62 2");
        assertTrue(out.contains("message.medieval-machinery.scout.observation_select"), out);
        assertTrue(out.contains("message.medieval-machinery.scout.observation_set"), out);

        // The first two right-clicks are refused, one with look_at_block for open air and one with
        // composter_invalid for stone. Only the click on the composter placed at 6 63 2 is
        // accepted. Field 1 is then set on the farmland placed at 6 63 0.
        out = TestGame.text(
                "sneak on", "useon " + quartermaster, "sneak off",
                "click " + QM + "manage",
                "click " + QM + "assign_composter",
                // Open air is no block at all.
                "rightclick 2 75 3",
                // The stone floor is no composter.
                "rightclick 2 62 3",
                "rightclick 6 63 2",
                "sneak on", "useon " + quartermaster, "sneak off",
                "click " + QM + "manage",
                "click " + QM + "field_assign[1]",
                "rightclick 6 63 0",
                "sneak on", "useon " + quartermaster, "sneak off",
                "click " + QM + "manage",
                "screen",
                "close");
        assertTrue(out.contains("message.medieval-machinery.quartermaster.look_at_block"), out);
        assertTrue(out.contains("message.medieval-machinery.quartermaster.composter_invalid"), out);
        assertTrue(out.contains("message.medieval-machinery.quartermaster.composter_set"), out);
        assertTrue(out.contains("message.medieval-machinery.quartermaster.field_set[1, 3]"), out);
        String screen = out.substring(out.lastIndexOf("screen: QuartermasterFarmManageScreen"));
        // With field 1 assigned, the reopened manage screen offers to assign field 2.
        assertTrue(screen.contains(QM + "field_assign[2]"), screen);
    }
}
