/*
 * Exercises the /brirerio raid and castle member commands against one kingdom-bound watchpost
 * castle. The castle() helper builds it once per game, and each test that needs it calls the
 * helper first. The raid test walks config, start, status, stop and setup in order. Another test
 * checks the refusals for a player without a kingdom or a nearby castle. A third has the owner add
 * and remove a member, who must first join his kingdom through the kingdom screen.
 */
package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** Dev founds a kingdom and binds a watchpost castle to it with his stamped sigil. */
class DragonKnightRaidCommandsTest {
    /**
     * The steps run in order as Dev. The floor at 62 gives the watchpost at 0 62 2 ground, the
     * kingdom exists before the watchpost is placed, and the final close ends the menu the
     * shift-click acts in.
     */
    private static final String[] CASTLE = {
            "as Dev",
            "floor 62",
            "give minecraft:iron_ingot",
            "/kingdom create iron Nordreich",
            "give medieval-machinery:watchpost",
            "use 0 62 2 up",
            "give minecraft:stick",
            "use 0 63 2 up",
            // the sigil lies in hotbar slot 1; shift-click moves it into the order slot
            "slot 29 shift",
            "close"};

    /**
     * Looks for the kingdom name in /kingdom info so that the castle is built only once, even when
     * several tests in the same game call this. synchronized stops two concurrent callers from
     * both finding it missing and both building it.
     */
    private static synchronized void castle() {
        if (!TestGame.text("as Dev", "/kingdom info").contains("Nordreich")) TestGame.text(CASTLE);
    }

    @Test
    void raidConfigStartStatusStopAndSetup() {
        castle();
        String out = TestGame.text(
                "as Dev",
                "/brirerio raid config",
                "/brirerio raid config ammo 2",
                "/brirerio raid config disable",
                "/brirerio raid start",
                "/brirerio raid start",
                "tick 2",
                "/brirerio raid status",
                "/brirerio raid stop",
                "/brirerio raid status",
                "/brirerio raid setup");
        // Ammo starts at 0, and disable keeps the ammo set just before it, so the three config
        // lines differ only where a command changed them.
        assertTrue(out.contains("Dev: Drachenritter-Überfälle: an, Kanonenmunition: 0 (0=Stein, 1=Eisen, 2=TNT)"), out);
        assertTrue(out.contains("Dev: Drachenritter-Überfälle: an, Kanonenmunition: 2 (0=Stein, 1=Eisen, 2=TNT)"), out);
        assertTrue(out.contains("Dev: Drachenritter-Überfälle: aus, Kanonenmunition: 2 (0=Stein, 1=Eisen, 2=TNT)"), out);
        assertTrue(out.contains("Dev: Drachenritter-Überfall auf 'Wachposten Dev' gestartet (small): 6 Angreifer."), out);
        assertTrue(out.contains("Dev: Für diese Burg ist bereits ein Drachenritter-Überfall aktiv."), out);
        assertTrue(out.contains("Derzeit geladene Drachenritter-Angreifer: 6 |"), out);
        assertTrue(out.contains("Dev: Drachenritter-Überfall beendet: 6 geladene Angreifer entfernt."), out);
        assertTrue(out.contains("Derzeit geladene Drachenritter-Angreifer: 0 |"), out);
        assertTrue(out.contains("screen opened: RaidSetupScreen [gui.medieval-machinery.raid.enabled[gui.medieval-machinery.raid.off], "
                + "gui.medieval-machinery.raid.ammo[gui.medieval-machinery.raid.tnt]"), out);
    }

    @Test
    void raidCommandsNeedAPlayerKingdomAndCastle() {
        // Lou belongs to no kingdom, so config and setup are refused. Status at 3000 63 3000 then
        // fails the 512-block search for a registered castle.
        String out = TestGame.text(
                "as Lou 2",
                "/brirerio raid config",
                "/brirerio raid setup",
                "tp 3000 63 3000",
                "/brirerio raid status",
                "as Dev");
        assertTrue(out.contains("Lou: Du musst Mitglied eines spielergeführten Königreichs sein."), out);
        assertTrue(out.contains("Lou: Du musst einem spielergeführten Königreich angehören."), out);
        assertTrue(out.contains("Lou: Keine registrierte Burg in 512 Blöcken gefunden."), out);
    }

    @Test
    void castleMembersAreAddedAndRemovedByTheOwner() {
        castle();
        // The first add fails because Mia is not yet in Dev's kingdom. After she accepts the
        // invite through the kingdom screen, Mia, not being the owner, can neither add members nor
        // change raid settings. Dev's repeated add reports nothing changed, and Dev as owner
        // cannot be removed.
        String out = TestGame.text(
                "as Mia",
                "as Dev",
                "/brirerio castle member add Mia",
                "key key.medieval-machinery.command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Mia",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "as Mia",
                "key key.medieval-machinery.command",
                "click gui.medieval-machinery.kingdom.accept_invite",
                "close",
                "/brirerio castle member add Mia",
                "/brirerio raid config ammo 1",
                "as Dev",
                "/brirerio castle member add Mia",
                "/brirerio castle member add Mia",
                "/brirerio castle member remove Mia",
                "/brirerio castle member remove Dev");
        assertTrue(out.contains("Dev: Der Spieler muss zuerst Mitglied deines Königreichs sein."), out);
        assertTrue(out.contains("Mia: message.medieval-machinery.kingdom.invite_accepted"), out);
        assertTrue(out.contains("Mia: Du musst Besitzer der Burg in deiner Nähe sein."), out);
        assertTrue(out.contains("Mia: Nur der König kann die Überfall-Einstellungen seiner Burg ändern."), out);
        assertTrue(out.contains("Dev: Burgmitglied hinzugefügt: Mia"), out);
        assertTrue(out.contains("Dev: Burgzuordnung war bereits unverändert."), out);
        assertTrue(out.contains("Dev: Burgmitglied entfernt: Mia"), out);
        assertTrue(out.endsWith("Dev: Der Burgbesitzer ist automatisch zugeordnet."), out);
    }
}
