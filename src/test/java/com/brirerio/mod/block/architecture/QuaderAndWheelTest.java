package com.brirerio.mod.block.architecture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J58: connected quader blocks take patterns from their neighbours, the spanner cycles them; the wheel stands on a floor or a wall. */
class QuaderAndWheelTest {
    @Test
    void quadersConnectAndTheSpannerCyclesThePattern() {
        String out = TestGame.text("floor 63", "give medieval-machinery:stone_brick_quader 10",
                "use 0 63 0", "use 1 63 0", "use 2 63 0", "use 0 64 0");
        // Patterns follow from position and neighbours; the wall runs across the player's view.
        assertTrue(out.contains("block 1 64 0: Block{medieval-machinery:stone_brick_quader}[axis=x,pattern=small_a,manual=false]"), out);
        assertTrue(out.contains("block 2 64 0: Block{medieval-machinery:stone_brick_quader}[axis=x,pattern=single,manual=false]"), out);
        assertTrue(out.contains("block 0 65 0: Block{medieval-machinery:stone_brick_quader}"), out);

        out = TestGame.text("give medieval-machinery:machine_spanner", "use 1 64 0", "use 1 64 0");
        assertTrue(out.contains("block 1 64 0: Block{medieval-machinery:stone_brick_quader}[axis=x,pattern=small_b,manual=true]"), out);
        // small_b is the last pattern: the next click wraps around to single.
        assertTrue(out.contains("block 1 64 0: Block{medieval-machinery:stone_brick_quader}[axis=x,pattern=single,manual=true]"), out);
    }

    @Test
    void wheelHangsOnAWallAndFallsWithIt() {
        String out = TestGame.text("floor 63", "give medieval-machinery:stone_brick_quader", "use 20 63 0",
                "give medieval-machinery:wheel 2", "use 21 64 0 east", "use 20 64 0 down", "use 25 63 0");
        assertTrue(out.contains("block 21 64 0: Block{medieval-machinery:wheel}[facing=west,placement_mode=wall]"), out);
        // Never under a block.
        assertTrue(out.contains("use on 20 64 0 down -> FAIL"), out);
        assertTrue(out.contains("block 25 64 0: Block{medieval-machinery:wheel}[facing=north,placement_mode=floor]"), out);
        out = TestGame.text("break 20 64 0", "block 21 64 0");
        assertTrue(out.contains("block 21 64 0: Block{minecraft:air}"), out);
    }
}
