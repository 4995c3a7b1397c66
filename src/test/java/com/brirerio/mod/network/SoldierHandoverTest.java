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
    private static List<String> recruits;

    private static List<String> recruits() {
        if (recruits == null) {
            SoldierSetup.run("as Bob", "as Dev");
            recruits = SoldierSetup.castleWithRecruits(3);
            // Soldier actions need the player within 8 blocks.
            TestGame.text("tp 3 63 6");
            assertEquals(3, recruits.size(), recruits.toString());
        }
        return recruits;
    }

    @Test
    @Order(1)
    void soldierHandedToAnotherPlayerWhoAccepts() {
        String soldier = recruits().get(0);
        String out = SoldierSetup.run(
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
        String soldier = recruits().get(1);
        String out = SoldierSetup.run(
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier_transfer.button",
                "click Bob",
                "close",
                "as Bob", "receive",
                "click gui.cancel",
                "as Dev",
                "useon " + soldier);
        assertTrue(out.contains("message.medieval-machinery.soldier_transfer.declined[Bob]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.npc.order_changed"), out);
    }

    @Test
    @Order(3)
    void soldierMovesToAnotherCastle() {
        String soldier = recruits().get(2);
        String out = SoldierSetup.run(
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
        assertTrue(out.contains("screen opened: SoldierTransferSelectScreen [Bob, Northhold, Wachposten Dev, gui.back]"), out);
        assertTrue(out.contains("message.medieval-machinery.castle_transfer.started"), out);
        assertTrue(out.contains("message.medieval-machinery.castle_transfer.invalid"), out);
    }
}
