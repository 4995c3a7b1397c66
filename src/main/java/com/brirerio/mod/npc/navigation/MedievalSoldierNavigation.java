/*
 * Thin wrapper that forwards idle checks, stops and moves for one soldier to its vanilla path
 * navigation, which the ladder controller uses to steer ground movement.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.entity.Entity;

public final class MedievalSoldierNavigation {
    private final MedievalSoldierEntity soldier;

    public MedievalSoldierNavigation(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
    }

    public boolean isIdle() { return soldier.getNavigation().isDone(); }
    public void stop() { soldier.getNavigation().stop(); }
    public void moveTo(Entity target, double speed) {
        // A null target is ignored.
        if (target != null) soldier.getNavigation().moveTo(target, speed);
    }
    public void moveTo(double x, double y, double z, double speed) {
        soldier.getNavigation().moveTo(x, y, z, speed);
    }
}
