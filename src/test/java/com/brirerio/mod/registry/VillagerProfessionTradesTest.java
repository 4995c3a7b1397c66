/*
 * Places the mod's guillotine, the machine workshop and a vanilla blast furnace on a floor, and
 * spawns a villager near each. It waits 101 ticks and reads their trade offers, whose output names
 * the profession and the job site position.
 */
package com.brirerio.mod.registry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J59: villagers take the guillotine and the machine workshop as job sites and trade from the mod's tables. */
class VillagerProfessionTradesTest {
    /**
     * Returns the entity number from the first villager spawn line, failing the test if no such
     * line appears.
     */
    private static String spawnVillager(String at) {
        String out = TestGame.text("spawn villager " + at);
        Matcher m = Pattern.compile("\\+ entity #(\\d+) minecraft:villager").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void executionerAndMachineEngineerTakeTheirJobSitesAndTrade() {
        TestGame.text("floor 63", "give medieval-machinery:guillotine", "use 2 63 0 up",
                "give medieval-machinery:machine_workshop", "use -30 63 0 up");
        String executioner = spawnVillager("4 64 0");
        String engineer = spawnVillager("-28 64 0");
        // The job sites report Y 64 because the blocks were used at 63 with "up", which places
        // them on top of the floor.
        String out = TestGame.text("tick 101", "offers " + executioner, "offers " + engineer);
        assertTrue(out.contains("villager #" + executioner + " medieval-machinery:executioner job site 2, 64, 0: [")
                && out.contains(" emerald"), out);
        assertTrue(out.contains("villager #" + engineer + " medieval-machinery:machine_engineer job site -30, 64, 0: ["), out);
    }

    @Test
    void plainBlastFurnaceMakesAnOrdinaryArmorer() {
        TestGame.text("floor 63", "give minecraft:blast_furnace", "use 60 63 0 up");
        String armorer = spawnVillager("62 64 0");
        String out = TestGame.text("tick 101", "offers " + armorer + " 4");
        assertTrue(out.contains("minecraft:armorer job site 60, 64, 0"), out);
        assertTrue(out.contains("14 emerald -> 1 diamond_leggings"), out);
    }
}
