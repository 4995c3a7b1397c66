/*
 * Checks that the noon tax is withheld when the only member has stood idle past the configured
 * timeout. After the wait, the tax chest from the manage_tax editor still opens as a plain chest
 * menu, but it shows no payout message and drops no items.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CastleTaxAfkTest {
    @Test
    void anIdleKingdomEarnsNoTaxAtNoon() throws Exception {
        Path game = Files.createTempDirectory("brirerio");
        Files.createDirectories(game.resolve("config"));
        // The one-minute timeout is far below the 6000 ticks waited, which are five minutes at 20
        // ticks a second.
        Files.writeString(game.resolve("config/medieval-machinery.json5"), "{ \"taxAfkTimeoutMinutes\": 1 }");
        TestGame.boot(game.resolve("world"));

        SoldierSetup.castle();
        for (int x = 1; x <= 11; x++) TestGame.text("spawn minecraft:villager " + x + " 64 8");
        TestGame.text("setblock 12 64 3 chest", "use 3 64 3", "click manage_tax", "tp 13 64 5",
                "rightclick 12 64 3", "press esc");

        // Dev stands still far longer than the one-minute timeout before noon.
        String out = TestGame.text("tick 6000", "use 12 64 3", "tick 20");
        assertTrue(out.contains("menu opened: minecraft:generic_9x3 ChestMenu"), out);
        assertFalse(out.contains("tax.paid_out"), out);
        assertFalse(out.contains("minecraft:item"), out);
    }
}
