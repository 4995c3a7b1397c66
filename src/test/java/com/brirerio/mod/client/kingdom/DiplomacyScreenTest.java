/*
 * Drives the diplomacy screen opened from the command key. Each test first creates a kingdom by
 * holding an ingot and running /kingdom create. Results are read from chat messages, screen
 * openings and /kingdom diplomacy list, whose lines end in "-> STANCE (wir=..., sie=...)". The
 * tests cover the alliance and war paths, members who may only view, and taking up an incoming
 * offer.
 */
package com.brirerio.mod.client.kingdom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class DiplomacyScreenTest {
    @Test
    void allianceIsSentAtOnceWarOnlyAfterConfirming() {
        // Ally is clicked once, and war is clicked, cancelled and listed. War is then clicked
        // again and confirmed, and the list is printed once more.
        String out = TestGame.text(
                "as Vera 2",
                "give minecraft:gold_ingot",
                "/kingdom create gold Sonnental",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.diplomacy",
                "click gui.medieval-machinery.diplomacy.ally",
                "click gui.medieval-machinery.diplomacy.war",
                "click gui.cancel",
                "/kingdom diplomacy list",
                "click gui.medieval-machinery.diplomacy.war",
                "click gui.medieval-machinery.diplomacy.confirm",
                "close",
                "/kingdom diplomacy list");
        // Both the screen opening and the kingdom entry shown as inactive must appear.
        assertTrue(out.contains("screen opened: DiplomacyScreen") && out.contains("  Drachenritter (inactive)"), out);
        assertTrue(out.contains("Vera: message.medieval-machinery.diplomacy.changed[Drachenritter, diplomacy.stance.medieval-machinery.ally]"), out);
        assertTrue(out.contains("screen opened: DiplomacyConfirmScreen [gui.medieval-machinery.diplomacy.confirm, gui.cancel]"), out);
        // cancelled: the stance is still the alliance offer
        assertTrue(out.contains("] -> NEUTRAL (wir=ALLY, sie=NEUTRAL)"), out);
        // Only the confirmed second war click changes the stance.
        assertTrue(out.contains("Vera: message.medieval-machinery.diplomacy.changed[Drachenritter, diplomacy.stance.medieval-machinery.war]"), out);
        assertTrue(out.contains("! Drachenritter"), out);
        // After confirming, this side is WAR while the other kingdom stays NEUTRAL.
        assertTrue(out.contains("] -> WAR (wir=WAR, sie=NEUTRAL)"), out);
    }

    @Test
    void membersSeeStancesButCannotChangeThem() {
        // One player creates a kingdom and opens it to joiners. A second player joins it and tries
        // the war button.
        String out = TestGame.text(
                "as Wim",
                "give minecraft:copper_ingot",
                "/kingdom create copper Kupferhof",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.join_closed",
                "close",
                "as Xia",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.join_entry[Kupferhof",
                "click gui.medieval-machinery.kingdom.diplomacy",
                "click gui.medieval-machinery.diplomacy.war",
                "close");
        assertTrue(out.contains("Xia: message.medieval-machinery.kingdom.joined[Kupferhof]"), out);
        assertTrue(out.contains("gui.medieval-machinery.diplomacy.war (inactive)"), out);
        // Clicking the war button is reported as hitting an inactive widget.
        assertTrue(out.contains("widget \"gui.medieval-machinery.diplomacy.war\" is inactive"), out);
        // No confirm screen means the member's click had no effect.
        assertFalse(out.contains("DiplomacyConfirmScreen"), out);
    }

    @Test
    void incomingOfferIsAcceptedAndBreakingTheAllianceAsksFirst() {
        // Forcing both sides to ally and then the Dragon Knights' side back to neutral leaves an
        // offer to be accepted. The offer is accepted, and the move to neutral must pass the
        // confirm screen.
        String out = TestGame.text(
                "as Rea 2",
                "give minecraft:diamond",
                "/kingdom create diamond Kristall",
                // the Dragon Knights offer an alliance that Kristall has not returned
                "/kingdom diplomacy both ally",
                "/kingdom diplomacy dragon_knights neutral",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.diplomacy",
                "click gui.medieval-machinery.diplomacy.accept_ally",
                "click gui.medieval-machinery.diplomacy.neutral",
                "click gui.medieval-machinery.diplomacy.confirm",
                "close",
                "/kingdom diplomacy list");
        assertTrue(out.contains("+ Drachenritter"), out);
        assertTrue(out.contains("Rea: message.medieval-machinery.diplomacy.changed[Drachenritter, diplomacy.stance.medieval-machinery.ally]"), out);
        assertTrue(out.contains("= Drachenritter"), out);
        assertTrue(out.contains("screen opened: DiplomacyConfirmScreen"), out);
        assertTrue(out.contains("Rea: message.medieval-machinery.diplomacy.changed[Drachenritter, diplomacy.stance.medieval-machinery.neutral]"), out);
        // Only this side moved to neutral; the other kingdom's side stays ALLY.
        assertTrue(out.contains("] -> NEUTRAL (wir=NEUTRAL, sie=ALLY)"), out);
    }
}
