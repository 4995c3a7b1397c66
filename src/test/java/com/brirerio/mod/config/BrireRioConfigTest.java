/*
 * Boots a game whose config file sets armyCommandsEnabled to false, then checks both effects. The
 * army command is rejected at parse time, and the file is written back with the false value kept
 * and default keys such as dragonKnightCastleSpacingChunks added.
 */
package com.brirerio.mod.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BrireRioConfigTest {
    @Test
    void configIsReadFromItsFileAndWrittenBackWithTheDefaults() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Path file = game.resolve("config/medieval-machinery.json5");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ \"armyCommandsEnabled\": false }");

        TestGame.boot(game.resolve("world"));
        String out = TestGame.text("/brirerio army spawn small");

        // A parse error marker, not a spawn, is the expected answer while army commands are
        // disabled.
        assertTrue(out.contains("army spawn small<--[HERE]"), out);
        String written = Files.readString(file);
        assertTrue(written.contains("\"armyCommandsEnabled\": false"), written);
        assertTrue(written.contains("dragonKnightCastleSpacingChunks"), written);
    }
}
