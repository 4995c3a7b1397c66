/*
 * Boots the game on a fresh temporary directory whose config lowers the captain thresholds to
 * level 1 and one knight. A castle is built and a knight recruited through the watchpost's role
 * list. Promotion is then tried without payment and again with 16 emeralds and 4 diamonds given.
 */
package com.brirerio.mod.client.garrison;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WatchpostPromotionScreenTest {
    private static final String CANDIDATE = "Soldat Lv.1 -> Hauptmann | 16 Sm + 4 Dia";

    @Test
    void aKnightBecomesCaptainOnceTheCostIsPaid() throws Exception {
        // A fresh recruit is level 1; the castle needs one knight for a captain.
        Path game = Files.createTempDirectory("brirerio");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/medieval-machinery.json5"),
                "{ \"captainMinimumLevel\": 1, \"captainRequiredKnights\": 1 }");
        // The config file is written before boot so the game starts with these two values.
        TestGame.boot(game.resolve("world"));

        SoldierSetup.castle();
        // Twelve villagers are spawned along z 8 at x = 1 to 12 before recruiting.
        for (int x = 1; x <= 12; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");
        // The role list (window 427x240, screen at -71): open it, scroll one row, pick Knight.
        String recruit = TestGame.text("give minecraft:emerald 12", "use 3 64 3",
                "clickat 50 70", "scroll -1", "clickat 50 193", "tick", "click recruit", "tick 40");
        assertTrue(recruit.contains("gui.medieval-machinery.watchpost.recruit_button_cost[12]"), recruit);
        assertTrue(recruit.contains("medieval-machinery:soldier"), recruit);

        // Without emeralds and diamonds nothing happens: the candidate is still offered.
        String unpaid = TestGame.text("close", "use 3 64 3", "click promote", "click " + CANDIDATE,
                "use 3 64 3", "click promote");
        // Splitting with limit -1 gives 3 pieces when the promotion screen opens twice with the
        // candidate, before and after the unpaid click.
        assertTrue(unpaid.split("WatchpostPromotionScreen \\[" + java.util.regex.Pattern.quote(CANDIDATE), -1).length == 3, unpaid);

        String out = TestGame.text("close", "give minecraft:diamond 4", "give minecraft:emerald 16", "use 3 64 3",
                "click promote", "click " + CANDIDATE, "use 3 64 3", "click promote");
        assertTrue(out.contains("clicked " + CANDIDATE), out);
        // After paying, the reopened promotion screen offers only cancel.
        assertTrue(out.contains("screen opened: WatchpostPromotionScreen [gui.cancel]"), out);
    }
}
