package com.brirerio.mod.integration.emi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J64: the EMI plugin registers the workshop category and its recipes; EMI is turned off on the command screens only. */
class EmiPluginTest {
    @Test
    void pluginRegistersTheWorkshopCategoryAndRecipes() {
        String out = TestGame.text("viewers");
        Matcher m = Pattern.compile("EMI plugin com.brirerio.mod.integration.emi.BrireRioEmiPlugin: 1 categories, (\\d+) recipes, 1 workstations").matcher(out);
        assertTrue(m.find(), out);
        // Workshop recipes plus the order shields, banners, armour and smelters of every order.
        assertTrue(Integer.parseInt(m.group(1)) > 100, out);
    }

    @Test
    void overlayIsOffOnTheCommandOverlayAndBackOnOtherScreens() {
        String out = TestGame.text("give minecraft:iron_ingot", "/kingdom create iron Avalon",
                "key key.medieval-machinery.command", "screen");
        assertTrue(out.contains("screen opened: CommandOverlayScreen"), out);
        assertTrue(out.contains("(EMI overlay off)"), out);
        out = TestGame.text("close", "floor 63", "give medieval-machinery:wicker_basket", "use 2 63 2", "use 2 64 2", "screen");
        assertTrue(out.contains("screen: WickerBasketScreen []"), out);
        assertTrue(!out.contains("EMI overlay off"), out);
    }
}
