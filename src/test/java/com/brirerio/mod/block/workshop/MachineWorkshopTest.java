package com.brirerio.mod.block.workshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J47: the Machine Workshop crafts machines from counted-ingredient recipes, by hand or from the recipe book. */
class MachineWorkshopTest {
    @Test
    void craftACatapultByHandFromCountedIngredients() {
        String out = TestGame.text("floor 63", "as Smith", "tp 0 64 -4",
                "give medieval-machinery:machine_workshop", "use 2 63 0 up",
                "give minecraft:oak_log 4", "give minecraft:chain 2", "give minecraft:oak_planks 6", "give minecraft:air",
                "use 2 64 0 up",
                // grid slots 1-16 (4 by 4); logs 2+2, chains 2, planks 3+3
                "slot 45", "slot 3 right", "slot 3 right", "slot 6 right", "slot 45",
                "slot 46", "slot 10", "slot 47", "slot 9 right", "slot 9 right", "slot 9 right",
                "slot 11 right", "slot 11 right", "slot 11 right",
                "slot 0", "slot 45", "slot 6 right", "slot 0", "close");
        assertTrue(out.contains("screen opened: MachineWorkshopScreen"), out);
        // With one log too few in a slot nothing is made; once every count is met, a catapult.
        assertTrue(out.contains("slot 0: empty, carried: 1 medieval-machinery:catapult"), out);
        assertTrue(out.contains("slot 0: empty, carried: empty"), out);
    }

    @Test
    void recipeBookPlacesAllCountsOrOnlyAGhost() {
        String out = TestGame.text("floor 63", "as Wright", "tp 100 64 -4",
                "give medieval-machinery:machine_workshop", "use 102 63 0 up",
                "give minecraft:oak_log 4", "give minecraft:chain 2", "give minecraft:oak_planks 5", "give minecraft:air",
                "use 102 64 0 up",
                "placerecipe medieval-machinery:workshop/catapult",
                "give minecraft:oak_planks", "placerecipe medieval-machinery:workshop/catapult",
                "slot 0 shift", "close");
        assertTrue(out.contains("placed recipe medieval-machinery:workshop/catapult (ghost: missing ingredients), grid:\n"), out);
        assertTrue(out.contains("grid: 0=1 medieval-machinery:catapult 3=2 minecraft:oak_log 6=2 minecraft:oak_log "
                + "9=3 minecraft:oak_planks 10=2 minecraft:chain 11=3 minecraft:oak_planks"), out);

        // Placing all puts in as many sets as the inventory holds, as for plain recipes.
        out = TestGame.text("tp 200 64 -4", "give medieval-machinery:machine_workshop", "use 202 63 0 up",
                "give minecraft:oak_log 9", "give minecraft:chain 4", "give minecraft:oak_planks 12", "give minecraft:air",
                "use 202 64 0 up", "placerecipe medieval-machinery:workshop/catapult all", "close");
        assertTrue(out.contains("grid: 0=1 medieval-machinery:catapult 3=4 minecraft:oak_log 6=4 minecraft:oak_log "
                + "9=6 minecraft:oak_planks 10=4 minecraft:chain 11=6 minecraft:oak_planks"), out);
    }
}
