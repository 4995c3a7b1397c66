/*
 * Builds a castle with one recruit through SoldierSetup.castleWithRecruits. It renames the
 * watchpost and the soldier, creates a command group holding the soldier, sets it aggressive and
 * moves bread into its storage, then restarts and checks each of these again. The slot line
 * recorded before the restart must reappear word for word after it.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J39: the castle, its soldiers and the command groups survive a restart. */
class SoldierRegistryPersistenceTest {
    /**
     * Prefix shared by the command-screen translation keys clicked and checked below.
     */
    private static final String C = "screen.medieval-machinery.command.";

    @Test
    void castleSoldiersAndGroupsSurviveARestart() {
        List<String> ids = SoldierSetup.castleWithRecruits(1);
        assertEquals(1, ids.size(), ids.toString());
        String soldier = ids.get(0);
        String out = TestGame.text(
                "use 0 63 5", "click gui.medieval-machinery.watchpost.rename", "erase", "type Burg Eisen", "click gui.ok",
                "tp 3 63 6",
                "give minecraft:bread 5",
                "sneak on", "useon " + soldier, "sneak off",
                "click screen.medieval-machinery.soldier.rename",
                "type Roland",
                "click gui.ok",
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
                "close",
                "sneak on", "useon " + soldier, "sneak off",
                "click " + C + "aggressive",
                "menuslot 43", "menuslot 14", "menuslot 6", "menuslot 6",
                "close");
        // Its storage takes the bread onto the stack it carries.
        String storage = out.substring(out.lastIndexOf("menu slot 6: 0 air, carried: "));
        // Cuts the captured slot-6 line at its newline, so that only that line is compared after
        // the restart.
        storage = storage.substring(0, storage.indexOf('\n'));
        assertTrue(storage.endsWith(" bread"), out);

        out = TestGame.text(
                "restart",
                "tp 3 63 6",
                "inspect medieval-machinery:soldier",
                "key command",
                "clickat 456 78",
                "click " + C + "groups",
                "close",
                "sneak on", "useon medieval-machinery:soldier", "sneak off",
                "menuslot 6", "menuslot 6", "close",
                "use 0 63 5", "slot 0", "click gui.medieval-machinery.watchpost.rename");
        assertTrue(out.contains("restarted"), out);
        // The soldier itself is back with its name, order and item; its group lists it as loaded.
        assertTrue(out.contains("medieval-machinery:soldier at 2.5 63.0 8.5 \"Roland\""), out);
        // The group list shows the soldier's name followed by two numbers separated by a slash.
        // (?s) lets .* match across every line of the output.
        assertTrue(out.matches("(?s).*Roland   \\d+/\\d+ .*"), out);
        assertFalse(out.contains(C + "group.unloaded"), out);
        assertTrue(out.contains(C + "aggressive (inactive)"), out);
        assertTrue(out.contains(storage), out);
        // The watchpost holds its stamped sigil and its castle name.
        assertTrue(out.contains("slot 0: empty, carried: 1 medieval-machinery:order_sigil_iron"), out);
        assertTrue(out.contains("=\"Burg Eisen\""), out);
    }
}
