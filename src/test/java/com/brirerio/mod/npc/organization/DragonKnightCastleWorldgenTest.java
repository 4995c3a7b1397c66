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
        // Over the void the terrain check rejects the start of the region west of spawn.
        String out = TestGame.text("tp -140 80 50", "tick 5");
        assertTrue(!out.contains("watchpost") && SoldierSetup.soldierIds(out).isEmpty(), out);
        // On flat ground: nothing near spawn, a castle where the 16-chunk spacing places one.
        out = TestGame.text("floor 63", "tp 0 80 -40", "tick 5");
        assertTrue(!out.contains("watchpost") && SoldierSetup.soldierIds(out).isEmpty(), out);
        out = TestGame.text("tp 90 80 40", "tick 5");
        assertTrue(out.contains("medieval-machinery:watchpost"), out);
        assertEquals(10, SoldierSetup.soldierIds(out).size(), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon"), out);
    }

    @Test
    @Order(2)
    void aTurnedCastleRegistersItsSupplyChestsWhereTheyStand() {
        // The castle east of spawn is turned a quarter clockwise. Seen from high above, no guard
        // takes the player for an intruder; opening a chest the castle lists as supply alarms them.
        String out = TestGame.text("tp 230 120 123", "tick 5", "inspect medieval-machinery:soldier");
        assertTrue(out.contains("block 236 64 129: Block{medieval-machinery:watchpost}[facing=west,part=main,order=netherite]"), out);
        assertTrue(out.contains("block 236 64 128: Block{medieval-machinery:watchpost}[facing=west,part=extension,order=netherite]"), out);
        assertTrue(out.contains("block 230 64 122: Block{minecraft:chest}") && out.contains("target none"), out);
        out = TestGame.text("use 230 64 122", "inspect medieval-machinery:soldier");
        assertTrue(out.contains("target Dev"), out);
    }

    @Test
    @Order(3)
    void aCastleIsGarrisonedOnceAcrossARestart() {
        // Loading it again after a restart adds nobody; its guards are still there.
        String out = TestGame.text("tick 40", "restart", "tp 90 80 40", "tick 40", "inspect medieval-machinery:soldier");
        assertEquals(0, SoldierSetup.soldierIds(out).size(), out);
        assertTrue(out.contains("entity #") && out.contains("medieval-machinery:soldier at"), out);
    }
}
