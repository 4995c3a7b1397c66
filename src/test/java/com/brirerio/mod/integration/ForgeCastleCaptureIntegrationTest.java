/*
 * Scripts a castle capture on one shared game: SoldierSetup.castle gives Dev a watchpost at 3 64
 * 3, then Bob founds the gold kingdom Bar with a stamped sigil and tries to take the castle. Each
 * call builds on the state the previous one left, so the steps only work in this order.
 */
package com.brirerio.mod.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

class ForgeCastleCaptureIntegrationTest {
    @Test
    void aRivalCapturesACastleWithHisSigilAfterLeavingAndComingBack() {
        SoldierSetup.castle();
        TestGame.text("as Bob", "tp 3 64 7", "give minecraft:gold_ingot", "/kingdom create gold Bar", "/kingdom sigil gold");

        // The capture screen shows only the capture button; without a staged sigil it is refused.
        String screen = TestGame.text("use 3 64 3", "click capture");
        assertTrue(screen.contains("screen opened: WatchpostScreen [gui.medieval-machinery.watchpost.capture_button]"), screen);
        assertTrue(screen.contains("Bob: message.medieval-machinery.watchpost.capture_denied"), screen);

        // Clicking slot 28 and then slot 0 stages the sigil; the 20 ticks let the capture start
        // before the boss bars are listed.
        String started = TestGame.text("slot 28", "slot 0", "click capture", "tick 20", "bossbars");
        assertTrue(started.contains("Bob: message.medieval-machinery.watchpost.capture_started"), started);
        assertTrue(started.contains("boss bar gui.medieval-machinery.watchpost.capture_progress"), started);

        // Walking out of range aborts it, takes the bar away and gives the sigil back.
        String left = TestGame.text("tp 3 64 20", "tick 2", "bossbars", "tp 3 64 7", "use 3 64 3", "slot 28");
        // At z 20 Bob stands 17 blocks from the watchpost at z 3, and two ticks later the capture
        // has already been aborted.
        assertTrue(left.contains("Bob: message.medieval-machinery.watchpost.capture_aborted"), left);
        assertTrue(left.contains("no boss bar"), left);
        assertTrue(left.contains("slot 28: empty, carried: 1 medieval-machinery:order_sigil_gold"), left);

        // The sigil is still carried from the check above, so a click on slot 0 stages it
        // directly; 620 ticks let the capture run to its end.
        String won = TestGame.text("slot 0", "click capture", "tick 620", "block 3 64 3");
        assertTrue(won.contains("Bob: message.medieval-machinery.watchpost.conquered"), won);
        assertTrue(won.contains("block 3 64 3: Block{medieval-machinery:watchpost}[facing=north,part=main,order=gold]"), won);

        // The former owner now meets a rival castle.
        String owner = TestGame.text("as Dev", "use 3 64 3");
        assertTrue(owner.contains("WatchpostScreen [gui.medieval-machinery.watchpost.capture_button]"), owner);
        assertFalse(owner.contains("gui.medieval-machinery.watchpost.rename"), owner);
    }
}
