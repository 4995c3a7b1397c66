package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J60: castles start where the structure set's placement (with the config's spacing) picks a chunk, on vetted terrain. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DragonKnightCastleWorldgenTest {
    @BeforeAll
    static void boot() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/medieval-machinery.json5"), "{ \"dragonKnightCastleSpacingChunks\": 16 }");
        TestGame.boot(game.resolve("world"));
    }

    @Test
    @Order(1)
    void aCastleGeneratesWhereThePlacementSaysAndIsGarrisoned() {
        // Over the void the terrain check rejects the start of the region west of spawn (chunk -14, 1).
        String out = TestGame.text("tp -200 80 20", "tick 5");
        assertTrue(!out.contains("watchpost") && SoldierSetup.soldierIds(out).isEmpty(), out);
        // On flat ground: nothing where no region starts, a castle where the 16-chunk spacing places one (chunk 2, 4).
        out = TestGame.text("floor 63", "tp 160 80 200", "tick 5");
        assertTrue(!out.contains("watchpost") && SoldierSetup.soldierIds(out).isEmpty(), out);
        out = TestGame.text("tp 40 80 70", "tick 5");
        assertTrue(out.contains("medieval-machinery:watchpost"), out);
        assertEquals(10, SoldierSetup.soldierIds(out).size(), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon"), out);
    }

    @Test
    @Order(2)
    void aTurnedCastleRegistersItsSupplyChestsWhereTheyStand() {
        // That castle is turned half round. Seen from high above, no guard takes the player for an
        // intruder; opening a chest the castle lists as supply alarms them.
        String out = TestGame.text("tp 22 200 39", "tick 5", "inspect medieval-machinery:soldier", "block 15 64 44", "block 16 64 44");
        assertTrue(out.contains("block 15 64 44: Block{medieval-machinery:watchpost}[facing=north,part=main,order=netherite]"), out);
        assertTrue(out.contains("block 16 64 44: Block{medieval-machinery:watchpost}[facing=north,part=extension,order=netherite]"), out);
        assertTrue(out.contains("target none"), out);
        out = TestGame.text("use 22 64 38", "inspect medieval-machinery:soldier");
        assertTrue(out.contains("target Dev"), out);
    }

    @Test
    @Order(3)
    void aCastleIsGarrisonedOnceAcrossARestart() {
        // Loading it again after a restart adds nobody; its guards are still there.
        String out = TestGame.text("tick 40", "restart", "tp 40 80 70", "tick 40", "inspect medieval-machinery:soldier");
        assertEquals(0, SoldierSetup.soldierIds(out).size(), out);
        assertTrue(out.contains("entity #") && out.contains("medieval-machinery:soldier at"), out);
    }
}
