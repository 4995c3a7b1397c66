package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J61: with no waiting time configured, a castle whose king stays near it is raided by the Dragon Knights on schedule. */
class DragonKnightRaidScheduleAutoStartTest {
    @Test
    void raidStartsAutomaticallyOnceTheCastleHasARecruit() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Path config = game.resolve("config/medieval-machinery.json5");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{ \"raidFirstDelayDays\": 0, \"raidFirstActiveMinutes\": 0, "
                + "\"raidArrivalGraceMinutes\": 0, \"raidChancePercent\": 100 }");
        TestGame.boot(game.resolve("world"));
        // Game time 0 would read as "no recruit seen yet", so some time passes first.
        TestGame.text("floor 62", "tick 20");
        List<String> recruits = SoldierSetup.castleWithRecruits(1);
        assertTrue(recruits.size() == 1, recruits.toString());

        // The schedule looks every 200 ticks; the raiders appear 150-250 blocks away.
        String out = TestGame.text("tick 420", "/brirerio raid status");
        assertTrue(SoldierSetup.soldierIds(out).size() >= 3, out);
        assertTrue(out.contains("Überfall aktiv: "), out);
    }
}
