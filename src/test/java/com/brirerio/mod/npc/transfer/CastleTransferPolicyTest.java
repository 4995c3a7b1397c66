/*
 * Checks travelTicks at two ticks per block: 300 blocks give 600, a negative distance is raised to
 * 200, and 10,000 blocks are capped at 12,000.
 */
package com.brirerio.mod.npc.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CastleTransferPolicyTest {
    @Test
    void travelTimeIsTwoTicksPerBlockWithinItsBounds() {
        assertEquals(600, CastleTransferPolicy.travelTicks(300));
        assertEquals(200, CastleTransferPolicy.travelTicks(-5));
        assertEquals(12_000, CastleTransferPolicy.travelTicks(10_000));
    }
}
