package com.brirerio.mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J52: long-reach hit through the payload, held-spear lunge, close-range penalty (each far from the others). */
class SpearCombatTest {
    private static float health(String out) {
        Matcher m = Pattern.compile("health ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Float.parseFloat(m.group(1));
    }

    private static String spawn(String x) {
        String out = TestGame.text("spawn zombie " + x + " 64 0");
        Matcher m = Pattern.compile("\\+ entity #(\\d+) minecraft:zombie").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void longReachHitGoesThroughThePayload() {
        TestGame.text("floor 63", "tp 200 64 0", "give iron_war_spear", "tick 30");
        String far = spawn("204");
        String out = TestGame.text("look 204 65 0", "leftclick", "give stick", "tick 30", "attack " + far);
        assertTrue(out.contains("payload from Dev: medieval-machinery:spear_combat/0"), out);
        // The spear's 7 (6.44 after the zombie's 2 armour, 4% each) plus the stick's 0.92.
        assertEquals(12.64, health(out), 0.1f, out);
    }

    @Test
    void noLongReachHitThroughAWall() {
        TestGame.text("floor 63", "tp 800 64 0", "give iron_war_spear", "tick 30",
                "setblock 802 64 0 stone", "setblock 802 65 0 stone");
        spawn("804");
        String out = TestGame.text("look 804 65 0", "leftclick");
        assertFalse(out.contains("payload from Dev: medieval-machinery:spear_combat/0"), out);
    }

    @Test
    void closeHitIsPenalised() {
        TestGame.text("floor 63", "give iron_war_spear", "tick 30", "tp 400 64 0");
        String out = TestGame.text("attack " + spawn("401"));
        // 7 scaled by 0.75 closer than 1.5 blocks, then the armour: 4.83 (unscaled: 6.44).
        assertEquals(15.17, health(out), 0.01f, out);
    }

    @Test
    void heldSpearLungesAtATargetAheadWhenClosingIn() {
        TestGame.text("floor 63", "tp 600 64 0", "give iron_war_spear", "look 610 65 0", "tick 30", "use", "tick 6");
        String zombie = spawn("602");
        String out = TestGame.text("tp 601 64 0", "tick 1", "give stick", "tick 30", "attack " + zombie);
        // The charge multiplies the spear's damage (up to 2.4); without it only the stick's hit would show (19.08).
        assertTrue(health(out) < 10f, out);
    }
}
