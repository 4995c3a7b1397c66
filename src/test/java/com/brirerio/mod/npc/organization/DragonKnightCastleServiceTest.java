/*
 * Checks /brirerio castle spawn through scripted commands. A spawn at a given origin reports a
 * full garrison of ten soldiers and places two stationary cannons, stone bricks, a watchpost and a
 * chest at fixed offsets from it. Spawns too near an existing castle or outside the world, and
 * spawns by a non-operator, are refused. A spawn without an origin puts the watchpost twenty
 * blocks north of the caller.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class DragonKnightCastleServiceTest {
    @Test
    void spawnPlacesTheCastleWithGarrisonUnitsAndMachines() {
        String out = TestGame.text(
                "as Dev",
                "/brirerio castle spawn small 100 62 100",
                "block 100 63 100",
                "block 117 64 120",
                "block 110 64 126");
        // The summary gives garrison NPCs, cannoneers and bodyguards as filled/expected counts,
        // and says whether a general is present.
        assertTrue(out.contains("Dev: Drachenritter-Burg: 10/10 NPCs, 2/2 Kanoniere, 2/2 Leibwachen, General: ja. CastleId "), out);
        assertEquals(10, out.split("medieval-machinery:soldier at", -1).length - 1, out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon at 108.5 64.0 138.5"), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon at 126.5 64.0 138.5"), out);
        assertTrue(out.contains("block 100 63 100: Block{minecraft:stone_bricks}"), out);
        assertTrue(out.contains("block 117 64 120: Block{medieval-machinery:watchpost}[facing=south,part=main,order=netherite]"), out);
        assertTrue(out.contains("block 110 64 126: Block{minecraft:chest}"), out);
    }

    @Test
    void sitesNearACastleOrOutsideTheWorldAndNonOperatorsAreRefused() {
        String out = TestGame.text(
                "as Dev",
                "/brirerio castle spawn small -400 62 -400",
                "/brirerio castle spawn small -380 62 -380",
                "/brirerio castle spawn small 400 316 400",
                "as Ivo",
                "/brirerio castle spawn small 800 62 800",
                "as Dev");
        // Only the spawn at -400 62 -400 succeeds: -380 62 -380 lies near that castle, and Y 316
        // is outside the world.
        assertEquals(1, out.split("Drachenritter-Burg: 10/10", -1).length - 1, out);
        assertTrue(out.contains("Dev: Zu nah an einer registrierten Burg. Wähle einen anderen Standort."), out);
        assertTrue(out.contains("Dev: Burg liegt außerhalb der Weltgrenzen."), out);
        assertTrue(out.contains("Ivo: Incorrect argument for command"), out);
    }

    @Test
    void withoutOriginTheWatchpostStandsTwentyBlocksNorthOfTheCaller() {
        // North is negative Z, so a caller at Z 1000 gets the watchpost at Z 980, read at the
        // caller's Y of 63.
        String out = TestGame.text("as Dev", "tp 1000 63 1000", "/brirerio castle spawn small", "block 1000 63 980");
        assertTrue(out.contains("Dev: Drachenritter-Burg: 10/10 NPCs"), out);
        assertTrue(out.endsWith("block 1000 63 980: Block{medieval-machinery:watchpost}[facing=south,part=main,order=netherite]"), out);
    }
}
