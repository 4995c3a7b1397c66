package com.brirerio.mod.test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1621;
import net.minecraft.class_3218;

public final class TestWorldSpawnControl {
    private TestWorldSpawnControl() {
    }

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register(TestWorldSpawnControl::onEntityLoad);
    }

    private static void onEntityLoad(class_1297 entity, class_3218 world) {
        // Every loaded slime is checked, so slimes are removed on load whenever this world's test
        // state disables them.
        if (entity instanceof class_1621 && SlimeSpawnTestState.get(world).areSlimesDisabled()) {
            entity.method_31472();
        }
    }
}
