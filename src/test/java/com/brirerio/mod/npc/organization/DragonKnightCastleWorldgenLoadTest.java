package com.brirerio.mod.npc.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.Test;

/** J60: a generated castle (its template's watchpost marked pending) is garrisoned once its chunks have loaded. */
class DragonKnightCastleWorldgenLoadTest {
    @Test
    void generatedCastleIsGarrisonedWhenLoaded() {
        String out = TestGame.text("tp 0 80 -100", "generate medieval-machinery:dragon_knight_small 0 64 0");
        assertTrue(out.contains("generated medieval-machinery:dragon_knight_small at 0, 64, 0"), out);
        out = TestGame.text("tick 5");
        assertEquals(10, SoldierSetup.soldierIds(out).size(), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon"), out);
        // Initialised once: further loading changes nothing.
        out = TestGame.text("tick 40");
        assertEquals(0, SoldierSetup.soldierIds(out).size(), out);
    }
}
