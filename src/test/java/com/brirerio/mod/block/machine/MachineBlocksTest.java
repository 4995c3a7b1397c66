/*
 * Runs scripted game sessions through TestGame.text, which takes command strings and returns one
 * transcript; each test then checks substrings of that transcript and passes the whole transcript
 * as the failure message. Each test works in its own x range (0, 100, 200, 300, 400, 500), so
 * their block coordinates never overlap. The machine tests cover spanner dismantling and repair,
 * cannonball piles, potion payload blocks, decorative machines and the legacy stationary cannon.
 */
package com.brirerio.mod.block.machine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J45 (spanner, cannonball piles, potion payload blocks) and J46 (decorative and legacy machines). */
class MachineBlocksTest {
    @Test
    void spannerDismantlesAMachineIntoAWornItem() {
        // The cannon is placed on the floor, then the spanner is used on it. The player empties
        // their hand, steps onto the dismantled spot and waits 20 ticks to pick up the dropped
        // item. The cannon is then placed again at 6 63 0 and repaired with two ingots held.
        String out = TestGame.text("floor 63", "tp 0 64 -4",
                "give medieval-machinery:field_cannon", "use 2 63 0 up",
                "give medieval-machinery:machine_spanner", "useon medieval-machinery:field_cannon",
                "give minecraft:air", "tp 2 64 0", "tick 20", "tp 0 64 -4",
                "use 6 63 0 up", "give minecraft:iron_ingot 2", "useon medieval-machinery:field_cannon");
        // The dismantled cannon drops as an item at the centre of the block it stood on: 2 becomes
        // 2.5 and 0 becomes 0.5.
        assertTrue(out.contains("minecraft:item at 2.5 64.0 0.5"), out);
        assertTrue(out.contains("medieval-machinery:field_cannon at 6.5 64.0 0.5"), out);
        // Dismantling wore it by a tenth (200 -> 180): one ingot restores it.
        assertTrue(out.contains("field_cannon.repaired[20, 200, 200]"), out);
    }

    @Test
    void cannonballsPileUpToFourAndAreTakenBackOneByOne() {
        // The first ball is used on the floor and starts a pile at 104 64 4. The next four are
        // used on the pile itself, so the pile grows 1, 2, 3, 4 and the fifth ball overflows. Two
        // empty-handed uses then take balls back.
        String out = TestGame.text("floor 63", "tp 100 64 -4",
                "give medieval-machinery:stone_cannonball 5",
                "use 104 63 4 up", "use 104 64 4 up", "use 104 64 4 up", "use 104 64 4 up", "use 104 64 4 up",
                "give minecraft:air", "use 104 64 4 up", "give minecraft:air", "use 104 64 4 up");
        assertTrue(out.contains("block 104 64 4: Block{medieval-machinery:stone_cannonball_pile}[count=4]"), out);
        // A full pile sends the fifth ball on top of it.
        assertTrue(out.contains("block 104 65 4: Block{medieval-machinery:stone_cannonball_pile}[count=1]"), out);
        // The transcript is cut at the first empty-hand give because the build-up already printed
        // count=2 and count=3. Only the take-back steps can match after that point: 4 -> 3 -> 2.
        String taken = out.substring(out.indexOf("gave 1 minecraft:air"));
        assertTrue(taken.contains("[count=3]") && taken.contains("[count=2]"), taken);
    }

    @Test
    void aBrokenPileDropsAsManyBallsAsItHolds() {
        // Three balls go into one pile and the pile is broken. Standing on the spot for 20 ticks
        // collects the drops, and "inv" lists them.
        String out = TestGame.text("floor 63", "tp 500 64 -4", "give medieval-machinery:iron_cannonball 3",
                "use 504 63 4 up", "use 504 64 4 up", "use 504 64 4 up", "break 504 64 4", "tp 504 64 4", "tick 20", "inv");
        assertTrue(out.contains("block 504 64 4: Block{medieval-machinery:iron_cannonball_pile}[count=3]"), out);
        assertTrue(out.contains("=3 iron_cannonball"), out);
    }

