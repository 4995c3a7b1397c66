/*
 * Lets a soldier chase a live target whenever the vertical gap is at most 1.25 blocks, and
 * otherwise only if navigation can build a path that really reaches it.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;

final class MedievalSoldierCombatPathPolicy {
    private MedievalSoldierCombatPathPolicy() {
    }

    static boolean mayPursue(MedievalSoldierEntity soldier, LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (Math.abs(target.getY() - soldier.getY()) <= 1.25D) {
            return true;
        }
        // The path search runs only for larger height differences, such as a target on a wall or
        // in a pit.
        Path path = soldier.getNavigation().createPath(target, 0);
        return path != null && path.canReach();
    }
}
