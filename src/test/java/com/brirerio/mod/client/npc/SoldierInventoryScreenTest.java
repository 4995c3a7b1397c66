/*
 * Runs five ordered tests on one soldier in the shared game, each continuing from the screen or
 * state that the previous test left. A soldier is spawned on a floor, the first use claims it, and
 * each further use cycles its order. A sneaking use opens its inventory menu and screen, where
 * each command button shows the current choice as inactive. Later tests rename the soldier, mount
 * and dismount a horse, ask for resupply, try to command it as another player, and check that the
 * menu closes once the player moves away.
 */
package com.brirerio.mod.client.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J27-J29: a soldier claimed in the field, its orders and its own screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoldierInventoryScreenTest {
    private static final String C = "screen.medieval-machinery.command.";

    @Test
    @Order(1)
    void claimCycleOrderAndOpenInventory() {
        // There are four uses: the first claims the soldier and the next three step it through
        // follow, hold position and, since there is no home, idle.
        String out = TestGame.text(
                "floor 62",
                "spawn medieval-machinery:soldier 3 63 0",
                "useon medieval-machinery:soldier",
                "useon medieval-machinery:soldier",
                "useon medieval-machinery:soldier",
                "useon medieval-machinery:soldier");
        assertTrue(out.contains("message.medieval-machinery.npc.assigned[entity.medieval-machinery.soldier]"), out);
        assertTrue(out.contains("order_changed[npc.order.medieval-machinery.follow]"), out);
        assertTrue(out.contains("order_changed[npc.order.medieval-machinery.hold_position]"), out);
        // Without a home position, hold position falls back to idle.
        assertTrue(out.contains("order_changed[npc.order.medieval-machinery.idle]"), out);

        out = TestGame.text("sneak on", "useon medieval-machinery:soldier", "sneak off");
        assertTrue(out.contains("menu opened: medieval-machinery:soldier_inventory"), out);
        assertTrue(out.contains("screen opened: SoldierInventoryScreen"), out);
        // idle is the current order from the last use above, so it shows as the inactive button.
        assertTrue(out.contains(C + "idle (inactive)"), out);
    }

    @Test
    @Order(2)
    void ordersFromTheScreenReachTheSoldier() {
        // No screen is opened here: the clicks go to the SoldierInventoryScreen that the previous
        // test left open.
        String out = TestGame.text(
                "click " + C + "aggressive",
                "click " + C + "shield.raised",
                "click " + C + "target_priority[" + C + "target_priority.closest]",
                "click " + C + "forget_target",
                "click " + C + "hold",
                "close",
                "sneak on", "useon medieval-machinery:soldier", "sneak off");
        String reopened = out.substring(out.lastIndexOf("screen opened: SoldierInventoryScreen"));
        assertTrue(reopened.contains(C + "aggressive (inactive)"), reopened);
        assertTrue(reopened.contains(C + "shield.raised (inactive)"), reopened);
        // Priority was clicked while it read closest, and on reopening it reads infantry.
        assertTrue(reopened.contains(C + "target_priority[" + C + "target_priority.infantry]"), reopened);
        assertTrue(reopened.contains(C + "hold (inactive)"), reopened);

        // "My position" is sent as a move to the player when the screen closes.
        out = TestGame.text("click " + C + "my_position", "close", "sneak on", "useon medieval-machinery:soldier", "sneak off");
        reopened = out.substring(out.lastIndexOf("screen opened: SoldierInventoryScreen"));
        assertTrue(reopened.contains(C + "my_position (inactive)"), reopened);
    }

    @Test
    @Order(3)
    void renameMountDismountAndResupply() {
        // These clicks again go to the screen left open by the previous test. The horse is spawned
        // before mount is clicked, and one tick passes before the first dismount.
        String out = TestGame.text(
                "spawn minecraft:horse 5 63 0",
                "click screen.medieval-machinery.soldier.rename",
                "type Roland",
                "click gui.ok",
                "click " + C + "aggressive",
                "click " + C + "mount",
                "tick 1",
                "click " + C + "dismount",
                "click " + C + "dismount",
                "click screen.medieval-machinery.soldier.supply");
        assertTrue(out.contains("screen opened: SoldierRenameScreen"), out);
        assertTrue(out.contains("[Roland, npc.medieval-machinery.role.swordsman]"), out);
        assertTrue(out.contains("message.medieval-machinery.command.mount.started"), out);
        assertTrue(out.contains("message.medieval-machinery.command.dismount.done"), out);
        // The second dismount finds the soldier on foot.
        assertTrue(out.contains("message.medieval-machinery.command.dismount.none"), out);
        // A soldier without a castle has no supply chest to go to.
        assertTrue(out.contains("message.medieval-machinery.supply.no_chest"), out);
        // Closes the screen so that the next test starts with nothing open.
        TestGame.text("close");
    }

    @Test
    @Order(4)
    void anotherPlayerCannotCommandTheSoldier() {
        // After Bob's use, the script switches back to Dev so that the last test acts as Dev
        // again.
        String out = TestGame.text("as Bob", "useon medieval-machinery:soldier", "as Dev");
        assertTrue(out.contains("message.medieval-machinery.npc.other_owner"), out);
        // No order_changed appears, so Bob's use did not cycle the soldier's order.
        assertFalse(out.contains("order_changed"), out);
    }

    @Test
    @Order(5)
    void aPickSurvivesTheRenameScreenAndTheMenuClosesFromAfar() {
        // passive is picked before the rename screen opens and is then cancelled, and the reopened
        // screen still shows passive as the current choice. The teleport to x 30 and one tick then
        // make the menu close from a distance.
        String out = TestGame.text("sneak on", "useon medieval-machinery:soldier", "sneak off",
                "click " + C + "passive", "click screen.medieval-machinery.soldier.rename", "click gui.cancel", "close",
                "sneak on", "useon medieval-machinery:soldier", "sneak off", "tp 30 63 0", "tick 1");
        String reopened = out.substring(out.lastIndexOf("screen opened: SoldierInventoryScreen"));
        assertTrue(reopened.contains(C + "passive (inactive)"), reopened);
        assertTrue(reopened.contains("menu closed"), reopened);
    }
}
