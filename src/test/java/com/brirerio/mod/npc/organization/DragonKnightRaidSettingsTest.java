/*
 * Boots a dedicated-server game by setting the neo.dist system property before TestGame.boot. It
 * disables raids for a new kingdom, restarts and reads the config again. The disabled line tagged
 * as the kingdom's own setting must appear exactly twice, once before and once after the restart,
 * and defaults brings back the server default.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J7 on a dedicated server: a king's raid settings are his kingdom's own, kept across a restart, until "defaults". */
class DragonKnightRaidSettingsTest {
    @Test
    void aDedicatedServerKeepsRaidSettingsPerKingdom() throws Exception {
        System.setProperty("neo.dist", "server");
        TestGame.boot(Files.createTempDirectory("brirerio").resolve("world"));
        String out = TestGame.text("give minecraft:iron_ingot", "/kingdom create iron Foo", "/brirerio raid config disable",
                "restart", "/brirerio raid config");
        assertTrue(out.split("Dev: Drachenritter-Überfälle: aus, Kanonenmunition: 0 \\(0=Stein, 1=Eisen, 2=TNT\\) "
                + "\\[Königreich-Einstellung\\]", -1).length == 3, out);

        out = TestGame.text("/brirerio raid config defaults");
        assertTrue(out.contains("Dev: Drachenritter-Überfälle: an, Kanonenmunition: 0 (0=Stein, 1=Eisen, 2=TNT) [Server-Standard]"), out);
    }
}
