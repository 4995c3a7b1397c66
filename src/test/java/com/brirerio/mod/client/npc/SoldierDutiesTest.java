/*
 * Tests machine crews and patrol routes on two soldiers that are created once and shared by the
 * ordered tests through static fields. setup recruits them on its first call and does nothing on
 * later calls, so each test calls it first. run joins its arguments with newlines and splits them
 * again, which lets openScreen's three-line snippet be passed as a single argument next to
 * one-line commands. The patrol test edits a route by right-clicking in the world. The crew test
 * places a field cannon and a supply chest, then assigns the cannoneer to both.
 */
package com.brirerio.mod.client.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J35 (machine crews) and J36 (patrol routes), from the soldier's screen and use-clicks in the world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoldierDutiesTest {
    /**
     * This stays null until setup runs, and setup uses it as its run-once guard.
     */
    private static String swordsman;
    private static String cannoneer;

    private static void setup() {
        // setup assigns both ids together, so a non-null swordsman means the cannoneer is set as
        // well.
        if (swordsman != null) return;
        // A swordsman (the default role) and a cannoneer (sixth entry of the watchpost's role list).
        List<String> ids = SoldierSetup.castleWithRecruits(1);
        // soldierIds picks the cannoneer's id out of the script's output and appends it after the
        // swordsman from castleWithRecruits(1).
        ids.addAll(SoldierSetup.soldierIds(TestGame.text(
                "give minecraft:emerald 16",
                "use 0 63 5",
                "clickat 100 73",
                "clickat 100 193",
                "click gui.medieval-machinery.watchpost.recruit_button_cost[4]",
                "close",
                "tp 3 63 6")));
        assertEquals(2, ids.size(), ids.toString());
        swordsman = ids.get(0);
        cannoneer = ids.get(1);
    }

    private static String openScreen(String id) {
        // The snippet contains newlines, so it only works when passed through run, which splits it
        // into separate script lines.
        return "sneak on\nuseon " + id + "\nsneak off";
    }

    private static String run(String... lines) {
        // For example, run(openScreen(x), "close") becomes the four lines sneak on, useon x, sneak
        // off and close.
        return TestGame.text(String.join("\n", lines).split("\n"));
    }

    @Test
    @Order(1)
    void patrolRouteIsEditedRemovedAndCleared() {
        setup();
        String out = run(
                openScreen(swordsman),
                "click screen.medieval-machinery.patrol.manage",
                "click screen.medieval-machinery.patrol.edit",
                "rightclick 6 62 2",
                "rightclick 8 62 2",
                "rightclick 8 62 6",
                // Sneaking, the use key takes the last point away again.
                "sneak on", "rightclick 8 62 6", "sneak off",
                "rightclick 6 62 0",
                "press esc");
        // The menu shows delete as inactive because no route exists yet.
        assertTrue(out.contains("screen opened: SoldierPatrolMenuScreen [screen.medieval-machinery.patrol.edit, "
                + "screen.medieval-machinery.patrol.delete (inactive), gui.back]"), out);
        // Trace: the first three clicks add points 1, 2 and 3. Sneaking removes point 3, and the
        // next click adds point 3 again, so point 3 is reported twice and point 4 never appears.
        assertTrue(out.contains("patrol.point_added[2, 32]"), out);
        assertFalse(out.contains("patrol.point_added[4, 32]"), out);
        assertEquals(2, out.split("patrol.point_added\\[3, 32]", -1).length - 1, out);

        // Deleting the route makes the delete button inactive again in the dump that follows.
        out = run(
                openScreen(swordsman),
                "click screen.medieval-machinery.command.patrol",
                "click screen.medieval-machinery.patrol.manage",
                "click screen.medieval-machinery.patrol.delete",
                "screen",
                "close");
        assertTrue(out.contains("message.medieval-machinery.patrol.route_deleted"), out);
        assertTrue(out.contains("screen: SoldierPatrolMenuScreen [screen.medieval-machinery.patrol.edit, "
                + "screen.medieval-machinery.patrol.delete (inactive), gui.back]"), out);
    }

    @Test
    @Order(2)
    void cannoneerIsAssignedToAMachineWithAPreferredChest() {
        setup();
        // The swordsman's screen is opened before the cannon is given, so the output up to "gave 1
        // medieval-machinery:field_cannon" only covers a screen for a non-machine role. The chest
        // at 1 63 8 is registered as a supply chest through the watchpost before the cannoneer
        // picks it as its preferred chest. Both the preferred chest and the machine assignment are
        // then cleared from a single screen.
        String out = run(
                openScreen(swordsman),
                "close",
                "give medieval-machinery:field_cannon",
                "use 5 62 3 up",
                // The preferred chest must be one of the castle's supply chests.
                "setblock 1 63 8 minecraft:chest",
                "use 0 63 5",
                "click gui.medieval-machinery.watchpost.manage_supply",
                "rightclick 1 63 8",
                "press esc",
                openScreen(cannoneer),
                "click screen.medieval-machinery.machine_assignment.assign",
                "rightclick medieval-machinery:field_cannon",
                openScreen(cannoneer),
                "click screen.medieval-machinery.machine_supply.preferred",
                "rightclick 1 63 8",
                openScreen(cannoneer),
                "click screen.medieval-machinery.machine_supply.clear",
                "click screen.medieval-machinery.machine_assignment.clear",
                "close");
        // Only machine roles get the assignment button.
        assertFalse(out.substring(0, out.indexOf("gave 1 medieval-machinery:field_cannon"))
                .contains("machine_assignment.assign"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_assignment.select"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_assignment.assigned"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_supply.select_preferred"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_supply.preferred_set"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_supply.preferred_cleared"), out);
        assertTrue(out.contains("message.medieval-machinery.machine_assignment.cleared"), out);

        // J29: with a castle supply chest, the swordsman can be sent to resupply.
        out = run(openScreen(swordsman), "click screen.medieval-machinery.soldier.supply", "close");
        // Resupply works here because the supply chest registered above is still part of this
        // game.
        assertTrue(out.contains("message.medieval-machinery.supply.started"), out);
    }
}
