package com.brirerio.mod.client.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J37: a general picks a bodyguard, who then escorts it. */
class GeneralBodyguardManageScreenTest {
    /** The z coordinate where the last "use on entity #id" line saw the entity. */
    private static double z(String out, String id) {
        Matcher m = Pattern.compile("use on entity #" + id + " \\S+ at \\S+ \\S+ (\\S+) ").matcher(out);
        double z = Double.NaN;
        while (m.find()) z = Double.parseDouble(m.group(1));
        return z;
    }

    @Test
    void bodyguardEscortsItsGeneral() {
        List<String> ids = SoldierSetup.castleWithRecruits(3);
        assertEquals(3, ids.size(), ids.toString());
        String guard = ids.get(0);
        String general = ids.get(1);
        String other = ids.get(2);
        String out = TestGame.text(
                "tp 3 63 6",
                // The second recruit stands nearest to the player.
                "/brirerio npc rank @e[type=medieval-machinery:soldier,sort=nearest,limit=1] general",
                "sneak on", "useon " + general, "sneak off",
                // The bodyguard button sits partly under the mount button on the 427 x 240 test
                // screen: press its upper edge.
                "clickat 418 223",
                "click screen.medieval-machinery.general_bodyguard.fill_open",
                "rightclick 2 64 8",
                "press esc",
                "tp 3 63 -10",
                "useon " + general,
                "tick 50", "tick 50", "tick 50",
                "useon " + general, "useon " + guard, "useon " + other);
        assertTrue(out.contains("screen opened: GeneralBodyguardManageScreen"), out);
        assertTrue(out.contains("message.medieval-machinery.general_bodyguard.editor_started"), out);
        assertTrue(out.contains("right click on entity #" + guard + " "), out);
        // The general follows the player south; its bodyguard goes along, the other soldier stays.
        assertTrue(z(out, general) < 0, out);
        assertTrue(z(out, guard) < 0, out);
        assertTrue(z(out, other) > 3, out);
    }
}
