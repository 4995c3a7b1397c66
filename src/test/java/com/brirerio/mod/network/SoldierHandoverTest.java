/*
 * Runs four handover scenarios against one castle that recruits() builds once and keeps in a
 * static field, so game state carries from test to test. OrderAnnotation fixes the sequence: tests
 * 1 to 3 each use a different recruit, and test 4 moves a group to the castle Northhold that test
 * 3 builds. Test 4 also hands that group to Bob, but only after he has joined the kingdom.
 */
package com.brirerio.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J32 (hand a soldier or a group to another player) and J33 (move a soldier to another castle). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoldierHandoverTest {
    /**
     * Entity ids of the three recruits, null until the first call to recruits().
     */
    private static List<String> recruits;

    private static List<String> recruits() {
        // Only the first caller builds the castle; later tests get the cached ids and whatever
        // state earlier tests left.
        if (recruits == null) {
            // Bob is switched to once, then Dev, who builds the castle.
            TestGame.text("as Bob", "as Dev");
            recruits = SoldierSetup.castleWithRecruits(3);
            // Soldier actions need the player within 8 blocks.
            TestGame.text("tp 3 63 6");
            // castleWithRecruits reads the ids from the spawn lines, so three means each recruit
            // click produced a soldier.
            assertEquals(3, recruits.size(), recruits.toString());
        }
        return recruits;
    }

    @Test
    @Order(1)
    void soldierHandedToAnotherPlayerWhoAccepts() {
        String soldier = recruits().get(0);
        // Sneak-use opens the soldier's options, where the transfer button offers Bob; Bob accepts
        // after receive, and both then use the soldier to see who commands it.
        String out = TestGame.text(
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier_transfer.button",
                "click Bob",
                "close",
                "as Bob", "receive",
                "click gui.accept",
                "useon " + soldier,
                "as Dev",
                "useon " + soldier);
        assertTrue(out.contains("message.medieval-machinery.soldier_transfer.sent[entity.medieval-machinery.soldier, Bob]"), out);
        assertTrue(out.contains("screen opened: SoldierTransferConfirmScreen"), out);
        assertTrue(out.contains("soldier_transfer.completed_target[entity.medieval-machinery.soldier, Dev]"), out);
        assertTrue(out.contains("soldier_transfer.completed_sender[entity.medieval-machinery.soldier, Bob]"), out);
        // Bob now commands it and Dev no longer does.
        assertTrue(out.contains("Bob: message.medieval-machinery.npc.order_changed"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.npc.other_owner"), out);
    }

    @Test
    @Order(2)
    void declinedHandoverLeavesTheSoldier() {
        // The second recruit, untouched by the first test.
        String soldier = recruits().get(1);
        String out = TestGame.text(
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier_transfer.button",
                "click Bob",
                "close",
                "as Bob", "receive",
                "click gui.cancel",
                "as Dev",
                "useon " + soldier);
        assertTrue(out.contains("message.medieval-machinery.soldier_transfer.declined[Bob]"), out);
        // order_changed for Dev shows he still commands it after the refusal.
        assertTrue(out.contains("Dev: message.medieval-machinery.npc.order_changed"), out);
    }

    @Test
    @Order(3)
    void soldierMovesToAnotherCastle() {
        String soldier = recruits().get(2);
        // Builds a second watchpost at 30 63 5, binds it with a fresh iron sigil through slots 29
        // and 0 as SoldierSetup does, renames it Northhold, then returns within 8 blocks of the
        // recruits.
        String out = TestGame.text(
                "/kingdom sigil iron",
                "give medieval-machinery:watchpost",
                "tp 27 63 5",
                "use 30 62 5 up",
                "use 30 63 5",
                "slot 29",
                "slot 0",
                "click gui.medieval-machinery.watchpost.rename",
                "erase",
                "type Northhold",
                "click gui.ok",
                "tp 3 63 6",
                "key command", "close",
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier_transfer.button",
                "click Northhold",
                // A second move while the first is under way is refused.
                "click screen.medieval-machinery.soldier_transfer.button",
                "click Wachposten Dev",
                "close");
        // The target list offers the player Bob and both castles.
        assertTrue(out.contains("screen opened: SoldierTransferSelectScreen [Bob, Northhold, Wachposten Dev, gui.back]"), out);
        assertTrue(out.contains("message.medieval-machinery.castle_transfer.started"), out);
        assertTrue(out.contains("message.medieval-machinery.castle_transfer.invalid"), out);
    }

    @Test
    @Order(4)
    void groupMovesToAnotherCastleAndIsHandedToAnotherPlayer() {
        // Only makes sure the castle exists; the group is chosen by screen clicks, not by id.
        recruits();
        // Click position of the group on the command screen.
        String group = "clickat 26 78";
        // On the 427 x 240 test screen a member row overlaps the transfer row: press the transfer
        // buttons beside the row's remove button.
        String toCastle = "clickat 260 194";
        String toPlayer = "clickat 100 194";
        String out = TestGame.text(
                "key command",
                group,
                "click screen.medieval-machinery.command.groups",
                toCastle,
                "screen",
                "click Northhold",
                "close");
        assertTrue(out.contains("screen opened: GroupTransferSelectionScreen"), out);
        assertTrue(out.contains("message.medieval-machinery.group_castle_transfer.started"), out);

        // The handover lines are used twice, the second time with Bob's acceptance appended, so
        // they are kept as one newline-joined string.
        String handOver = String.join("\n", "key command", group,
                "click screen.medieval-machinery.command.groups", toPlayer, "click Bob", "close");
        // Bob is no member of the castle's kingdom yet.
        out = TestGame.text(handOver.split("\n"));
        assertTrue(out.contains("message.medieval-machinery.command.group_transfer_no_access[Bob]"), out);

        // Dev invites Bob into the kingdom and Bob accepts, which grants the access refused above.
        out = TestGame.text(
                "key command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Bob",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "as Bob", "key command",
                "click gui.medieval-machinery.kingdom.accept_invite",
                "close",
                "as Dev");
        assertTrue(out.contains("Bob: message.medieval-machinery.kingdom.invite_accepted"), out);

        out = TestGame.text((handOver + "\nas Bob\nreceive\nclick gui.accept\nas Dev").split("\n"));
        assertTrue(out.contains("message.medieval-machinery.command.group_transfer_sent"), out);
        assertTrue(out.contains("screen opened: CommandGroupTransferConfirmScreen"), out);
        // Both sides get a message once Bob accepts.
        assertTrue(out.contains("Dev: message.medieval-machinery.command.group_transferred"), out);
        assertTrue(out.contains("Bob: message.medieval-machinery.command.group_transfer_received"), out);
    }
}
