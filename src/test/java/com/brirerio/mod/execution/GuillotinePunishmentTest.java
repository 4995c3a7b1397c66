/*
 * Tests the guillotine admin screen and the timed punishments it configures. One game is booted
 * for the class inside a temp directory, so the punishment file in its config folder can be read
 * back. Each test places a guillotine, sets options through admin, and runs execute, in which Bob
 * is seated and Dev triggers the blade. The tests then check messages, head drops, bans, deferred
 * commands and game modes, including after a restart.
 */
package com.brirerio.mod.execution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J50 (admin screen) and J51 (timed punishments in config/medieval-machinery-punishments.json, deferred commands). */
class GuillotinePunishmentTest {
    /**
     * Temp game root shared by all tests in the class. The world lives under it, and the
     * punishment file is read from its config folder.
     */
    private static Path gameDir;

    @BeforeAll
    static void boot() throws IOException {
        gameDir = Files.createTempDirectory("punish");
        TestGame.boot(gameDir.resolve("world"));
    }

    /** Bob sits in the guillotine at X 64 0 and Dev triggers it. */
    private static String[] execute(int x) {
        // Bob seats himself by using the guillotine with an empty hand. Dev triggers it with a
        // sneaking use, and 60 ticks pass before the script ends.
        return new String[] {"as Bob", "tp " + x + " 64 -2", "give minecraft:air", "use " + x + " 64 0 up",
                "as Dev", "give minecraft:air", "sneak on", "use " + x + " 64 0 up", "sneak off", "tick 60"};
    }

    private static String admin(int x, String... clicks) {
        // The screen is opened by Dev holding a wooden sword at the guillotine. The array is sized
        // for the opening lines, the clicks and two more, so that text captures the screen's
        // contents before close.
        String[] open = {"as Dev", "tp " + x + " 64 -4", "give minecraft:wooden_sword", "use " + x + " 64 0 up"};
        String[] lines = new String[open.length + clicks.length + 2];
        System.arraycopy(open, 0, lines, 0, open.length);
        System.arraycopy(clicks, 0, lines, open.length, clicks.length);
        lines[lines.length - 2] = "text";
        lines[lines.length - 1] = "close";
        return TestGame.text(lines);
    }

    @Test
    void adminScreenSetsModeTogglesAndName() {
        TestGame.text("floor 63", "as Dev", "give medieval-machinery:guillotine", "use 2 63 0 up");
        // Ban24 is chosen and the broadcast, head drop and executioner toggles are clicked, which
        // the screen then reports as off. A name is then typed and saved.
        String out = admin(2, "click gui.brirerio.ban24", "click gui.brirerio.broadcast", "click gui.brirerio.head_drop",
                "click gui.brirerio.executioner", "click gui.brirerio.name", "type Old Bailey", "click gui.brirerio.save",
                "tick 1");
        assertTrue(out.contains("screen opened: GuillotineAdminScreen"), out);
        assertTrue(out.contains("gui.brirerio.active[gui.brirerio.ban24]"), out);
        assertTrue(out.contains("gui.brirerio.broadcast_state[gui.brirerio.off]"), out);
        assertTrue(out.contains("gui.brirerio.head_state[gui.brirerio.off]"), out);
        assertTrue(out.contains("gui.brirerio.executioner_state[gui.brirerio.off]"), out);
        // The saved name appears in the executioner command's answer.
        String named = TestGame.text("/brirerio guillotine executioner toggle 6");
        assertTrue(named.contains("Old Bailey"), named);

        // A player without operator rights is refused.
        String refused = TestGame.text("as Eve", "tp 2 64 -4", "give minecraft:wooden_sword", "use 2 64 0 up");
        assertTrue(refused.contains("Eve [action bar]: Nur Operatoren dürfen die Guillotine konfigurieren."), refused);

        // An unnamed guillotine is saved without its coordinate fallback as a name.
        TestGame.text("as Dev", "give medieval-machinery:guillotine", "use 90 63 0 up", "tick 1", "restart");
        String unnamed = admin(90);
        assertTrue(unnamed.contains("field gui.brirerio.name=\"\""), unnamed);
    }

    @Test
    void ban24BansQuietlyAndIsWrittenToThePunishmentFile() throws IOException {
        TestGame.text("floor 63", "as Dev", "tp 100 64 -4", "give medieval-machinery:guillotine", "use 102 63 0 up");
        // With broadcast and head drop off, no execution message is sent and no item lies at the
        // head's spot. The 24-hour ban still runs and is recorded under Bob's name.
        admin(102, "click gui.brirerio.ban24", "click gui.brirerio.broadcast", "click gui.brirerio.head_drop", "tick 1");
        String out = TestGame.text(execute(102));
        assertFalse(out.contains("durch die Guillotine hingerichtet"), out);
        assertFalse(out.contains("minecraft:item at 103.1 64.0 -1.1"), out);
        assertTrue(out.contains("commands.ban.success[Bob"), out);
        String file = Files.readString(gameDir.resolve("config/medieval-machinery-punishments.json"));
        assertTrue(file.contains("\"playerName\": \"Bob\""), file);
    }

    @Test
    void customCommandsRunAfterRespawnAndAdventureSurvivesARestart() throws IOException {
        TestGame.text("floor 63", "as Dev", "tp 200 64 -4", "give medieval-machinery:guillotine", "use 202 63 0 up");
        // The command text holds two commands split by ;; with %player% standing for the punished
        // player. They run only when Bob respawns.
        admin(202, "click gui.brirerio.custom", "click gui.brirerio.command", "type /say %player% repents ;; say done",
                "click gui.brirerio.save", "tick 1");
        TestGame.text(execute(202));
        String out = TestGame.text("as Bob", "respawn");
        assertTrue(out.contains("[Server] Bob repents") && out.contains("[Server] done"), out);

        admin(202, "click gui.brirerio.adventure", "tick 1");
        TestGame.text(execute(202));
        String file = Files.readString(gameDir.resolve("config/medieval-machinery-punishments.json"));
        // Adventure mode records Bob's previous survival mode in the file. After restart Bob still
        // respawns in adventure, so the punishment survived the restart.
        assertTrue(file.contains("\"previousGameMode\": \"survival\""), file);
        String after = TestGame.text("restart", "as Bob", "respawn");
        assertTrue(after.contains("Bob respawned at") && after.contains("in adventure"), after);
    }
}
