/*
 * Covers players who belong to no kingdom, for whom the command key or a placed watchpost opens
 * KingdomOnboardingScreen instead of the command overlay. One test founds a kingdom with an order
 * picked from the dropdown, and another founds one from a watchpost and checks that the screen
 * then closes. A third joins a kingdom that another player has opened, and the last declines an
 * invite and later accepts a second one. Every check reads the chat lines and screen dumps in the
 * output of TestGame.text.
 */
package com.brirerio.mod.client.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Players without a kingdom: K opens onboarding, and so does a watchpost. */
class KingdomOnboardingScreenTest {
    @Test
    void createWithAChosenOrderFromTheKKey() {
        // Create is clicked three times: first with a blank name, then without iron, and only the
        // third time, after the ingot is given, is Eisenau founded. The iron picked from the
        // dropdown is kept through the refusal.
        String out = TestGame.text(
                "as Ivy",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.create",
                "click gui.medieval-machinery.kingdom.name",
                "type Eisenau",
                "click order.medieval-machinery.gold",
                // the dropdown opens upward from the order button; its third row is iron
                "clickat 280 147",
                "click gui.medieval-machinery.kingdom.create",
                // the refusal's snapshot rebuilds the screen and keeps the typed name
                "give minecraft:iron_ingot",
                "click gui.medieval-machinery.kingdom.create",
                "close");
        // The screen first opens with an empty name field and gold shown as the order, so picking
        // iron is a real change that the created message must reflect.
        assertTrue(out.contains("screen opened: KingdomOnboardingScreen [field gui.medieval-machinery.kingdom.name=\"\", "
                + "order.medieval-machinery.gold  ▼"), out);
        // the blank name sends nothing: the only refusal is for the missing iron
        assertEquals(1, out.split(Pattern.quote("Ivy: message.medieval-machinery.kingdom.missing_foundation_material[item.minecraft.iron_ingot]"), -1).length - 1, out);
        assertTrue(out.contains("Ivy: message.medieval-machinery.kingdom.created[Eisenau, iron]"), out);
        // Founding from the command key hands over to the command overlay, in contrast to the
        // watchpost path in the next test.
        assertTrue(out.contains("screen opened: CommandOverlayScreen"), out);
    }

    @Test
    void watchpostOnboardingClosesAfterFounding() {
        // The watchpost is used twice at the same spot: the first use places it and the second
        // opens it, which shows onboarding because Kim has no kingdom. Gold is given only after
        // the name is typed, just before create is clicked.
        String out = TestGame.text(
                "as Kim",
                "give medieval-machinery:watchpost",
                "use 5 62 5 up",
                "use 5 62 5 up",
                "click gui.medieval-machinery.kingdom.name",
                "type Goldhain",
                "give minecraft:gold_ingot",
                "click gui.medieval-machinery.kingdom.create");
        assertTrue(out.contains("screen opened: KingdomOnboardingScreen"), out);
        assertTrue(out.contains("Kim: message.medieval-machinery.kingdom.created[Goldhain, gold]"), out);
        // endsWith requires the closing of the screen to be the very last output, and the next
        // check rules out that the overlay opened at any point.
        assertTrue(out.endsWith("screen closed"), out);
        assertFalse(out.contains("CommandOverlayScreen"), out);
    }

    @Test
    void joinAnOpenKingdom() {
        // Lars opens Kohlenberg with the join toggle so that Jo's onboarding list shows it. Jo
        // then joins and tries the king-only commands as a plain member.
        String out = TestGame.text(
                "as Lars",
                "give minecraft:coal",
                "/kingdom create coal Kohlenberg",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.join_closed",
                "close",
                "as Jo",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.join_entry[Kohlenberg",
                "close",
                "/kingdom info",
                "/kingdom rename Jos Reich",
                "/kingdom delete confirm");
        assertTrue(out.contains("Lars: gui.medieval-machinery.kingdom.join_open"), out);
        // The entry shows the name and a member count of 1, the king alone, because Jo has not
        // joined yet.
        assertTrue(out.contains("gui.medieval-machinery.kingdom.join_entry[Kohlenberg, 1]"), out);
        assertTrue(out.contains("Jo: message.medieval-machinery.kingdom.joined[Kohlenberg]"), out);
        assertTrue(out.contains("Jo: message.medieval-machinery.kingdom.info[Kohlenberg, coal, MEMBER, "), out);
        // a plain member may neither rename nor delete
        assertTrue(out.contains("Jo: message.medieval-machinery.kingdom.king_only"), out);
        assertTrue(out.endsWith("Jo: message.medieval-machinery.kingdom.delete_king_only"), out);
    }

    @Test
    void declineThenAcceptAnInvite() {
        // Max invites Pia twice. She declines the first invite, which leaves her outside the
        // kingdom, as her first /kingdom info shows. She accepts the second, after which info
        // lists her as a member of Violett.
        String out = TestGame.text(
                "as Pia",
                "as Max",
                "give minecraft:amethyst_shard",
                "/kingdom create amethyst Violett",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Pia",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "as Pia",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.decline_invite",
                "close",
                "/kingdom info",
                "as Max",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Pia",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "as Pia",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.accept_invite",
                "close",
                "/kingdom info");
        assertTrue(out.contains("Pia: message.medieval-machinery.kingdom.invited[Violett]"), out);
        // not_member comes from Pia's first /kingdom info, which runs right after she declines.
        assertTrue(out.contains("Pia: message.medieval-machinery.kingdom.not_member"), out);
        assertTrue(out.contains("Pia: message.medieval-machinery.kingdom.invite_accepted"), out);
        assertTrue(out.contains("Pia: message.medieval-machinery.kingdom.info[Violett, amethyst, MEMBER, "), out);
    }
}
