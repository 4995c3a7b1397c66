/*
 * Drives the kingdom panel through scripted key presses, clicks and typing, then checks the chat
 * lines and the last screen dump in the text that TestGame.text returns. Each test uses its own
 * players and founds a kingdom with /kingdom create after being given the order's ingot. It then
 * opens the command overlay with the command key and switches to its kingdom tab. The king's test
 * renames the kingdom, changes its order and opens it to others. The member's test joins an opened
 * kingdom and leaves it. The third test shows that the open flag and a pending invite are still
 * there after a restart.
 */
package com.brirerio.mod.client.kingdom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** The kingdom panel of the command overlay (K): what the king changes and how a member leaves. */
class KingdomManagementTest {
    @Test
    void kingRenamesChangesOrderAndOpensTheKingdom() {
        // erase empties the name field first, so that the typed text alone becomes the new name.
        // Clicking join_closed toggles the kingdom open, which is why Nora's output later shows
        // join_open.
        String out = TestGame.text(
                "as Nora",
                "give minecraft:iron_ingot",
                "/kingdom create iron Nordwacht",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.name",
                "erase",
                "type Nordfeste",
                "click gui.medieval-machinery.kingdom.rename",
                // the order label steps to the next order (iron -> diamond)
                "click order.medieval-machinery.iron",
                "click gui.medieval-machinery.kingdom.change_order",
                "click gui.medieval-machinery.kingdom.join_closed",
                "screen",
                "close",
                "/kingdom info");
        assertTrue(out.contains("Nora: message.medieval-machinery.kingdom.renamed[Nordfeste]"), out);
        assertTrue(out.contains("Nora: message.medieval-machinery.kingdom.main_order_changed[diamond]"), out);
        assertTrue(out.contains("Nora: gui.medieval-machinery.kingdom.join_open"), out);
        // Only the last screen dump is searched, so the assertions see the panel after the rename
        // and not an earlier state. If no dump were printed, lastIndexOf would return -1 and
        // substring would throw.
        String panel = out.substring(out.lastIndexOf("screen: CommandOverlayScreen"));
        assertTrue(panel.contains("field gui.medieval-machinery.kingdom.name=\"Nordfeste\""), panel);
        // A king's panel has no leave button, unlike the member's panel in the next test.
        assertFalse(panel.contains("gui.medieval-machinery.kingdom.leave"), panel);
        // The info line is matched only up to the role, because its later arguments are not
        // checked.
        assertTrue(out.contains("Nora: message.medieval-machinery.kingdom.info[Nordfeste, diamond, KING, "), out);
    }

    @Test
    void memberCannotRenameButLeaves() {
        // Ute first opens Schwarzfels, so that it appears in Otto's onboarding list. The
        // join_entry click names only the start of the entry and leaves out the member count.
        String out = TestGame.text(
                "as Ute",
                "give minecraft:netherite_ingot",
                "/kingdom create netherite Schwarzfels",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.join_closed",
                "close",
                "as Otto",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.join_entry[Schwarzfels",
                "click screen.medieval-machinery.command.kingdom",
                "screen",
                "click gui.medieval-machinery.kingdom.leave",
                "close",
                "/kingdom info");
        assertTrue(out.contains("Otto: message.medieval-machinery.kingdom.joined[Schwarzfels]"), out);
        String panel = out.substring(out.lastIndexOf("screen: CommandOverlayScreen"));
        // The panel dump is taken before leave is clicked, and a member's panel has no rename
        // button.
        assertFalse(panel.contains("gui.medieval-machinery.kingdom.rename"), panel);
        assertTrue(out.contains("Otto: message.medieval-machinery.kingdom.left"), out);
        // After leaving, the final /kingdom info reports that Otto belongs to no kingdom.
        assertTrue(out.endsWith("Otto: message.medieval-machinery.kingdom.not_member"), out);
    }

    @Test
    void openFlagAndPendingInviteSurviveRestart() {
        // Both the open flag (the join_closed click) and the invite to Quin are set before the
        // restart. Quin opens the overlay only after it, so whatever he sees must have been
        // restored.
        String out = TestGame.text(
                "as Quin",
                "as Rolf",
                "give minecraft:redstone",
                "/kingdom create redstone Rotberg",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.join_closed",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Quin",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "restart",
                "as Quin",
                "key key.medieval-machinery.command",
                "screen",
                "click gui.medieval-machinery.kingdom.accept_invite",
                "close",
                "/kingdom info");
        String onboarding = out.substring(out.lastIndexOf("screen: KingdomOnboardingScreen"));
        assertTrue(onboarding.contains("gui.medieval-machinery.kingdom.accept_invite"), onboarding);
        // The entry lists Rotberg as joinable with one member, the king, since Quin has not
        // accepted yet.
        assertTrue(onboarding.contains("gui.medieval-machinery.kingdom.join_entry[Rotberg, 1]"), onboarding);
        assertTrue(out.contains("Quin: message.medieval-machinery.kingdom.invite_accepted"), out);
        assertTrue(out.contains("Quin: message.medieval-machinery.kingdom.info[Rotberg, redstone, MEMBER, "), out);
    }
}
