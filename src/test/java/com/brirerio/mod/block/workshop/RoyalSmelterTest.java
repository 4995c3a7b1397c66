package com.brirerio.mod.block.workshop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J56: the kingdom-bound Royal Smelter: crafted from a blast furnace and a stamped sigil, placed, used, Royal Armorer job site. */
class RoyalSmelterTest {
    private static String spawnVillager(String at) {
        String out = TestGame.text("spawn villager " + at);
        Matcher m = Pattern.compile("\\+ entity #(\\d+) minecraft:villager").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void boundSmelterMakesRoyalArmorersSellOrderArmourUntilBroken() {
        String out = TestGame.text("floor 63", "give minecraft:iron_ingot", "/kingdom create iron Avalon",
                "give minecraft:blast_furnace", "craft 2 0 1", "use 2 63 2", "use 2 64 2");
        assertTrue(out.contains("crafted: medieval-machinery:royal_smelter -> 1 royal_smelter {minecraft:custom_data={BrireRioRoyalSmelter:{KingdomId:"), out);
        assertTrue(out.contains("block 2 64 2: Block{medieval-machinery:royal_smelter}"), out);
        // The blast furnace's menu, with the smelter's own title.
        assertTrue(out.contains("(title block.medieval-machinery.royal_smelter)"), out);
        assertTrue(out.contains("menu opened: minecraft:blast_furnace BlastFurnaceMenu"), out);

        String armorer = spawnVillager("4 64 4");
        out = TestGame.text("close", "tick 101", "offers " + armorer + " 4");
        assertTrue(out.contains("medieval-machinery:royal_armorer job site 2, 64, 2"), out);
        // The vanilla diamond leggings and boots become iron-order armour of the smelter's kingdom.
        assertTrue(out.contains("14 emerald -> 1 order_leggings {minecraft:custom_data={BrireRioArmor:"), out);
        assertTrue(out.contains("KingdomName:\"Avalon\",OrderVariant:\"iron\""), out);
        assertFalse(out.contains("diamond_leggings"), out);

        // Broken, its binding goes: with an unbound smelter in the same place the armorer's offers,
        // rolled again, are plain diamond armour.
        out = TestGame.text("break 2 64 2", "give medieval-machinery:royal_smelter", "use 2 63 2", "tick 20", "offers " + armorer + " 4");
        assertTrue(out.contains("villager #" + armorer + " medieval-machinery:royal_armorer job site 2, 64, 2"), out);
        assertTrue(out.contains("14 emerald -> 1 diamond_leggings"), out);
        assertFalse(out.contains("order_leggings"), out);
    }

    @Test
    void aSmelterIsOnlyGivenBackWhenBrokenWithAPickaxe() {
        String out = TestGame.text("floor 63", "tp 200 64 0", "give medieval-machinery:royal_smelter", "use 202 63 2 up",
                "give minecraft:air", "break 202 64 2", "tick 20");
        assertTrue(out.contains("block 202 64 2: Block{medieval-machinery:royal_smelter}"), out);
        assertFalse(out.contains("minecraft:item"), out);

        out = TestGame.text("give medieval-machinery:royal_smelter", "use 202 63 2 up", "give minecraft:iron_pickaxe",
                "break 202 64 2", "tp 202 64 2", "tick 20", "inv");
        assertTrue(out.contains("minecraft:item at 202.5 64.5 2.5"), out);
        assertTrue(out.contains("=1 royal_smelter;"), out);
    }
}
