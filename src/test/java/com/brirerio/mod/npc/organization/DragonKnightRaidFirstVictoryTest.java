package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * J61: with no waiting time configured, a castle with a recruit is raided on schedule; when every raider
 * has died, the king gets the raid setup screen.
 */
class DragonKnightRaidFirstVictoryTest {
    @Test
    void killingAllRaidersCountsAsVictoryAndOpensTheSetupScreen() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Path config = game.resolve("config/medieval-machinery.json5");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{ \"raidFirstDelayDays\": 0, \"raidFirstActiveMinutes\": 0, "
                + "\"raidArrivalGraceMinutes\": 0, \"raidChancePercent\": 100 }");
        TestGame.boot(game.resolve("world"));
        TestGame.text("floor 62", "tick 20");
        SoldierSetup.castleWithRecruits(1);
        // The schedule looks every 200 ticks.
        String raid = TestGame.text("tick 420", "/brirerio raid status");
        int raiders = SoldierSetup.soldierIds(raid).size();
        assertTrue(raiders >= 3, raid);
        assertTrue(raid.contains("Überfall aktiv: "), raid);

        // The raiders appear 150-250 blocks away; the recruit stays by the castle.
        String out = TestGame.text("/kill @e[type=medieval-machinery:soldier,distance=100..]", "tick 200",
                "/brirerio raid status");
        assertTrue(out.contains("commands.kill.success.multiple[" + raiders + "]"), out);
        assertTrue(out.contains("screen opened: RaidSetupScreen"), out);
        assertTrue(out.contains("Automatik: Weltzeit "), out);
    }
}
