package com.brirerio.mod.npc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.brirerio.mod.TestGame;
import com.brirerio.mod.npc.SoldierSetup;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J38: soldiers fight on their own, in melee and with the bow, by their stance. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoldierCombatBehaviourTest {
    private static String swordsman;
    private static String archer;

    private static void setup() {
        if (swordsman != null) return;
        List<String> ids = SoldierSetup.castleWithRecruits(1);
        // The archer is the third entry of the watchpost's role list.
        ids.addAll(SoldierSetup.soldierIds(TestGame.text(
                "give minecraft:emerald 16",
                "use 0 63 5",
                "clickat 100 73",
                "clickat 100 133",
                "click gui.medieval-machinery.watchpost.recruit_button_cost[4]",
                "close",
                "tp 3 63 6")));
        assertEquals(2, ids.size(), ids.toString());
        swordsman = ids.get(0);
        archer = ids.get(1);
    }

    private static String ticks(int fifties) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < fifties; i++) lines.append("tick 50\n");
        return lines.toString().trim();
    }

    @Test
    @Order(1)
    void passiveSoldiersLeaveAHostileAloneAndAnAggressiveArcherKillsIt() {
        setup();
        // A hostile far to the west of the castle, away from the villagers.
        String out = TestGame.text(("sneak on\nuseon " + archer + "\nsneak off\n"
                + "click screen.medieval-machinery.command.passive\nclose\n"
                + "sneak on\nuseon " + swordsman + "\nsneak off\n"
                + "click screen.medieval-machinery.command.passive\nclose\n"
                + "tp 3 63 -12\n"
                + "spawn minecraft:zombie -12 63 8\n" + ticks(2)).split("\n"));
        assertTrue(out.contains("+ entity #"), out);
        assertTrue(!out.matches("(?s).*- entity #\\d+ minecraft:zombie.*"), out);

        out = TestGame.text(("tp 3 63 6\nsneak on\nuseon " + archer + "\nsneak off\n"
                + "click screen.medieval-machinery.command.aggressive\nclose\n"
                + "tp 3 63 -12\n" + ticks(12)).split("\n"));
        // Once aggressive, the archer takes the hostile on until it is dead.
        assertTrue(out.matches("(?s).*- entity #\\d+ minecraft:zombie.*"), out);
    }
}