    @Test
    void potionPayloadsArePlacedAndTakenBackByAnEmptyHand() {
        // Two payloads share one placed block. Each empty-handed use then removes one: 2 -> 1 ->
        // gone.
        String out = TestGame.text("floor 63", "tp 200 64 -4",
                "give medieval-machinery:potion_payload 2", "use 206 63 6 up", "use 206 64 6 up",
                "give minecraft:air", "use 206 64 6 up", "give minecraft:air", "use 206 64 6 up");
        assertTrue(out.contains("block 206 64 6: Block{medieval-machinery:potion_payload_placed}[count=2]"), out);
        // The transcript is cut at the first empty hand so the count=1 match cannot come from the
        // placing phase.
        String taken = out.substring(out.indexOf("gave 1 minecraft:air"));
        assertTrue(taken.contains("[count=1]"), taken);
        // Taking the last payload leaves air rather than a block with count 0.
        assertTrue(taken.contains("block 206 64 6: Block{minecraft:air}"), taken);

        // A payload used on a full block of three goes into the new block beside it and can be taken back.
        out = TestGame.text("as Pia", "tp 210 64 -4", "give medieval-machinery:potion_payload 4",
                "use 212 63 6 up", "use 212 64 6 up", "use 212 64 6 up", "use 212 64 6 up",
                "give minecraft:air", "use 212 65 6 up", "inv", "as Dev");
        // The last inventory listing is the one printed after the take-back at 212 65 6.
        String inventory = out.substring(out.lastIndexOf("inventory of Pia"));
        assertTrue(inventory.contains("potion_payload"), inventory);
    }

    @Test
    void decorativeMachinesPlaceAndTheCatapultCleansUpItsParts() {
        // The catapult is placed at 308 63 4 and spreads over several blocks, one of them a part
        // at 308 64 5. Breaking the part at 309 64 4 must clear the main block and the other
        // parts.
        String out = TestGame.text("floor 63", "tp 300 64 -4",
                "give medieval-machinery:decorative_fortress_cannon", "use 302 63 0 up",
                "give medieval-machinery:decorative_field_cannon", "use 304 63 0 up",
                "give medieval-machinery:decorative_catapult", "use 308 63 4 up", "tick 2",
                "block 308 64 5", "break 309 64 4", "tick 2", "block 308 64 4", "block 308 64 5", "block 307 64 4");
        assertTrue(out.contains("block 302 64 0: Block{medieval-machinery:decorative_fortress_cannon}[facing=south]"), out);
        assertTrue(out.contains("block 304 64 0: Block{medieval-machinery:decorative_field_cannon}[facing=south]"), out);
        assertTrue(out.contains("block 308 64 5: Block{medieval-machinery:decorative_catapult_part}"), out);
        // Only the output after the break is checked, because 308 64 5 held a part before it.
        String after = out.substring(out.indexOf("broke"));
        assertTrue(after.contains("block 308 64 4: Block{minecraft:air}"), after);
        assertTrue(after.contains("block 308 64 5: Block{minecraft:air}"), after);
        assertTrue(after.contains("block 307 64 4: Block{minecraft:air}"), after);
    }

    @Test
    void legacyStationaryCannonBlockOpensItsScreenAndChecksItsCharge() {
        // With an empty hand the cannon opens its screen. Gunpowder and then flint and steel are
        // used on it, and firing is refused with the not-ready message.
        String out = TestGame.text("floor 63", "tp 400 64 -4",
                "setblock 402 64 -2 medieval-machinery:stationary_cannon",
                "give minecraft:air", "use 402 64 -2 up", "close",
                "give minecraft:gunpowder", "use 402 64 -2 up",
                "give minecraft:flint_and_steel", "use 402 64 -2 up");
        assertTrue(out.contains("screen opened: StationaryCannonScreen"), out);
        assertTrue(out.contains("menu opened: medieval-machinery:stationary_cannon"), out);
        assertTrue(out.contains("stationary_cannon.not_ready"), out);
    }
}
