/*
 * Walks one watchpost through its lifecycle in a fixed order against one shared game, because each
 * test leaves the world, the inventory and the kingdom in the state the next test starts from. The
 * steps place the two-block watchpost, check the onboarding redirect, create a kingdom, bind a
 * stamped sigil, recruit soldiers for emeralds, rename the castle, move it as an item and finally
 * dissolve it. Assertions match the text lines the console prints for block states, screens,
 * menus, chat messages and entity lists.
 */
package com.brirerio.mod.block.garrison;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One watchpost of Dev's kingdom, from placing it to dissolving it; the steps build on each other. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchpostTest {
    @Test
    @Order(1)
    void placingBuildsBothHalvesAndNeedsRoomForTheSecond() {
        // The extension half goes one block east of the main half, as 3 and 4 show below; stone at
        // x 10 leaves no room for it, so no watchpost may appear at 9 64 3.
        String refused = TestGame.text("floor 63", "setblock 10 64 3 stone",
                "give medieval-machinery:watchpost", "use 9 64 3 up");
        assertFalse(refused.contains("block 9 64 3: Block{medieval-machinery:watchpost"), refused);

        String out = TestGame.text("use 3 64 3 up", "block 4 64 3");
        assertTrue(out.contains("block 3 64 3: Block{medieval-machinery:watchpost}[facing=north,part=main,order=none]"), out);
        assertTrue(out.contains("block 4 64 3: Block{medieval-machinery:watchpost}[facing=north,part=extension,order=none]"), out);
    }

    @Test
    @Order(2)
    void aPlayerWithoutKingdomIsSentToOnboarding() {
        // Standing off the block, a player outside any kingdom who uses it gets the onboarding
        // screen and never the watchpost menu.
        String out = TestGame.text("tp 3 64 6", "use 3 64 3");
        assertTrue(out.contains("screen opened: KingdomOnboardingScreen"), out);
        assertFalse(out.contains("WatchpostScreenHandler"), out);
        TestGame.text("close");
    }

    @Test
    @Order(3)
    void aKingdomMemberClaimsTheCastleAndOpensTheWatchpostScreen() {
        // The ingot is given before the create command that names the iron order; once the player
        // is a member, the same use opens both the watchpost menu and its screen.
        String out = TestGame.text("give minecraft:iron_ingot", "/kingdom create iron Foo", "use 3 64 3");
        assertTrue(out.contains("message.medieval-machinery.kingdom.created[Foo, iron]"), out);
        assertTrue(out.contains("menu opened: medieval-machinery:watchpost WatchpostScreenHandler"), out);
        assertTrue(out.contains("screen opened: WatchpostScreen [gui.medieval-machinery.watchpost.rename"), out);
        TestGame.text("close");
    }

    @Test
    @Order(4)
    void onlyAStampedSigilInTheOrderSlotBindsTheCastle() {
        TestGame.text("give medieval-machinery:order_sigil_iron", "/kingdom sigil iron", "use 3 64 3");
        // Hotbar: 0 the blank sigil (menu slot 28), 1 the stamped pair (slot 29).
        String blank = TestGame.text("slot 28", "slot 0", "slot 28");
        // Clicking the blank sigil into the order slot and back leaves it carried and the slot
        // empty, because the blank sigil is not accepted.
        assertTrue(blank.contains("slot 0: empty, carried: 1 medieval-machinery:order_sigil_iron"), blank);

        String out = TestGame.text("slot 29", "slot 0", "slot 29", "close", "block 3 64 3", "block 4 64 3");
        // The stamped sigil stays in the order slot, and the order property of both halves changes
        // from none to iron.
        assertTrue(out.contains("slot 0: 1 medieval-machinery:order_sigil_iron, carried: 1"), out);
        assertTrue(out.contains("block 3 64 3: Block{medieval-machinery:watchpost}[facing=north,part=main,order=iron]"), out);
        assertTrue(out.contains("block 4 64 3: Block{medieval-machinery:watchpost}[facing=north,part=extension,order=iron]"), out);
    }

    @Test
    @Order(5)
    void recruitingTurnsTheNearestVillagerIntoASoldierForEmeralds() {
        // Twelve villagers along z 8 give the recruit action many candidates; only the one at x 3,
        // in line with the block, is removed and replaced by a soldier.
        for (int x = 1; x <= 12; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");
        String out = TestGame.text("give minecraft:emerald 5", "use 3 64 3", "click recruit");
        assertTrue(out.contains("- entity #") && out.contains("minecraft:villager at 3.5 64.0 8.5"), out);
        assertTrue(out.contains("medieval-machinery:soldier at 3.5 64.0 8.5"), out);

        // One emerald is left: a swordsman costs 4.
        String poor = TestGame.text("click recruit");
        assertFalse(poor.contains("medieval-machinery:soldier"), poor);

        // Three more in hand and the one left elsewhere pay for the next.
        String paid = TestGame.text("close", "give minecraft:emerald 3", "use 3 64 3", "click recruit", "close");
        assertTrue(paid.contains("+ entity #") && paid.contains("medieval-machinery:soldier"), paid);
    }

    @Test
    @Order(6)
    void renamingTheCastleIgnoresABlankName() {
        String blank = TestGame.text("use 3 64 3", "click rename", "erase", "type   ", "click gui.ok");
        // The rename screen first shows the default castle name; submitting only spaces must print
        // no renamed message, so the castle keeps that name.
        assertTrue(blank.contains("screen opened: WatchpostRenameScreen [field gui.medieval-machinery.watchpost.castle_name=\"Wachposten Dev\""), blank);
        assertFalse(blank.contains("renamed"), blank);

        String out = TestGame.text("use 3 64 3", "click rename", "erase", "type Burg Eisen", "click gui.ok");
        assertTrue(out.contains("Dev: message.medieval-machinery.watchpost.renamed[Burg Eisen]"), out);
    }

    @Test
    @Order(7)
    void movingTheWatchpostGivesAStackThatRestoresItsCastle() {
        // Breaking the extension half opens the break screen too; choosing move drops one item at
        // the centre of the main half.
        String out = TestGame.text("break 4 64 3", "click move");
        assertTrue(out.contains("screen opened: WatchpostBreakScreen [gui.medieval-machinery.watchpost.break.move, gui.medieval-machinery.watchpost.break.dissolve]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.watchpost.moving[Burg Eisen]"), out);
        assertTrue(out.contains("minecraft:item at 3.5 64.5 3.5"), out);

        // Picked up into the empty main hand and placed elsewhere: same castle, same sigil.
        String placed = TestGame.text("block 3 64 3", "tp 3 64 3", "tick 5", "tp 9 64 9", "use 9 64 6 up",
                "use 9 64 6", "click rename");
        assertTrue(placed.contains("block 3 64 3: Block{minecraft:air}"), placed);
        assertTrue(placed.contains("block 9 64 6: Block{medieval-machinery:watchpost}[facing=north,part=main,order=iron]"), placed);
        assertTrue(placed.contains("castle_name=\"Burg Eisen\""), placed);
        TestGame.text("close");
    }

    @Test
    @Order(8)
    void dissolvingDropsTheWatchpostAndItsSigil() {
        String out = TestGame.text("break 9 64 6", "click dissolve", "block 10 64 6");
        assertTrue(out.contains("Dev: message.medieval-machinery.watchpost.dissolved[Burg Eisen]"), out);
        // Splitting on the item line with limit -1 gives one more piece than there are matches, so
        // a length of 3 means exactly two dropped items: the watchpost and its sigil.
        assertTrue(out.split("minecraft:item at 9.5 64.5 6.5", -1).length == 3, out);
        // The extension half is removed along with the main half.
        assertTrue(out.contains("block 10 64 6: Block{minecraft:air}"), out);
    }
}
