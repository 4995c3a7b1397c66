package com.brirerio.mod.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J54: order armour from iron and a stamped sigil, the full set's bonus and effect, style cycling and smithing. */
class OrderArmorTest {
    @Test
    void craftedDiamondOrderSetGivesItsBonusWhenWorn() {
        TestGame.text("as Dana 4", "give minecraft:diamond", "/kingdom create diamond Avalon", "give minecraft:iron_ingot 64",
                "/kingdom sigil diamond", "/kingdom sigil diamond", "/kingdom sigil diamond");
        // Slot 0 iron, slot 1 the four stamped sigils; the shapes of helmet, chestplate, leggings, boots.
        String out = TestGame.text("craft 3 0 1 0 0 - 0", "craft 3 0 - 0 0 1 0 0 0 0", "craft 3 0 1 0 0 - 0 0 - 0",
                "craft 3 1 - 0 0 - 0");
        assertTrue(out.contains("crafted: medieval-machinery:order_boots -> 1 order_boots"), out);
        assertTrue(out.contains("ArmorTier:\"order\",KingdomId:"), out);
        assertTrue(out.contains("KingdomName:\"Avalon\",OrderVariant:\"diamond\""), out);
        // Into the armour slots 5-8 of the inventory menu (the pieces lie in hotbar 2, 3, 4 and 1).
        out = TestGame.text("menuslot 38", "menuslot 5", "menuslot 39", "menuslot 6", "menuslot 40", "menuslot 7",
                "menuslot 37", "menuslot 8", "tick 2", "inv");
        // 20 from the pieces plus the diamond set's 2, and the set's display effect.
        assertTrue(out.contains("armor 22.0, health 20.0, effects medieval-machinery:order_set_diamond"), out);
    }

    @Test
    void styleCyclesAndSmithingUpgradesToNetherite() {
        TestGame.text("as Ike", "give medieval-machinery:order_helmet", "give minecraft:netherite_upgrade_smithing_template",
                "give minecraft:netherite_ingot");
        String out = TestGame.text("craft 1 1", "smith 2 1 0");
        assertTrue(out.contains("crafted: medieval-machinery:armor_style_cycle -> 1 order_helmet {minecraft:custom_data={BrireRioArmor:{ArmorStyle:\"captain\"}}"), out);
        assertTrue(out.contains("smithed: medieval-machinery:medieval_armor_smithing -> 1 order_helmet"), out);
        assertTrue(out.contains("ArmorStyle:\"captain\",ArmorTier:\"netherite_order\""), out);
        // Two pieces in the grid are no style cycle.
        out = TestGame.text("give medieval-machinery:order_boots", "craft 2 0 1");
        assertTrue(out.contains("crafted: no recipe"), out);
    }
}
