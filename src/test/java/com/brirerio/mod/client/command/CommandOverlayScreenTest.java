/*
 * Tests the K command overlay by clicking buttons by their translation keys. The tests run in
 * @Order sequence and share one castle with two recruits, which recruits() builds lazily on first
 * use. Each order's effect is read back from the soldiers' own inventory screens through
 * soldierScreen. The group created in the second test is renamed and deleted within that test. The
 * watchpost is broken only in the last-ordered test.
 */
package com.brirerio.mod.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J30 (group orders from the K overlay), J31 (command groups) and J34 (delete a former castle). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandOverlayScreenTest {
    /**
     * Prefix of the command screen's translation keys; it is joined to a button key to form a
     * click command.
     */
    private static final String C = "screen.medieval-machinery.command.";
    /** Centres of the first and the sixth group tile on the 427 x 240 test screen. */
    private static final String TILE_1 = "clickat 26 78";
    private static final String TILE_6 = "clickat 456 78";
    /**
     * Static, so it lasts across the ordered tests. It stays null until recruits() first runs.
     */
    private static List<String> recruits;

    /**
     * Builds the castle only on the first call and asserts it yielded exactly two recruits. It
     * then moves the player to 3 63 6; later calls return the same list without touching the
     * world.
     */
    private static List<String> recruits() {
        if (recruits == null) {
            recruits = SoldierSetup.castleWithRecruits(2);
            assertEquals(2, recruits.size(), recruits.toString());
            TestGame.text("tp 3 63 6");
        }
        return recruits;
    }

    /** The soldier's screen once its group context has arrived. */
    private static String soldierScreen(String id) {
        // Sneak-using a soldier opens its inventory screen, and "screen" dumps it. Taking the text
        // from the last dump ignores screens printed by earlier calls; if none was printed,
        // lastIndexOf gives -1 and substring throws.
        String out = TestGame.text("sneak on", "useon " + id, "sneak off", "tick 2", "screen", "close");
        return out.substring(out.lastIndexOf("screen: SoldierInventoryScreen"));
    }

    /** Both recruits' screens. */
    private static String soldierScreens() {
        // Reads the static list directly, so recruits() must have run first. Contains checks on
        // the joined text pass if either recruit matches.
        return soldierScreen(recruits.get(0)) + "\n" + soldierScreen(recruits.get(1));
    }

    @Test
    @Order(1)
    void groupOrdersReachEverySoldierInScope() {
        List<String> ids = recruits();
        // Scope is set to all groups, stance and shield options are chosen, and then move_to
        // orders a move to the block being looked at. A zombie is then spawned, looked at, and
        // ordered attacked.
        String out = TestGame.text(
                "look 10 62 0",
                "key command",
                "click " + C + "all_groups",
                "click " + C + "aggressive",
                "click " + C + "shield.raised",
                "click " + C + "formation_wider",
                "click " + C + "category.movement",
                "click " + C + "move_to",
                "close",
                "spawn minecraft:zombie 3 63 -6",
                "look 3 64 -6",
                "key command",
                "click " + C + "attack_target",
                "close");
        assertTrue(out.contains("message.medieval-machinery.command.chat.move[message.medieval-machinery.command.scope.everyone]"), out);
        assertTrue(out.contains("message.medieval-machinery.command.chat.attack[message.medieval-machinery.command.scope.everyone, entity.minecraft.zombie]"), out);
        // Both recruits must show the aggressive and raised-shield buttons marked inactive.
        for (String id : ids) {
            String screen = soldierScreen(id);
            assertTrue(screen.contains(C + "aggressive (inactive)"), screen);
            assertTrue(screen.contains(C + "shield.raised (inactive)"), screen);
        }
    }

    @Test
    @Order(2)
    void createAssignRenameAndDeleteAGroup() {
        recruits();
        // "+" opens the name dialog for a new group, which becomes the sixth tile. The recruit is
        // removed from group 1, then added from the ungrouped list while the new tile is selected.
        String out = TestGame.text(
                "key command",
                "click +",
                "type Vanguard",
                "click gui.ok",
                // The recruits sit in the first (fixed) group: take one out, then add it to the new group.
                TILE_1,
                "click " + C + "groups",
                "click " + C + "group.remove",
                TILE_6,
                "click " + C + "group.ungrouped",
                "click " + C + "group.add",
                TILE_6,
                "close");
        assertTrue(out.contains("screen opened: CommandGroupRenameScreen"), out);
        assertTrue(soldierScreens().contains("Vanguard ▼"), out);

        // The sixth tile is selected again, its name is erased and retyped, and the new name must
        // reach the soldiers' screens.
        out = TestGame.text(
                "key command",
                TILE_6,
                "click " + C + "groups",
                "click " + C + "group.rename_short",
                "erase",
                "type Rearguard",
                "click gui.ok",
                "close");
        assertTrue(soldierScreens().contains("Rearguard ▼"), out);

        // Deleting the group leaves its soldiers with no group shown.
        out = TestGame.text(
                "key command",
                TILE_6,
                "click " + C + "groups",
                "click " + C + "group.delete",
                "close");
        assertTrue(soldierScreens().contains(C + "group.none ▼"), out);
    }

    @Test
    @Order(3)
    void onlyAFormerCastleCanBeDeleted() {
        recruits();
        // While the watchpost still stands, delete is confirmed but refused with the castle-active
        // message.
        String out = TestGame.text(
                "key command",
                "click screen.medieval-machinery.castle_manager.open",
                "click screen.medieval-machinery.castle_manager.delete",
                "click gui.yes",
                "close");
        assertTrue(out.contains("screen opened: CastleDeleteConfirmScreen"), out);
        assertTrue(out.contains("message.medieval-machinery.castle_manager.active"), out);

        out = TestGame.text(
                // Moving the watchpost away leaves the castle without its centre: a former castle.
                "break 0 63 5",
                "click gui.medieval-machinery.watchpost.break.move",
                "key command",
                "click screen.medieval-machinery.castle_manager.open",
                "click screen.medieval-machinery.castle_manager.delete",
                "click gui.yes",
                "close");
        assertTrue(out.contains("message.medieval-machinery.castle_manager.deleted"), out);
    }
}
