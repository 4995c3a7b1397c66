/*
 * Maps soldier roles to default target priorities and sorts candidate targets into the same
 * categories so targeting can favour a preferred kind. classify looks at a target's vehicle before
 * the target itself. It then falls back to entity-type registry ids for ships and siege engines,
 * with infantry as the default. scoreBias and materiallyPreferred both compare that class with the
 * soldier's current priority and have no effect when it is CLOSEST.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcTargetPriority;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;

/** Default target priorities per role and target classification helpers. */
final class MedievalSoldierTargetPriorityPolicy {
    private MedievalSoldierTargetPriorityPolicy() {
    }

    /**
     * A null role and any role not listed get CLOSEST.
     */
    static NpcTargetPriority defaultPriorityForRole(
            NpcRole role) {
        if (role == null) {
            return NpcTargetPriority.CLOSEST;
        }
        return switch (role) {
            case SPEARMAN, MOUNTED_KNIGHT ->
                    NpcTargetPriority.CAVALRY;
            case ARCHER, CROSSBOWMAN, MOUNTED_ARCHER ->
                    NpcTargetPriority.INFANTRY;
            case CANNONEER ->
                    NpcTargetPriority.SIEGE_WEAPONS;
            default -> NpcTargetPriority.CLOSEST;
        };
    }

    static NpcTargetPriority classify(
            LivingEntity target) {
        if (target == null) {
            return NpcTargetPriority.CLOSEST;
        }
        // A rider on a boat or ship counts as SHIPS and a rider on any horse-like mount as
        // CAVALRY. Riders of other vehicles fall through to checks on themselves.
        Entity vehicle = target.getVehicle();
        if (vehicle != null) {
            if (isShip(vehicle)) {
                return NpcTargetPriority.SHIPS;
            }
            if (vehicle instanceof AbstractHorse) {
                return NpcTargetPriority.CAVALRY;
            }
        }
        if (isShip(target)) {
            return NpcTargetPriority.SHIPS;
        }
        if (looksLikeSiegeEntity(target)) {
            return NpcTargetPriority.SIEGE_WEAPONS;
        }
        return NpcTargetPriority.INFANTRY;
    }

    static double scoreBias(MedievalSoldierEntity soldier,
            LivingEntity candidate) {
        if (soldier == null || candidate == null) {
            return 0.0D;
        }
        NpcTargetPriority desired = soldier.getTargetPriority();
        if (desired == NpcTargetPriority.CLOSEST) {
            return 0.0D;
        }
        // A matching candidate gets -26 and any other gets +5, a gap of 31 between the two kinds.
        return classify(candidate) == desired ? -26.0D : 5.0D;
    }

    static boolean materiallyPreferred(MedievalSoldierEntity soldier, LivingEntity candidate, LivingEntity current) {
        if (soldier == null
                || candidate == null
                || current == null) {
            return false;
        }
        NpcTargetPriority desired = soldier.getTargetPriority();
        if (desired == NpcTargetPriority.CLOSEST) {
            return false;
        }
        // Only a change from a non-matching current target to a matching candidate qualifies; two
        // matching or two non-matching targets give false.
        return classify(candidate) == desired
                && classify(current) != desired;
    }

    private static boolean isShip(Entity entity) {
        if (entity instanceof Boat) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Any entity type whose registry namespace is "smallships" counts as a ship, besides
        // vanilla boats.
        return id != null && "smallships".equals(id.getNamespace());
    }

    private static boolean looksLikeSiegeEntity(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) {
            return false;
        }
        String path = id.getPath();
        // Plain substring tests on the id path, ignoring namespace, so any type whose path
        // contains one of these words counts as siege.
        return path.contains("cannon")
                || path.contains("ballista")
                || path.contains("catapult")
                || path.contains("trebuchet")
                || path.contains("ram");
    }
}
