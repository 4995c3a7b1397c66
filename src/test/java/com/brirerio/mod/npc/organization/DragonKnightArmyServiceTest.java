/*
 * Runs one script of /brirerio army commands and checks each reply. A spawn before the floor at 62
 * fails the terrain check, and the next spawn reports 56 soldiers and 14 horses in the waiting
 * state. A third spawn is refused, a battle starts only once, and Jon cannot run remove. The army
 * id is then cut from the spawn message and used for removal, after which status and a second
 * removal both report it missing.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class DragonKnightArmyServiceTest {
    @Test
    void armySpawnsWaitsStartsBattleAndIsRemoved() {
        String out = TestGame.text(
                "as Dev",
                "/brirerio army spawn small",
                "floor 62",
                "/brirerio army status",
                "/brirerio army spawn small",
                "/brirerio army status",
                "/brirerio army spawn small",
                "/brirerio army start battle",
                "/brirerio army start battle",
                "tick 5",
                "/brirerio army status",
                "as Jon",
                "/brirerio army remove",
                "as Dev");
        // The id starts 24 characters after the match, the length of the prefix "army.spawned[56,
        // 14, 0, ", and the next 36 characters are taken as the id.
        String id = out.substring(out.indexOf("army.spawned[56, 14, 0, ") + 24, out.indexOf("army.spawned[56, 14, 0, ") + 60);
        String removed = TestGame.text("/brirerio army remove " + id, "/brirerio army status", "/brirerio army remove " + id);
        // Nothing to stand on before the floor is laid.
        assertTrue(out.contains("Dev: message.medieval-machinery.army.terrain_ground"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.spawned[56, 14, 0, "), out);
        assertTrue(out.contains(", 56, 56, waiting]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.already_exists"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.started[56]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.already_started"), out);
        assertTrue(out.contains(", 56, 56, active]"), out);
        assertTrue(out.contains("Jon: Incorrect argument for command"), out);
        // removing by id takes the soldiers and their horses out of the world
        assertTrue(removed.startsWith("Dev: message.medieval-machinery.army.removed[56]"), removed);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of matches even when the last line matches.
        assertEquals(56, removed.split("- entity #\\d+ medieval-machinery:soldier", -1).length - 1, removed);
        assertEquals(14, removed.split("- entity #\\d+ minecraft:horse", -1).length - 1, removed);
        assertTrue(removed.endsWith("Dev: message.medieval-machinery.army.missing\nDev: message.medieval-machinery.army.missing"), removed);
    }
}
