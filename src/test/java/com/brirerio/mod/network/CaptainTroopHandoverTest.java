/*
 * Checks that handing over a captain takes its troop along. Dev gets a castle with three recruits,
 * ranks the nearest one captain by command and invites Bob into the kingdom. Dev then gives the
 * captain to Bob in single mode, Bob accepts, and Dev tries to use the other two recruits.
 */
package com.brirerio.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J32: a captain is handed over together with its troop. */
class CaptainTroopHandoverTest {
    @Test
    void captainGoesWithItsTroop() {
        TestGame.text("as Bob", "as Dev");
        List<String> ids = SoldierSetup.castleWithRecruits(3);
        assertEquals(3, ids.size(), ids.toString());
        // The second recruit stands nearest to the player; the three share their fixed group.
        String captain = ids.get(1);
        // Dev first moves beside the recruits so the soldier actions reach them; although single
        // mode is chosen, the assertions below expect the whole troop to change hands.
        String out = TestGame.text(
                "tp 3 63 6",
                "/brirerio npc rank @e[type=medieval-machinery:soldier,sort=nearest,limit=1] captain",
                "key command",
                "click screen.medieval-machinery.command.kingdom",
                "click gui.medieval-machinery.kingdom.player_name",
                "type Bob",
                "click gui.medieval-machinery.kingdom.invite",
                "close",
                "as Bob", "key command", "click gui.medieval-machinery.kingdom.accept_invite", "close",
                "as Dev",
                "sneak on", "useon " + captain, "sneak off",
                "click screen.medieval-machinery.soldier_transfer.button",
                "click screen.medieval-machinery.soldier_transfer.mode_single",
                "click Bob",
                "close",
                "as Bob", "receive", "click gui.accept",
                "as Dev",
                "useon " + ids.get(0),
                "useon " + ids.get(2));
        // A troop message rather than a single-soldier one; below, exactly two other_owner replies
        // mean both remaining recruits now refuse Dev.
        assertTrue(out.contains("message.medieval-machinery.soldier_transfer.troop_sent[entity.medieval-machinery.soldier, Bob]"), out);
        assertTrue(out.contains("Bob: message.medieval-machinery.soldier_transfer.troop_completed_target"), out);
        // The troop went along: Dev commands neither of the other two any more.
        assertEquals(2, out.split("Dev: message.medieval-machinery.npc.other_owner", -1).length - 1, out);
    }
}
