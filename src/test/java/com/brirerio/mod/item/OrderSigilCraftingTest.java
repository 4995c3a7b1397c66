package com.brirerio.mod.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J53: order sigils are crafted only by kingdom members, come out stamped and stack after a rename. */
class OrderSigilCraftingTest {
    @Test
    void onlyMembersCraftAndTheSigilIsStampedAndStacks() {
        // Iron ingot over leather in the inventory's 2x2 grid (slots 1 and 3).
        String refused = TestGame.text("as Ann", "give minecraft:iron_ingot", "menuslot 36", "menuslot 1",
                "give minecraft:leather", "menuslot 36", "menuslot 3", "menuslot 0");
        assertTrue(refused.contains("Ann [action bar]: message.medieval-machinery.kingdom.create_first"), refused);
        assertTrue(refused.contains("menu slot 0: 1 order_sigil_iron, carried: 0 air"), refused);

        String out = TestGame.text("give minecraft:iron_ingot", "/kingdom create iron Avalon", "menuslot 0", "menuslot 38");
        assertTrue(out.contains("carried: 1 order_sigil_iron {minecraft:custom_data={BrireRioSigil:{KingdomId:"), out);
        assertTrue(out.contains("KingdomName:\"Avalon\",OrderVariant:\"iron\""), out);

        // Slot 38 holds the founding sigil and the first craft; the next one carries the new name
        // but stacks onto them (same kingdom and order).
        out = TestGame.text("/kingdom rename Camelot", "give minecraft:iron_ingot", "menuslot 36", "menuslot 1",
                "give minecraft:leather", "menuslot 36", "menuslot 3", "menuslot 0", "menuslot 38");
        assertTrue(out.contains("menu slot 38: 3 order_sigil_iron"), out);
        assertTrue(out.contains("KingdomName:\"Camelot\""), out);
    }

    @Test
    void recipeBookFindsAStampedSigilInTheInventory() {
        TestGame.text("as Bob", "give minecraft:iron_ingot", "/kingdom create iron Bobland");
        String out = TestGame.text("give minecraft:white_banner", "placerecipe medieval-machinery:order_banner_iron");
        assertTrue(out.contains("grid: 0=16 minecraft:black_banner 1=1 minecraft:white_banner 2=1 medieval-machinery:order_sigil_iron"), out);
        // No sigil of that order: nothing is placed.
        out = TestGame.text("placerecipe medieval-machinery:order_banner_gold");
        assertFalse(out.contains("order_sigil"), out);
    }
}
