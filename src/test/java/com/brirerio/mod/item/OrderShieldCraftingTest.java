/*
 * Crafts order items through the recipe book: the player founds the iron kingdom Avalon,
 * placerecipe fills the grid with the shield or white banner and the stamped sigil, and clicking
 * menu slot 0 takes the result.
 */
package com.brirerio.mod.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J55: a shield and a sigil give four order shields; a white banner and a sigil give 16 order banners. */
class OrderShieldCraftingTest {
    @Test
    void shieldCraftGivesFourAndBannerCraftSixteen() {
        TestGame.text("give minecraft:iron_ingot", "/kingdom create iron Avalon");
        String out = TestGame.text("give minecraft:shield", "placerecipe medieval-machinery:order_shield_iron", "menuslot 0", "inv");
        assertTrue(out.contains("carried: 1 order_shield_iron"), out);
        // The carried shield and these three make the four from a single craft.
        assertTrue(out.contains("0=1 order_shield_iron 1=1 order_shield_iron 2=1 order_shield_iron"), out);

        out = TestGame.text("menuslot 40", "/kingdom sigil iron", "give minecraft:white_banner",
                "placerecipe medieval-machinery:order_banner_iron", "menuslot 0");
        // The result is a black banner; the iron emblem and the order banner name mark it as an
        // order banner.
        assertTrue(out.contains("carried: 16 black_banner"), out);
        assertTrue(out.contains("medieval-machinery:order_emblem_iron"), out);
        assertTrue(out.contains("minecraft:custom_name=item.medieval-machinery.order_banner_iron"), out);
    }
}
