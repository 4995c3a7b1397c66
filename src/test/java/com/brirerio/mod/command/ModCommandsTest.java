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
        assertTrue(out.contains("command.brirerio.executioner.changed[gui.brirerio.off, Guillotine 2, 63, 0]"), out);
        assertTrue(out.contains("command.brirerio.executioner.changed[gui.brirerio.on, Guillotine 2, 63, 0]"), out);
    }

    @Test
    void seatNeedsOperatorLevel() {
        String out = TestGame.text("/deop Dev", "/brirerio guillotine seat Dev");
        assertTrue(out.contains("command.unknown") || out.contains("Unknown"), out);
    }
}
