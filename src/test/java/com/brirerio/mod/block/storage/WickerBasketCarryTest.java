package com.brirerio.mod.block.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J57: the wicker basket's inventory, sneak pick-up, carrying through a restart, placing it again; filled baskets stay out of crafting grids. */
class WickerBasketCarryTest {
    @Test
    void basketIsFilledCarriedThroughARestartAndPlacedAgain() {
        String out = TestGame.text("as Dev", "floor 63", "give medieval-machinery:wicker_basket", "use 2 63 2",
                "give minecraft:iron_ingot 5", "use 2 64 2", "slot 35 shift", "close");
        assertTrue(out.contains("screen opened: WickerBasketScreen"), out);
        assertTrue(out.contains("menu opened: medieval-machinery:wicker_basket WickerBasketScreenHandler"), out);

        out = TestGame.text("sneak on", "use 2 64 2", "sneak off");
        assertTrue(out.contains("payload to Dev: medieval-machinery:wicker_basket_carry/0"), out);
        assertTrue(out.contains("block 2 64 2: Block{minecraft:air}"), out);

        out = TestGame.text("restart", "floor 63", "use 4 63 4", "use 4 64 4", "slot 0");
        assertTrue(out.contains("block 4 64 4: Block{medieval-machinery:wicker_basket}"), out);
        assertTrue(out.contains("slot 0: empty, carried: 5 minecraft:iron_ingot"), out);
    }

    @Test
    void aFilledBasketIsRefusedByTheCraftingGrid() {
        TestGame.text("as Dev", "floor 63", "give medieval-machinery:wicker_basket", "use 20 63 2",
                "give minecraft:iron_ingot 3", "use 20 64 2", "slot 35 shift", "close", "break 20 64 2", "tp 20 64 2", "tick 30");
        String out = TestGame.text("inv");
        assertTrue(out.contains("wicker_basket {minecraft:block_entity_data={Items:[{Slot:0b,count:3,id:\"minecraft:iron_ingot\"}]"), out);
        // Picked up from the hotbar, it does not go into the 2x2 grid and stays on the cursor.
        out = TestGame.text("menuslot 36", "menuslot 1");
        assertTrue(out.contains("menu slot 1: 0 air, carried: 1 wicker_basket {minecraft:block_entity_data="), out);
    }

    @Test
    void aCarriedBasketDropsWhenItsCarrierDies() {
        String out = TestGame.text("as Zed", "floor 63", "tp 60 64 0", "give medieval-machinery:wicker_basket", "use 62 63 2",
                "sneak on", "use 62 64 2", "sneak off", "spawn zombie 61 64 0", "spawn zombie 59 64 0", "spawn zombie 60 64 1");
        assertTrue(out.contains("block 62 64 2: Block{minecraft:air}"), out);
        out = TestGame.text("tick 300");
        assertTrue(out.contains("Zed: death.attack.mob[Zed, entity.minecraft.zombie]"), out);
        // The carry state is cleared (and sent) and the basket lies on the ground.
        assertTrue(out.matches("(?s).*death.attack.mob.*payload to Zed: medieval-machinery:wicker_basket_carry/0.*\\+ entity #\\d+ minecraft:item.*"), out);
    }
}
