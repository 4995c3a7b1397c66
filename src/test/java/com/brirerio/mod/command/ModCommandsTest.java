/*
 * Drives the /brirerio guillotine command tree through scripted game sessions and checks the chat
 * output for translation keys and literal German messages. Each test builds one script, runs it
 * through TestGame.text and asserts on the combined output. Guillotines are placed first with give
 * and use so that the commands find a target nearby.
 */
package com.brirerio.mod.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class ModCommandsTest {
    @Test
    void guillotineHelpAndExecutionerToggleAnswer() {
        String help = TestGame.text("/brirerio guillotine help");
        assertTrue(help.contains("command.brirerio.help.title"), help);

        String out = TestGame.text(
                "give medieval-machinery:guillotine",
                "use 2 63 0 up",
                "/brirerio guillotine executioner false 3",
                "/brirerio guillotine executioner toggle 3");
        // Setting executioner to false and then toggling it proves that toggle flips the stored
        // value: the first answer reports off and the second on. Both answers name the guillotine
        // placed by use 2 63 0 up as Guillotine 2, 63, 0.
        assertTrue(out.contains("command.brirerio.executioner.changed[gui.brirerio.off, Guillotine 2, 63, 0]"), out);
        assertTrue(out.contains("command.brirerio.executioner.changed[gui.brirerio.on, Guillotine 2, 63, 0]"), out);
    }

    @Test
    void seatAndReleaseLockAPlayerInTheNearestGuillotine() {
        // Each command runs twice. The second seat finds the guillotine already taken and answers
        // with the bereits belegt text. The second release finds no guillotine holding Dev.
        String out = TestGame.text(
                "as Dev",
                "give medieval-machinery:guillotine",
                "use 20 63 0 up",
                "/brirerio guillotine seat Dev 32",
                "/brirerio guillotine seat Dev 32",
                "/brirerio guillotine release Dev 32",
                "/brirerio guillotine release Dev 32");
        assertTrue(out.contains("Dev: command.brirerio.seat.success[Dev]"), out);
        assertTrue(out.contains("bereits belegt"), out);
        assertTrue(out.contains("Dev: command.brirerio.release.success[Dev]"), out);
        assertTrue(out.contains("keine Guillotine mit diesem Spieler"), out);
    }

    @Test
    void seatNeedsOperatorLevel() {
        // Bob logs in without operator level: the seat node is hidden from him.
        String out = TestGame.text("as Bob", "/brirerio guillotine seat Dev 32", "/brirerio guillotine help", "as Dev");
        // Without operator level, Bob's seat attempt fails as a parse error rather than a
        // permission message, and no seat succeeds. Help stays reachable for him, and the script
        // ends acting as Dev again.
        assertTrue(out.contains("Bob: Incorrect argument for command"), out);
        assertTrue(!out.contains("seat.success"), out);
        assertTrue(out.contains("Bob: command.brirerio.help.title"), out);
    }
}
