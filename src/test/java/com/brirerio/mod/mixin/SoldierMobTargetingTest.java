package com.brirerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/**
 * J62: hostile mobs hunt soldiers, creepers leave them alone (the player is far away). The creeper
 * may wander (random stroll), so only its target is checked, not its place.
 */
class SoldierMobTargetingTest {
    @Test
    void zombieHuntsASoldierAndACreeperIgnoresIt() {
        String out = TestGame.text("floor 63", "tp 300 64 300", "spawn medieval-machinery:soldier 0 64 0",
                "spawn zombie 6 64 0", "spawn creeper 0 64 6", "tick 40", "inspect zombie", "inspect creeper");
        assertTrue(out.matches("(?s).*entity #\\d+ minecraft:zombie at .* target #\\d+ medieval-machinery:soldier.*"), out);
        assertTrue(out.matches("(?s).*entity #\\d+ minecraft:creeper at [-0-9. ]+ health 20.0 target none.*"), out);
    }
}
