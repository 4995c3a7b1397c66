package com.brirerio.mod.test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Slime;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class TestWorldSpawnControl {
    private TestWorldSpawnControl() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(TestWorldSpawnControl::onEntityJoin);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Every joining slime is checked, so slimes are turned away whenever this world's test
        // state disables them.
        if (event.getEntity() instanceof Slime && event.getLevel() instanceof ServerLevel world
                && SlimeSpawnTestState.get(world).areSlimesDisabled()) {
            event.setCanceled(true);
        }
    }
}
