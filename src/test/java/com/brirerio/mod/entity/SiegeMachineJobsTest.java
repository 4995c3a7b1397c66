package com.brirerio.mod.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J40-J44: placing, loading, firing, operating and the impacts of the siege machines. */
class SiegeMachineJobsTest {
    /** Each test works in its own strip of the world (x = base), on a stone floor at y 63. */
    private static String area(int base) {
        TestGame.text("floor 63", "tp " + base + " 64 -4");
        return base + " ";
    }

    @Test
    void placeEachMachineFromItsItem() {
        area(0);
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 2 63 0 up",
                "give medieval-machinery:stationary_cannon", "use 8 63 0 up",
                "give medieval-machinery:catapult", "use -6 63 6 up",
                "tick 5", "give minecraft:air",
                "useon medieval-machinery:stationary_cannon");
        assertTrue(out.contains("medieval-machinery:field_cannon at 2.5 64.0 0.5"), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon at 8.5 64.0 0.5"), out);
        assertTrue(out.contains("medieval-machinery:catapult at -5.5 64.1 6.5"), out);
        assertTrue(out.contains("screen opened: StationaryCannonScreen"), out);
    }

    @Test
    void loadIgniteFireAndOpenTheCannon() {
        area(100);
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 102 63 0 up",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "give minecraft:gunpowder 2", "useon medieval-machinery:field_cannon",
                "give medieval-machinery:iron_cannonball 2", "useon medieval-machinery:field_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "useon medieval-machinery:field_cannon",
                "tick 31",
                "give minecraft:air", "useon medieval-machinery:field_cannon", "close");
        assertTrue(out.contains("field_cannon.not_ready"), out);
        assertTrue(out.contains("field_cannon.loaded"), out);
        assertTrue(out.contains("field_cannon.ignited"), out);
        assertTrue(out.contains("field_cannon.already_ignited"), out);
        assertTrue(out.contains("+ entity #") && out.contains("medieval-machinery:cannonball at 102.5"), out);
        assertTrue(out.contains("screen opened: FieldCannonScreen"), out);
    }

    @Test
    void ironRepairsOnlyADamagedCannon() {
        area(200);
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 202 63 0 up",
                "give minecraft:iron_ingot 3", "useon medieval-machinery:field_cannon",
                "attack medieval-machinery:field_cannon", "attack medieval-machinery:field_cannon",
                "useon medieval-machinery:field_cannon");
        assertTrue(out.contains("field_cannon.already_repaired"), out);
        assertTrue(out.contains("field_cannon.repaired[2, 200, 200]"), out);
    }

    @Test
    void operateDriveScrollAndLeaveAFieldCannon() {
        area(300);
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 302 63 0 up",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:field_cannon", "sneak off",
                "tick 3", "render", "scroll -5", "hold key.forward", "tick 20", "release key.forward", "tick 3",
                "useon medieval-machinery:field_cannon", "key key.sneak", "tick 3");
        assertTrue(out.contains("field_cannon.aiming_mode"), out);
        assertTrue(out.contains("payload to Dev: medieval-machinery:machine_control/1"), out);
        assertTrue(out.contains("scroll handled by the client"), out);
        assertTrue(out.contains("medieval-machinery:field_cannon at 302.5 64.0 1."), out);
        assertFalse(out.contains("client render error"), out);
        // The sneak key asks the server to stop; it answers with a stop state packet.
        String after = out.substring(out.indexOf("key key.sneak pressed"));
        assertTrue(after.contains("payload to Dev: medieval-machinery:machine_control/1"), after);
    }

    @Test
    void aMachineInUseRefusesASecondOperator() {
        area(400);
        String out = TestGame.text(
                "give medieval-machinery:catapult", "use 402 63 0 up",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult",
                "as Bob", "tp 401 64 -4", "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult",
                "sneak off", "as Dev", "useon medieval-machinery:catapult", "sneak off");
        assertTrue(out.contains("Dev [action bar]: message.medieval-machinery.catapult.aiming_mode"), out);
        assertTrue(out.contains("Bob [action bar]: message.medieval-machinery.catapult.in_use"), out);
        assertTrue(out.contains("Dev [action bar]: message.medieval-machinery.catapult.aiming_stopped"), out);
    }

    @Test
    void catapultLoadsUnloadsTensionsAndFires() {
        area(500);
        String out = TestGame.text(
                "give medieval-machinery:catapult", "use 502 63 0 up",
                "give minecraft:cobblestone 2", "useon medieval-machinery:catapult", "useon medieval-machinery:catapult",
                "give minecraft:air", "useon medieval-machinery:catapult",
                "give medieval-machinery:explosive_payload", "useon medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2",
                "key key.attack",
                "scroll -1", "scroll -1", "scroll -1", "scroll -1", "tick 2",
                "key key.attack", "tick 12");
        assertTrue(out.contains("catapult.loaded_item[block.minecraft.cobblestone]"), out);
        assertTrue(out.contains("catapult.already_loaded[block.minecraft.cobblestone]"), out);
        assertTrue(out.contains("catapult.unloaded[block.minecraft.cobblestone]"), out);
        assertTrue(out.contains("catapult.loaded_item[block.medieval-machinery.explosive_payload]"), out);
        assertTrue(out.contains("catapult.fire_not_tensioned"), out);
        assertTrue(out.contains("medieval-machinery:catapult_stone at 502.5"), out);
    }

    @Test
    void heavyIronShotBreaksTheWallBlockItHits() {
        area(600);
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 602 63 0 up",
                "give minecraft:cobblestone 4", "use 602 63 6 up", "use 602 64 6 up", "use 602 65 6 up", "use 602 66 6 up",
                "give minecraft:gunpowder", "useon medieval-machinery:field_cannon",
                "give medieval-machinery:heavy_iron_cannonball", "useon medieval-machinery:field_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "tp 590 64 -10", "tick 40",
                "block 602 65 6", "block 602 66 6");
        assertTrue(out.contains("block 602 65 6: Block{minecraft:cobblestone}"), out);
        assertTrue(out.contains("block 602 66 6: Block{minecraft:air}"), out);
    }

    @Test
    void explosivePayloadBlastsACraterWhereItLands() {
        area(700);
        TestGame.text(
                "give medieval-machinery:catapult", "use 702 63 0 up",
                "give medieval-machinery:explosive_payload", "useon medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2",
                "scroll -1", "scroll -1", "scroll -1", "scroll -1", "tick 2", "key key.attack", "tick 60");
        String out = TestGame.text("block 702 63 8", "block 702 63 13");
        assertTrue(out.contains("block 702 63 8: Block{minecraft:stone}"), out);
        assertTrue(out.contains("block 702 63 13: Block{minecraft:air}"), out);
    }
}
