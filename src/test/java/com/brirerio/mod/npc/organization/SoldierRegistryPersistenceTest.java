package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J39: the soldier registry and the command groups survive a restart. */
class SoldierRegistryPersistenceTest {
    private static final String C = "screen.medieval-machinery.command.";

    @Test
    void soldiersAndGroupsSurviveARestart() {
        List<String> ids = SoldierSetup.castleWithRecruits(2);
        assertEquals(2, ids.size(), ids.toString());
        String soldier = ids.get(0);
        String out = TestGame.text(
                "tp 3 63 6",
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier.rename",
                "type Roland",
                "click gui.ok",
                "close",
                "key command",
                "click +",
                "type Vanguard",
                "click gui.ok",
                "clickat 26 78",
                "click " + C + "groups",
                "click " + C + "group.remove",
                "clickat 456 78",
                "click " + C + "group.ungrouped",
                "click " + C + "group.add",
                "close");
        assertTrue(out.contains("screen opened: SoldierRenameScreen"), out);

        out = TestGame.text(
                "restart",
                "tp 3 63 6",
                "key command",
                "clickat 456 78",
                "click " + C + "groups",
                "close");
        assertTrue(out.contains("restarted"), out);
        // The custom group still holds its member from the soldier registry, under the name it was
        // given (the stand-in world keeps no entities across the restart, so it is listed unloaded).
        assertTrue(out.matches("(?s).*Roland   \\d+/\\d+  \\[" + C + "group.unloaded\\] \\(inactive\\).*"), out);
    }
}
