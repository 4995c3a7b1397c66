/*
 * Exercises /kingdom as chat input and checks the reply each player gets. Founding needs the
 * chosen order's ingot in the inventory, and rename, order change and delete are answered with
 * king-only refusals for non-kings. The sigil and diplomacy subcommands need operator level 2,
 * which the tests give with a number after the player's name in "as". The last tests check that a
 * kingdom and its stance toward dragon_knights come back after a restart, and that deleting a
 * kingdom unregisters its castle.
 */
package com.brirerio.mod.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** /kingdom: each test plays its own player, so the tests share one game without meeting. */
class KingdomCommandsTest {
    @Test
    void foundRenameReorderMintAndDelete() {
        // The first create is refused for the missing iron and the second succeeds. info reports
        // not_member both before founding and after deletion, and endsWith pins that second reply.
        String out = TestGame.text(
                "as Ada",
                "/kingdom info",
                "/kingdom create iron Nordreich",
                "give minecraft:iron_ingot",
                "/kingdom create iron Nordreich",
                "/kingdom info",
                "/kingdom rename Nordmark",
                "/kingdom order gold",
                "/kingdom info",
                "/kingdom delete confirm",
                "/kingdom info");
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.missing_foundation_material[item.minecraft.iron_ingot]"), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.created[Nordreich, iron]"), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.info[Nordreich, iron, KING, "), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.renamed[Nordmark]"), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.main_order_changed[gold]"), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.info[Nordmark, gold, KING, "), out);
        assertTrue(out.contains("Ada: message.medieval-machinery.kingdom.deleted"), out);
        assertTrue(out.endsWith("Ada: message.medieval-machinery.kingdom.not_member"), out);
    }

    @Test
    void unknownOrderAndSecondKingdomAreRefused() {
        // stone is refused as an order, while kupfer is accepted and founds Kupferland with
        // copper. A second founding by the same player is refused as already_member.
        String out = TestGame.text(
                "as Ben",
                "give minecraft:copper_ingot 2",
                "/kingdom create stone Steinreich",
                "/kingdom create kupfer Kupferland",
                "/kingdom create copper Zweitreich",
                "/kingdom order stone");
        assertTrue(out.contains("Ben: message.medieval-machinery.kingdom.invalid_order"), out);
        assertTrue(out.contains("Ben: message.medieval-machinery.kingdom.created[Kupferland, copper]"), out);
        assertTrue(out.contains("Ben: message.medieval-machinery.kingdom.already_member"), out);
        assertTrue(out.endsWith("Ben: message.medieval-machinery.kingdom.king_only"), out);
    }

    @Test
    void membershipIsCheckedBeforeRenameAndDelete() {
        // Cid has no kingdom, yet he receives the king-only replies, so non-members get the same
        // refusal as plain members.
        String out = TestGame.text("as Cid", "/kingdom rename Niemandsland", "/kingdom delete confirm");
        assertTrue(out.contains("Cid: message.medieval-machinery.kingdom.king_only"), out);
        assertTrue(out.contains("Cid: message.medieval-machinery.kingdom.delete_king_only"), out);
    }

    @Test
    void sigilAndDiplomacyNeedOperatorLevel() {
        // Dora has no level 2 and Dora2 has it, and each founds a separate kingdom with its own
        // order.
        String out = TestGame.text(
                "as Dora",
                "give minecraft:diamond",
                "/kingdom create diamond Diamantfels",
                "/kingdom sigil diamond",
                "/kingdom diplomacy list",
                "as Dora2 2",
                "give minecraft:emerald",
                "/kingdom create emerald Smaragdtal",
                "/kingdom sigil emerald",
                "/kingdom sigil none");
        assertTrue(out.contains("Dora: message.medieval-machinery.kingdom.created[Diamantfels, diamond]"), out);
        // Both nodes are hidden from a player without level 2, so each line fails to parse.
        assertTrue(out.split("Dora: Incorrect argument for command", -1).length == 3, out);
        assertFalse(out.contains("Dora: message.medieval-machinery.kingdom.sigil_minted"), out);
        assertFalse(out.contains("Dora: Drachenritter"), out);
        assertTrue(out.contains("Dora2: message.medieval-machinery.kingdom.sigil_minted"), out);
        // Dora2's final sigil with none is answered as an invalid order.
        assertTrue(out.endsWith("Dora2: message.medieval-machinery.kingdom.invalid_order"), out);
    }

    @Test
    void stanceTowardDragonKnightsOneSidedAndBoth() {
        // Eda has level 2 from the start, so the list before founding returns the no-kingdom
        // reply. Setting ally on Eda's side alone leaves the relation at NEUTRAL. Setting both
        // sides to ally makes it ALLIED, and a one-sided war declaration then turns it to WAR.
        String out = TestGame.text(
                "as Eda 2",
                "/kingdom diplomacy list",
                "give minecraft:lapis_lazuli",
                "/kingdom create lapis Blauwald",
                "/kingdom diplomacy dragon_knights ally",
                "/kingdom diplomacy both ally",
                "/kingdom diplomacy list",
                "/kingdom diplomacy dragon_knights war");
        assertTrue(out.contains("Eda: Du bist in keinem Königreich."), out);
        assertTrue(out.contains("Eda: Diplomatie zu Drachenritter: NEUTRAL"), out);
        assertTrue(out.contains("Eda: Diplomatie zu Drachenritter: ALLIED"), out);
        assertTrue(out.contains("Eda: Drachenritter [") && out.contains("] -> ALLIED (wir=ALLY, sie=ALLY)"), out);
        // The list shows only other kingdoms, not Eda's own Blauwald.
        assertFalse(out.contains("Eda: Blauwald ["), out);
        assertTrue(out.endsWith("Eda: Diplomatie zu Drachenritter: WAR"), out);
    }

    @Test
    void kingdomAndStanceSurviveRestart() {
        // The restart falls between the war declaration and both checks. wir=WAR with sie=NEUTRAL
        // shows that the one-sided war alone was enough to restore the relation as WAR.
        String out = TestGame.text(
                "as Finn 2",
                "give minecraft:quartz",
                "/kingdom create quartz Quarzburg",
                "/kingdom diplomacy dragon_knights war",
                "restart",
                "as Finn 2",
                "/kingdom info",
                "/kingdom diplomacy list");
        assertTrue(out.contains("Finn: message.medieval-machinery.kingdom.info[Quarzburg, quartz, KING, "), out);
        assertTrue(out.contains("] -> WAR (wir=WAR, sie=NEUTRAL)"), out);
    }

    @Test
    void deletingTheKingdomReleasesItsCastle() {
        // floor 62 provides ground for the watchpost at 40 62 40. The player is moved close to it
        // so that raid status finds the castle before the deletion and no castle within 512 blocks
        // after it.
        String out = TestGame.text(
                "floor 62",
                "as Zed 2",
                "give minecraft:iron_ingot",
                "/kingdom create iron Zedland",
                "give medieval-machinery:watchpost",
                "use 40 62 40 up",
                "give minecraft:stick",
                "use 40 63 40 up",
                // the stamped sigil lies in hotbar slot 1: shift-click binds the castle to Zedland
                "slot 29 shift",
                "close",
                "tp 40 63 44",
                "/brirerio raid status",
                "/kingdom delete confirm",
                "/brirerio raid status");
        assertTrue(out.contains("Zed: Burg: Wachposten Zed |"), out);
        assertTrue(out.contains("Zed: message.medieval-machinery.kingdom.deleted"), out);
        assertTrue(out.endsWith("Zed: Keine registrierte Burg in 512 Blöcken gefunden."), out);
    }
}
