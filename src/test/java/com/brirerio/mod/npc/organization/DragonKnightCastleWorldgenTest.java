package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J60: castles start where the structure set's placement (with the config's spacing) picks a chunk, on vetted terrain. */
class DragonKnightCastleWorldgenTest {
    @Test
    void aCastleGeneratesWhereThePlacementSaysAndIsGarrisoned() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/medieval-machinery.json5"), "{ \"dragonKnightCastleSpacingChunks\": 16 }");
        TestGame.boot(game.resolve("world"));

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
}
