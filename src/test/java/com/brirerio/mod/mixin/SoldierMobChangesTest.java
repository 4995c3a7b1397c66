package com.brirerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J62: slimes hurt soldiers, soldiers gain combat experience, a soldier's horse opens for its owner. */
class SoldierMobChangesTest {
    @Test
    void aBigSlimeHurtsASoldierItTouches() {
        String out = TestGame.text("as Dev", "floor 62", "tp 500 63 500", "spawn medieval-machinery:soldier 200 63 0",
                "spawn slime 201 63 0 3", "tick 40", "inspect medieval-machinery:soldier");
        assertTrue(out.matches("(?s).*entity #\\d+ medieval-machinery:soldier at [-0-9. ]+ health (1?[0-9])\\.\\d+ target .*"), out);
    }

    @Test
    void aSoldierThatKillsATinySlimeGainsExperienceUnhurt() {
        String out = TestGame.text("as Dev", "floor 62", "tp -100 63 0", "spawn medieval-machinery:soldier -97 63 0",
                "useon medieval-machinery:soldier", "sneak on", "useon medieval-machinery:soldier", "sneak off",
                "click screen.medieval-machinery.command.aggressive", "close", "spawn slime -95 63 0 1", "tick 60",
                "sneak on", "useon medieval-machinery:soldier", "sneak off", "text", "close");
        // One hit (1) that kills (5) and no damage from a size-1 slime.
        assertTrue(out.contains("screen.medieval-machinery.soldier.level[1, 6, 100]"), out);
        assertTrue(out.contains("screen.medieval-machinery.soldier.health[20, 20]"), out);
    }

    @Test
    void aMountedKnightsHorseOpensForItsOwnerOnly() {
        TestGame.text("as Dev", "tp 0 63 3");
        SoldierSetup.castleWithRecruits(0);
        // The mounted knight is the last of the watchpost's eleven roles (six rows shown).
        List<String> lines = new ArrayList<>(List.of("give minecraft:emerald 20", "use 0 63 5", "clickat 100 73"));
        for (int i = 0; i < 5; i++) lines.add("scroll -1");
        // A drawn frame relabels the recruit button with the chosen role's cost.
        lines.addAll(List.of("clickat 100 193", "text", "click gui.medieval-machinery.watchpost.recruit_button_cost[20]",
                "close", "useon minecraft:horse"));
        String out = TestGame.text(lines.toArray(String[]::new));
        assertTrue(out.contains("npc.medieval-machinery.role.mounted_knight"), out);
        assertTrue(out.contains("menu opened: HorseInventoryMenu"), out);

        out = TestGame.text("as Eve", "useon minecraft:horse");
        assertTrue(out.matches("(?s).*minecraft:horse at [-0-9. ]+ -> PASS.*"), out);
        assertFalse(out.contains("menu opened"), out);
    }
}
