package com.brirerio.mod.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J63: one frame of the mod's entity and block-entity renderers, and its item renderers in every display context. */
class RenderPresentationTest {
    @Test
    void soldierMachinesAndBasketAreRendered() {
        String out = TestGame.text("floor 63", "render");
        Matcher m = Pattern.compile("rendered \\{player=1}, (\\d+) vertices").matcher(out);
        assertTrue(m.find(), out);
        int playerOnly = Integer.parseInt(m.group(1));
        out = TestGame.text("spawn medieval-machinery:soldier 2 64 2", "spawn medieval-machinery:field_cannon -3 64 2",
                "spawn medieval-machinery:catapult 2 64 -5", "give medieval-machinery:wicker_basket", "use -2 63 -2", "render");
        assertTrue(out.contains("rendered {medieval-machinery:catapult=1, medieval-machinery:field_cannon=1, "
                + "medieval-machinery:soldier=1, medieval-machinery:wicker_basket=1, player=1}"), out);
        m = Pattern.compile("player=1}, (\\d+) vertices").matcher(out);
        assertTrue(m.find(), out);
        // The soldier's model adds its own vertices to the player's.
        assertTrue(Integer.parseInt(m.group(1)) > playerOnly, out);
    }

    @Test
    void theOrderShieldIsDrawnByItsOwnItemRenderer() {
        String out = TestGame.text("renderitem medieval-machinery:order_shield_iron");
        // The shield renderer draws the shield and its emblem; the game's plain item model would be one quad.
        assertTrue(out.contains("rendered medieval-machinery:order_shield_iron: vertices by context {none=196,"), out);
    }
}
