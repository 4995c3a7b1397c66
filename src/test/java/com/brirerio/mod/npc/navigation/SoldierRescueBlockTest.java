package com.brirerio.mod.npc.navigation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class SoldierRescueBlockTest {
    @Test
    void soldierStuckInAPitStepsOutOnRescueBlocksThatAreRemovedAfterwards() {
        // A following soldier walks toward Dev into a 3-deep pit (x 30-31): a fall accident. It is
        // claimed one tick after its spawn, before it strolls off the line to Dev at z 30.5.
        TestGame.text(
                "floor 63",
                "give minecraft:iron_ingot",
                "/kingdom create iron Rescue",
                "tp 34 64 30",
                "spawn medieval-machinery:soldier 32 64 30",
                "tick 1",
                "useon medieval-machinery:soldier",
                "useon medieval-machinery:soldier",
                "setblock 31 63 30 minecraft:air", "setblock 31 62 30 minecraft:air", "setblock 31 61 30 minecraft:air",
                "setblock 30 63 30 minecraft:air", "setblock 30 62 30 minecraft:air", "setblock 30 61 30 minecraft:air",
                "tp 26 64 30");
        String out = TestGame.text("tick 200", "inspect medieval-machinery:soldier");

        String placed = ": block 30 61 30: Block{medieval-machinery:npc_rescue_block}";
        String stacked = ": block 30 62 30: Block{medieval-machinery:npc_rescue_block}";
        String removed = ": block 30 61 30: Block{minecraft:air}";
        assertTrue(out.contains(placed) && out.contains(stacked), out);
        assertTrue(out.indexOf(removed) > out.indexOf(stacked), out);
        assertTrue(out.contains(": block 30 62 30: Block{minecraft:air}"), out);
        // Out of the pit, back on the floor at y 64.
        assertTrue(out.matches("(?s).*medieval-machinery:soldier at [\\d.]+ 64\\.0 .*"), out);
    }
}
