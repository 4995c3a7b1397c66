package com.brirerio.mod.npc.organization;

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
                "as Dev",
                "/brirerio army remove",
                "/brirerio army status");
        // Nothing to stand on before the floor is laid.
        assertTrue(out.contains("Dev: message.medieval-machinery.army.terrain_ground"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.spawned[56, 14, 0, "), out);
        assertTrue(out.contains(", 56, 56, waiting]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.already_exists"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.started[56]"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.already_started"), out);
        assertTrue(out.contains(", 56, 56, active]"), out);
        assertTrue(out.contains("Jon: Incorrect argument for command"), out);
        assertTrue(out.contains("Dev: message.medieval-machinery.army.removed[56]"), out);
        assertTrue(out.endsWith("Dev: message.medieval-machinery.army.missing"), out);
    }
}
