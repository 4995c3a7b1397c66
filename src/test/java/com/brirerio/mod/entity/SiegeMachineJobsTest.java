/*
 * Runs end-to-end scripts against the siege machines: field cannons, stationary cannons and
 * catapults. The scripts place them from items, load and ignite them, operate them with keys and
 * the scroll wheel, and repair them with iron. They also check what the shots do to blocks and to
 * other machines. Each test first calls area with its own x base so its machines, walls and
 * craters sit apart from the others. It then sends scripts to TestGame.text and asserts on entity
 * lines, action bar keys, screen names or block probes.
 */
package com.brirerio.mod.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J40-J44: placing, loading, firing, operating and the impacts of the siege machines. */
class SiegeMachineJobsTest {
    /** Each test works in its own strip of the world (x = base), on a stone floor at y 63. */
    private static String area(int base) {
        // Lays the stone floor at y 63, puts the player at z -4 in the strip, and looks far along
        // +z so that later use and attack lines face the machines placed ahead.
        TestGame.text("floor 63", "tp " + base + " 64 -4", "look " + base + " 65 1000");
        return base + " ";
    }

    @Test
    void placeEachMachineFromItsItem() {
        area(0);
        // After five ticks the hand is emptied, and a bare-handed use on the stationary cannon
        // opens its screen, which the last assertion checks.
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 2 63 0 up",
                "give medieval-machinery:stationary_cannon", "use 8 63 0 up",
                "give medieval-machinery:catapult", "use -6 63 6 up",
                "tick 5", "give minecraft:air",
                "useon medieval-machinery:stationary_cannon");
        // A machine is placed on top of the clicked block and centred on it. For example, use 2 63
        // 0 up yields a field cannon at 2.5 64.0 0.5. The catapult stands slightly higher, at y
        // 64.1.
        assertTrue(out.contains("medieval-machinery:field_cannon at 2.5 64.0 0.5"), out);
        assertTrue(out.contains("medieval-machinery:stationary_cannon at 8.5 64.0 0.5"), out);
        assertTrue(out.contains("medieval-machinery:catapult at -5.5 64.1 6.5"), out);
        assertTrue(out.contains("screen opened: StationaryCannonScreen"), out);
    }

    @Test
    void loadIgniteFireAndOpenTheCannon() {
        area(100);
        // Order matters here. Flint before any load answers not_ready. Gunpowder and an iron ball
        // load the cannon. The first flint ignites it and the second answers already_ignited.
        // After 31 ticks a cannonball has spawned near x 102.5. Finally, an empty-handed use opens
        // the menu.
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
        // Iron on an unharmed cannon answers already_repaired. After two attacks the next use
        // restores 2 points, back to 200 of 200.
        assertTrue(out.contains("field_cannon.already_repaired"), out);
        assertTrue(out.contains("field_cannon.repaired[2, 200, 200]"), out);
    }

    @Test
    void operateDriveScrollAndLeaveAFieldCannon() {
        area(300);
        // A sneaking use with a stick enters aiming mode, and the server sends a machine_control
        // payload. Scrolling is consumed on the client. Holding forward for 20 ticks moves the
        // cannon from z 0.5 to a z beginning with 1. The HUD shows durability 200 of 200 and the
        // control hint.
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 302 63 0 up",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:field_cannon", "sneak off",
                "tick 3", "render", "text", "scroll -5", "hold key.forward", "tick 20", "release key.forward", "tick 3",
                "useon medieval-machinery:field_cannon", "key key.sneak", "tick 3");
        assertTrue(out.contains("field_cannon.aiming_mode"), out);
        assertTrue(out.contains("payload to Dev: medieval-machinery:machine_control/1"), out);
        assertTrue(out.contains("scroll handled by the client"), out);
        assertTrue(out.contains("drawn text: hud.medieval-machinery.machine.durability[200, 200] | hud.medieval-machinery.cannon.controls"), out);
        assertTrue(out.contains("medieval-machinery:field_cannon at 302.5 64.0 1."), out);
        assertFalse(out.contains("client render error"), out);
        // The sneak key asks the server to stop; it answers with a stop state packet.
        String after = out.substring(out.indexOf("key key.sneak pressed"));
        assertTrue(after.contains("payload to Dev: medieval-machinery:machine_control/1"), after);
    }

    @Test
    void aMachineInUseRefusesASecondOperator() {
        area(400);
        // Dev takes the catapult into aiming mode first. Bob's sneaking use from another spot then
        // gets in_use. Dev's next use ends aiming.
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
        // Cobblestone loads, and a second cobblestone is refused as already loaded. An empty hand
        // takes it out again, and then the explosive payload is loaded. The first attack key
        // press, before any scrolling, is refused as not tensioned. After four scroll steps down,
        // the second press launches a catapult_stone.
        String out = TestGame.text(
                "give medieval-machinery:catapult", "use 502 63 0 up",
                "give minecraft:cobblestone 2", "useon medieval-machinery:catapult", "useon medieval-machinery:catapult",
                "give minecraft:air", "useon medieval-machinery:catapult",
                "give medieval-machinery:explosive_payload", "useon medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2",
                "key key.attack",
                "scroll -1", "scroll -1", "scroll -1", "scroll -1", "tick 2",
                "key key.attack", "tick 12", "sneak on", "useon medieval-machinery:catapult", "sneak off");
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
        // Each use on y 63 to 66 with up places a block one higher, so the wall spans y 64 to 67
        // six blocks ahead. The player moves out of the line of fire before the 40 ticks.
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 602 63 0 up",
                "give minecraft:cobblestone 4", "use 602 63 6 up", "use 602 64 6 up", "use 602 65 6 up", "use 602 66 6 up",
                "give minecraft:gunpowder", "useon medieval-machinery:field_cannon",
                "give medieval-machinery:heavy_iron_cannonball", "useon medieval-machinery:field_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "tp 590 64 -10", "tick 40",
                "block 602 65 6", "block 602 66 6");
        // The heavy iron ball breaks only the block it strikes: 65 still holds cobblestone while
        // 66 is air.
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
                "scroll -1", "scroll -1", "scroll -1", "scroll -1", "tick 2", "key key.attack", "tick 60",
                "sneak on", "useon medieval-machinery:catapult", "sneak off");
        // The probes run in their own script once the catapult is left. The floor at z 8 is intact
        // while z 13 is cratered, which shows where the payload came down.
        String out = TestGame.text("block 702 63 8", "block 702 63 13");
        assertTrue(out.contains("block 702 63 8: Block{minecraft:stone}"), out);
        assertTrue(out.contains("block 702 63 13: Block{minecraft:air}"), out);
    }

    @Test
    void firePayloadBreaksSoftBlocksAndSetsFiresOnTheGround() {
        area(800);
        TestGame.text(
                "give medieval-machinery:catapult", "use 802 63 0 up",
                "give medieval-machinery:fire_payload", "useon medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2",
                "scroll -1", "scroll -1", "scroll -1", "scroll -1", "tick 2", "key key.attack", "tick 60",
                "sneak on", "useon medieval-machinery:catapult", "sneak off");
        // Probes a 7 by 9 grid, x 799 to 805 and z 11 to 19, at heights 64 and 65, plus the floor
        // block at 802 63 15.
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (int x = 799; x <= 805; x++) {
            for (int z = 11; z <= 19; z++) {
                lines.add("block " + x + " 64 " + z);
                lines.add("block " + x + " 65 " + z);
            }
        }
        lines.add("block 802 63 15");
        String out = TestGame.text(lines.toArray(String[]::new));
        // The floor at 802 63 15 must no longer be stone, and fire must appear somewhere among the
        // probes.
        assertFalse(out.contains("block 802 63 15: Block{minecraft:stone}"), out);
        assertTrue(out.contains(" 64 1") && out.contains("Block{minecraft:fire}"), out);
        // Fire only rests on a block: nothing burns in the air above the floor's first layer.
        assertFalse(out.matches("(?s).* 65 \\d+: Block\\{minecraft:fire\\}.*"), out);
    }

    @Test
    void aBlockInTheWayRefusesThePlacementAndKeepsTheItem() {
        area(900);
        // The cobblestone lands at 920 64 0, so placing the only given cannon at 919 fails. The
        // later use at 919 63 -4 still places it, which shows the failed use kept the item.
        String out = TestGame.text("give minecraft:cobblestone", "use 920 63 0 up",
                "give medieval-machinery:field_cannon", "use 919 63 0 up", "use 919 63 -4 up");
        assertTrue(out.contains("use on 919 63 0 up -> FAIL"), out);
        assertTrue(out.contains("medieval-machinery:field_cannon at 919.5 64.0 -3.5"), out);
    }

    @Test
    void theCannonMenuLoadsByShiftClick() {
        // This test skips area and sets the floor and position itself, with its own player at x
        // 1000. Each shift-click moves one item, so slot 30 drops from 3 gunpowder to 2 and slot
        // 31 from 2 stone balls to 1. The later flint use ignites the cannon loaded through the
        // menu.
        String out = TestGame.text("floor 63", "as Gunner", "tp 1000 64 -4",
                "give medieval-machinery:field_cannon", "use 1002 63 0 up",
                "give minecraft:gunpowder 3", "give medieval-machinery:stone_cannonball 2", "give minecraft:air",
                "useon medieval-machinery:field_cannon", "slot 30 shift", "slot 31 shift", "close",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon", "as Dev");
        assertTrue(out.contains("slot 30: 2 minecraft:gunpowder"), out);
        assertTrue(out.contains("slot 31: 1 medieval-machinery:stone_cannonball"), out);
        assertTrue(out.contains("Gunner [action bar]: message.medieval-machinery.field_cannon.ignited"), out);
    }

    @Test
    void aStationaryCannonTurnsWithItsOperatorsView() {
        area(1100);
        // Aiming is entered, the view turns toward x 1120 for five ticks, and the sneak key leaves
        // aiming. The cannon is loaded and fired only after that.
        String out = TestGame.text(
                "give medieval-machinery:stationary_cannon", "use 1102 63 0 up",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:stationary_cannon", "sneak off",
                "tick 10", "look 1120 65 0", "tick 5", "key key.sneak", "tick 2",
                "give minecraft:gunpowder", "useon medieval-machinery:stationary_cannon",
                "give medieval-machinery:stone_cannonball", "useon medieval-machinery:stationary_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:stationary_cannon", "tick 31");
        // Placed facing south (+z), aimed east: the shot leaves the muzzle on the east side.
        assertTrue(out.contains("medieval-machinery:cannonball at 1105.0 65.4 0.7"), out);
    }

    @Test
    void anIronShotDamagesTheMachineItHits() {
        area(1200);
        // Two cannons stand at z 0 and z 3, and only one iron ball is loaded and fired. Then the
        // player moves to z 7, beside the second cannon, before using iron on a field cannon.
        String out = TestGame.text(
                "give medieval-machinery:field_cannon 2", "use 1202 63 0 up", "use 1202 63 3 up",
                "give minecraft:gunpowder", "useon medieval-machinery:field_cannon",
                "give medieval-machinery:iron_cannonball", "useon medieval-machinery:field_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "tp 1190 64 -10", "tick 40", "tp 1200 64 7",
                "give minecraft:iron_ingot", "useon medieval-machinery:field_cannon");
        assertTrue(out.contains("field_cannon.ignited"), out);
        // An iron ball takes 12 of the target's 200 structure points.
        assertTrue(out.contains("field_cannon.repaired[12, 200, 200]"), out);
    }

    @Test
    void aTntShotBlowsAwayTheWholeWall() {
        area(1300);
        // This builds the same y 64 to 67 wall as the heavy iron test.
        String out = TestGame.text(
                "give medieval-machinery:field_cannon", "use 1302 63 0 up",
                "give minecraft:cobblestone 4", "use 1302 63 6 up", "use 1302 64 6 up", "use 1302 65 6 up", "use 1302 66 6 up",
                "give minecraft:gunpowder", "useon medieval-machinery:field_cannon",
                "give medieval-machinery:tnt_cannonball", "useon medieval-machinery:field_cannon",
                "give minecraft:flint_and_steel", "useon medieval-machinery:field_cannon",
                "tp 1280 64 -20", "tick 40", "block 1302 64 6", "block 1302 67 6");
        // Unlike the heavy iron ball, the TNT ball clears both the lowest and the highest wall
        // block.
        assertTrue(out.contains("block 1302 64 6: Block{minecraft:air}"), out);
        assertTrue(out.contains("block 1302 67 6: Block{minecraft:air}"), out);
    }

    @Test
    void ironRepairsACatapultAsItsHudShows() {
        area(1400);
        // Two attacks leave the catapult at 198 of 200, as read from the HUD text while aiming.
        // Aiming is ended before the iron use and entered again for a second HUD read.
        String out = TestGame.text(
                "give medieval-machinery:catapult", "use 1402 63 0 up",
                "attack medieval-machinery:catapult", "attack medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2", "text",
                "sneak on", "useon medieval-machinery:catapult", "sneak off",
                "give minecraft:iron_ingot", "useon medieval-machinery:catapult",
                "give minecraft:stick", "sneak on", "useon medieval-machinery:catapult", "sneak off", "tick 2", "text",
                "sneak on", "useon medieval-machinery:catapult", "sneak off");
        assertTrue(out.contains("drawn text: hud.medieval-machinery.machine.durability[198, 200] | hud.medieval-machinery.catapult.controls"), out);
        assertTrue(out.contains("drawn text: hud.medieval-machinery.machine.durability[200, 200]"), out);
    }
}
