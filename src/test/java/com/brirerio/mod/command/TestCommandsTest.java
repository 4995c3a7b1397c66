/*
 * Exercises the operator-only /brirerio test commands that switch a per-dimension slime block off
 * and on. It checks that spawning obeys the block while other mobs are unaffected, and that a
 * player without operator level cannot use the commands.
 */
package com.brirerio.mod.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class TestCommandsTest {
    @Test
    void disabledSlimesAreTurnedAwayUntilEnabledAgain() {
        String off = TestGame.text(
                "as Dev",
                "/brirerio test slimeStatus",
                "/brirerio test disableSlimes",
                "/brirerio test slimeStatus",
                "spawn minecraft:slime 3 63 3",
                "spawn minecraft:zombie 4 63 3");
        // slimeStatus reads AUS before disabling and AKTIV after. The zombie spawned in the same
        // script shows that only slimes are refused.
        assertTrue(off.contains("Dev: Slime-Sperre: AUS"), off);
        assertTrue(off.contains("Dev: Slimes sind für diese Dimension deaktiviert."), off);
        assertTrue(off.contains("Dev: Slime-Sperre: AKTIV"), off);
        assertTrue(off.contains("spawn refused"), off);
        assertFalse(off.contains("minecraft:slime at"), off);
        assertTrue(off.contains("minecraft:zombie at 4.5 63.0 3.5"), off);

        // The second script has no as line yet its replies are addressed to Dev, so the acting
        // player and the disabled state carry over from the first script.
        String on = TestGame.text("/brirerio test enableSlimes", "spawn minecraft:slime 3 63 3");
        assertTrue(on.contains("Dev: Slimes sind für diese Dimension wieder aktiviert."), on);
        assertTrue(on.contains("+ entity") && on.contains("minecraft:slime at 3.5 63.0 3.5"), on);
    }

    @Test
    void testCommandsAreForOperatorsOnly() {
        String out = TestGame.text("as Hal", "/brirerio test disableSlimes", "as Dev", "/brirerio test slimeStatus");
        assertTrue(out.contains("Hal: Incorrect argument for command"), out);
        assertFalse(out.contains("Hal: Slimes sind"), out);
        // Hal's disable attempt changed nothing: the last line of output is Dev's status, still
        // AUS.
        assertTrue(out.endsWith("Dev: Slime-Sperre: AUS"), out);
    }
}
