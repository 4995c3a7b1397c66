/*
 * Spreads morale changes to nearby friendly soldiers on the server: a kill raises morale for
 * allies around the killer, and a death lowers it around the fallen soldier. Both methods pick
 * allies the same way, leaving out the source soldier, dead entities and any soldier the caller's
 * predicate rejects.
 */
package com.brirerio.mod.npc.entity;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

final class NpcNearbyMoraleEffects {
    private NpcNearbyMoraleEffects() {}

    static void inspireAfterKill(MedievalSoldierEntity soldier, LivingEntity victim, Predicate<MedievalSoldierEntity> friendly) {
        if (!(soldier.level() instanceof ServerLevel serverWorld) || victim == null) return;
        // The reward depends on the victim: 2 for a player, 1 for another soldier and 0.5 for
        // anything else.
        float shared = victim instanceof Player ? 2.0F : victim instanceof MedievalSoldierEntity ? 1.0F : 0.5F;
        AABB area = soldier.getBoundingBox().inflate(12.0D, 6.0D, 12.0D);
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(
            MedievalSoldierEntity.class,
            area,
            other -> other != soldier && other.isAlive() && friendly.test(other)
        )) {
            ally.addMorale(shared);
        }
    }

    static void shockAfterDeath(MedievalSoldierEntity soldier, Predicate<MedievalSoldierEntity> friendly) {
        if (!(soldier.level() instanceof ServerLevel serverWorld)) return;
        // A fallen general costs each ally 10 morale, a captain 7, and any other rank 4.
        float loss = switch (soldier.getNpcRank()) {
            case GENERAL -> 10.0F;
            case CAPTAIN -> 7.0F;
            default -> 4.0F;
        };
        AABB area = soldier.getBoundingBox().inflate(16.0D, 8.0D, 16.0D);
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(
            MedievalSoldierEntity.class,
            area,
            other -> other != soldier && other.isAlive() && friendly.test(other)
        )) {
            ally.addMorale(-loss);
        }
    }
}
