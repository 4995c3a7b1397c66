package com.brirerio.mod.block.garrison;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

class WatchpostPersistenceTest {
    @Test
    void aCarriedCastleOutlastsARestartWhileARunningCaptureEndsWithIt() {
        // Dev's two castles: "Burg Eisen" at 3 64 3 and a second one at 20 64 3 (each with one of his two sigils).
        SoldierSetup.castle();
        TestGame.text("use 3 64 3", "click rename", "erase", "type Burg Eisen", "click gui.ok");
        TestGame.text("give medieval-machinery:watchpost", "tp 20 64 6", "use 20 64 3 up", "use 20 64 3",
                "slot 29", "slot 0", "close");
        String capture = TestGame.text("as Bob", "tp 20 64 7", "give minecraft:gold_ingot", "/kingdom create gold Bar",
                "/kingdom sigil gold", "use 20 64 3", "slot 28", "slot 0", "click capture");
        assertTrue(capture.contains("Bob: message.medieval-machinery.watchpost.capture_started"), capture);

        // Dev carries Burg Eisen away in his empty hand.
        String moved = TestGame.text("as Dev", "tp 3 64 6", "break 3 64 3", "click move", "tp 3 64 3", "tick 5");
        assertTrue(moved.contains("message.medieval-machinery.watchpost.moving[Burg Eisen]"), moved);

        // Stopping the server logs Bob out, which ends his capture; it does not come back.
        String restart = TestGame.text("restart", "as Bob", "tick 1", "bossbars");
        assertTrue(restart.contains("Bob: message.medieval-machinery.watchpost.capture_aborted"), restart);
        assertTrue(restart.contains("no boss bar"), restart);

        // The garrison was saved: the carried stack still restores it after the restart.
        String out = TestGame.text("as Dev", "floor 63", "tp 9 64 9", "use 9 64 6 up", "use 9 64 6", "click rename");
        assertTrue(out.contains("block 9 64 6: Block{medieval-machinery:watchpost}[facing=north,part=main,order=iron]"), out);
        assertTrue(out.contains("castle_name=\"Burg Eisen\""), out);
    }
}
