/*
 * Checks through one script that loading the mod registers its items and soldier entity and fills
 * its creative tab.
 */
package com.brirerio.mod.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

class BrireRioForgeTest {
    @Test
    void loadingTheModFillsItsRegistries() {
        String out = TestGame.text(
                "give medieval-machinery:field_cannon",
                "give medieval-machinery:guillotine",
                "spawn medieval-machinery:soldier 3 64 3",
                "creative");
        assertTrue(out.contains("gave 1 medieval-machinery:field_cannon to Dev"), out);
        assertTrue(out.contains("gave 1 medieval-machinery:guillotine to Dev"), out);
        // The creative tab is filled by the mod: one stack per order variant of the armour.
        assertTrue(out.matches("(?s).*creative tab medieval_machinery:medieval_machinery \\(itemGroup.medieval-machinery.medieval_machinery\\): "
                + "\\d+ stacks \\{medieval-machinery:guillotine=1, .*medieval-machinery:order_helmet=\\d\\d.*"), out);
        // Spawning the soldier must yield an entity-added line for it.
        assertTrue(out.matches("(?s).*\\+ entity #\\d+ medieval-machinery:soldier .*"), out);
    }
}
