/*
 * Boots a fresh game whose config turns dragonKnightCastlesEnabled off while keeping a 16-chunk
 * spacing. It then lays a floor at 63, moves to 90 80 40 and ticks five times, expecting neither a
 * watchpost nor any soldier id in the output.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J60: with castles disabled in the config, no castle generates where one would. */
class DragonKnightCastleWorldgenDisabledTest {
    @Test
    void noCastleGeneratesWhenDisabled() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/medieval-machinery.json5"),
                "{ \"dragonKnightCastlesEnabled\": false, \"dragonKnightCastleSpacingChunks\": 16 }");
        TestGame.boot(game.resolve("world"));

        String out = TestGame.text("floor 63", "tp 90 80 40", "tick 5");
        assertFalse(out.contains("medieval-machinery:watchpost"), out);
        assertTrue(SoldierSetup.soldierIds(out).isEmpty(), out);
    }
}
