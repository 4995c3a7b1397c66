/*
 * Tests watchpost break protection. A castle's watchpost refuses players outside its kingdom,
 * members of another kingdom included, and lets a member start the break through a screen. A
 * watchpost with no kingdom breaks normally. A post guarded by a soldier ranked general stays
 * protected from rivals. SoldierSetup.castle builds the first scene with Dev acting.
 */
package com.brirerio.mod.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

class ForgeWatchpostBreakEventsTest {
    @Test
    void aStrangerMayNotBreakAKingdomsWatchpostButAMemberMay() {
        TestGame.text("as Dev");
        SoldierSetup.castle();

        // Bob breaks at 4 64 3, yet the probe at 3 64 3 still finds the watchpost's main part.
        String stranger = TestGame.text("as Bob", "tp 3 64 7", "break 4 64 3", "block 3 64 3");
        assertTrue(stranger.contains("Bob [action bar]: message.medieval-machinery.watchpost.foreign_break_blocked"), stranger);
        assertTrue(stranger.contains("block 3 64 3: Block{medieval-machinery:watchpost}[facing=north,part=main,order=iron]"), stranger);

        // A member of another kingdom is refused the same way.
        String rival = TestGame.text("give minecraft:gold_ingot", "/kingdom create gold Bar", "break 3 64 3");
        assertTrue(rival.contains("Bob [action bar]: message.medieval-machinery.watchpost.foreign_break_blocked"), rival);
        assertFalse(rival.contains("WatchpostBreakScreen"), rival);

        String member = TestGame.text("as Dev", "break 4 64 3");
        assertTrue(member.contains("screen opened: WatchpostBreakScreen"), member);
        assertFalse(member.contains("foreign_break_blocked"), member);

        // Leaving before answering settles the break as a move: the relocation item drops.
        String later = TestGame.text("restart", "as Dev", "tp 3 64 3", "tick 5", "inv");
        assertTrue(later.contains("BrireRioWatchpostRelocation"), later);
    }

    @Test
    void aWatchpostWithoutKingdomBreaksNormallyForOthers() {
        TestGame.text("floor 63", "as Cleo", "give medieval-machinery:watchpost", "use 20 64 3 up");
        TestGame.text("give minecraft:copper_ingot", "/kingdom create copper Kupfer", "tp 20 64 6", "use 20 64 3", "close");

        String out = TestGame.text("as Dan", "tp 20 64 6", "break 20 64 3", "block 21 64 3");
        // Breaking 20 64 3 also clears 21 64 3, so both blocks of the post go.
        assertTrue(out.contains("broke block 20 64 3: Block{minecraft:air}"), out);
        assertTrue(out.contains("block 21 64 3: Block{minecraft:air}"), out);
        assertFalse(out.contains("foreign_break_blocked"), out);
    }

    @Test
    void aLivingGeneralProtectsTheCastleFromRivals() {
        TestGame.text("floor 63", "as Eve 2", "give minecraft:emerald 4", "give minecraft:diamond",
                "/kingdom create diamond Kristall", "give medieval-machinery:watchpost", "use 40 64 3 up", "tp 40 64 6",
                "/kingdom sigil diamond", "use 40 64 3", "slot 30", "slot 0", "slot 30", "close");
        // Twelve villagers, x 35 to 46, stand at z 8 before the recruit click. The nearest soldier
        // afterwards is ranked general.
        for (int x = 35; x <= 46; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");
        TestGame.text("use 40 64 3", "click recruit", "close", "tick 5",
                "/brirerio npc rank @e[type=medieval-machinery:soldier,limit=1,sort=nearest] general");

        String out = TestGame.text("as Finn", "tp 40 64 7", "give minecraft:gold_ingot", "/kingdom create gold Gelb",
                "use 40 64 3", "break 40 64 3", "block 40 64 3");
        // Splitting on the protected message yields exactly 3 pieces only if the message appears
        // twice: once for Finn's use and once for his break.
        assertTrue(out.split("Finn \\[action bar\\]: message.medieval-machinery.watchpost.general_protected", -1).length == 3, out);
        assertFalse(out.contains("capture_button"), out);
        assertTrue(out.contains("block 40 64 3: Block{medieval-machinery:watchpost}"), out);
    }
}
