/*
 * Exercises the guillotine and the royal guillotine through console commands: placing, entering
 * and leaving, executions started by a sneaking click or by redstone, a blade drop on an empty
 * machine, and breaking the multi-block royal machine. Each test builds at its own x range (around
 * 2 and 10, 102, 202, 310 and 402), so machines left by other tests in the same game do not get in
 * the way.
 */
package com.brirerio.mod.block.machine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J48 (place, enter, leave) and J49 (sneak-triggered execution: blade, kill, head, broadcast, counters). */
class GuillotineJobsTest {
    @Test
    void placeBothGuillotinesThenEnterAndLeave() {
        // Air empties the hand, so use enters the machine instead of using an item. The first
        // player's three uses toggle enter, leave and enter. The second player is refused at the
        // occupied guillotine and then enters the royal one.
        String out = TestGame.text("floor 63", "as Dev",
                "give medieval-machinery:guillotine", "use 2 63 0 up",
                "give medieval-machinery:royal_guillotine", "use 10 63 0 up",
                "as Ann", "tp 2 64 -2", "give minecraft:air", "use 2 64 0 up", "use 2 64 0 up", "use 2 64 0 up",
                "as Cid", "tp 2 64 -2", "give minecraft:air", "use 2 64 0 up",
                "tp 10 64 -2", "use 10 64 0 up");
        assertTrue(out.contains("block 2 64 0: Block{medieval-machinery:guillotine}[facing=north]"), out);
        assertTrue(out.contains("block 10 64 0: Block{medieval-machinery:royal_guillotine}[facing=north]"), out);
        assertTrue(out.contains("Ann [action bar]: You enter the guillotine."), out);
        assertTrue(out.contains("Ann [action bar]: You leave the guillotine."), out);
        assertTrue(out.contains("Cid [action bar]: The guillotine is already occupied."), out);
        assertTrue(out.contains("Cid [action bar]: You enter the guillotine."), out);
    }

    @Test
    void sneakClickExecutesTheOccupantAndCountsIt() {
        String out = TestGame.text("floor 63", "as Dev", "tp 100 64 -4",
                "give medieval-machinery:guillotine", "use 102 63 0 up",
                "as Bob", "tp 102 64 -2", "give minecraft:air", "use 102 64 0 up",
                "as Dev", "give minecraft:air", "sneak on", "use 102 64 0 up", "use 102 64 0 up", "sneak off",
                "tick 60",
                "as Bob", "respawn",
                "as Dev", "give minecraft:wooden_sword", "use 102 64 0 up", "text", "close");
        // The second sneak-click, made while the blade is already moving, is rejected with the
        // already-running message.
        assertTrue(out.contains("Dev [action bar]: Die Guillotine läuft bereits."), out);
        assertTrue(out.contains("Dev: Bob wurde im Namen des Königs zum Tode verurteilt und durch die Guillotine hingerichtet."), out);
        // The dropped head lands at the block's x + 1 and z - 0.9, here 103.0 and -0.9, and
        // likewise in the redstone test.
        assertTrue(out.contains("minecraft:item at 103.0 64.0 -0.9"), out);
        assertTrue(out.contains("Bob respawned"), out);
        // Using the machine with a wooden sword in hand opens its screen, which shows both
        // counters at 1 and the last victim's name.
        assertTrue(out.contains("gui.brirerio.executions[1, 1]") && out.contains("gui.brirerio.last[Bob | "), out);
    }

    @Test
    void aRedstoneBlockBesideItExecutesTheOccupant() {
        String out = TestGame.text("floor 63", "as Dev", "tp 400 64 -4",
                "give medieval-machinery:guillotine", "use 402 63 0 up",
                "as Eve", "tp 402 64 -2", "give minecraft:air", "use 402 64 0 up",
                "as Dev", "setblock 401 64 0 minecraft:redstone_block", "tick 60");
        // The redstone block beside the machine starts the same execution without any click,
        // within the 60 ticks waited.
        assertTrue(out.contains("Dev: Eve wurde im Namen des Königs zum Tode verurteilt und durch die Guillotine hingerichtet."), out);
        assertTrue(out.contains("minecraft:item at 403.0 64.0 -0.9"), out);
    }

    @Test
    void anEmptyGuillotineDropsItsBladeWithoutAnExecution() {
        String out = TestGame.text("floor 63", "as Dev", "tp 200 64 -4",
                "give medieval-machinery:guillotine", "use 202 63 0 up",
                "give minecraft:air", "sneak on", "use 202 64 0 up", "sneak off", "tick 60",
                "give minecraft:wooden_sword", "use 202 64 0 up", "text", "close");
        assertFalse(out.contains("durch die Guillotine hingerichtet"), out);
        // Both counters stay at 0 when the blade drops on an empty machine.
        assertTrue(out.contains("gui.brirerio.executions[0, 0]"), out);
    }

    @Test
    void breakingAPartOfTheRoyalGuillotineTakesDownTheWholeMachine() {
        String out = TestGame.text("floor 63", "as Dev", "tp 300 64 -4",
                "give medieval-machinery:royal_guillotine", "use 310 63 0 up",
                "block 311 64 0", "break 311 64 0", "block 310 64 0", "block 310 64 1");
        // 311 64 0 holds a part block of the royal guillotine placed at 310. Breaking it clears
        // 310 64 0 and 310 64 1 and drops one item at the centre of the main block.
        assertTrue(out.contains("block 311 64 0: Block{medieval-machinery:guillotine_part}"), out);
        assertTrue(out.contains("block 310 64 0: Block{minecraft:air}"), out);
        assertTrue(out.contains("block 310 64 1: Block{minecraft:air}"), out);
        assertTrue(out.contains("minecraft:item at 310.5 64.5 0.5"), out);
    }
}
