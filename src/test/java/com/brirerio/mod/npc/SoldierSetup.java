package com.brirerio.mod.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brirerio.mod.TestGame;

/**
 * Lines that give the player Dev a kingdom, a castle (watchpost at 0 63 5 bound with a stamped
 * sigil) and soldiers recruited there from thirteen villagers.
 */
public final class SoldierSetup {
    private SoldierSetup() {
    }

    /** Dev founds the kingdom Foo on a floor at y 63 and binds a watchpost at 3 64 3 with a stamped iron sigil. */
    public static String castle() {
        return TestGame.text("floor 63", "give minecraft:iron_ingot", "/kingdom create iron Foo",
                "give medieval-machinery:watchpost", "use 3 64 3 up", "tp 3 64 6", "/kingdom sigil iron",
                "use 3 64 3", "slot 29", "slot 0", "slot 29", "close");
    }

    /** Runs the castle lines and recruits the given number of soldiers; returns their entity ids. */
    public static List<String> castleWithRecruits(int recruits) {
        List<String> lines = new ArrayList<>(List.of(
                "floor 62",
                "give minecraft:iron_ingot",
                "/kingdom create iron Avalon",
                "/kingdom sigil iron",
                "give medieval-machinery:watchpost",
                "use 0 62 5 up",
                "use 0 63 5",
                "slot 29",
                "slot 0",
                "close"));
        for (int i = 0; i < 13; i++) {
            lines.add("spawn minecraft:villager " + (2 + i % 5) + " 63 " + (8 + i / 5));
        }
        lines.add("give minecraft:emerald " + (4 * recruits));
        lines.add("use 0 63 5");
        for (int i = 0; i < recruits; i++) {
            lines.add("click gui.medieval-machinery.watchpost.recruit_button_cost[4]");
        }
        lines.add("close");
        return soldierIds(TestGame.text(lines.toArray(String[]::new)));
    }

    /** The ids of the soldiers that appeared in the printed lines, in order. */
    public static List<String> soldierIds(String out) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\+ entity #(\\d+) medieval-machinery:soldier").matcher(out);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }
}
