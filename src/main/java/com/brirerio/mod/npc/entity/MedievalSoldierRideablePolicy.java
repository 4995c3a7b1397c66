/*
 * Decides which entities a soldier may board and ranks the candidates. Assignment is stored as
 * entity tags made from a fixed prefix plus the soldier's UUID. A soldier's own assigned mount
 * only has to be free of passengers, and a machinery mount assigned to another soldier is refused.
 * Horses and minecarts must be empty, boats are always accepted, and anything else needs an entity
 * type in the smallships namespace.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;

/** Mount eligibility and selection scoring for soldiers. */
final class MedievalSoldierRideablePolicy {
    private static final String SMALL_SHIPS_NAMESPACE = "smallships";

    private MedievalSoldierRideablePolicy() {
    }

    static boolean isSupportedCandidate(MedievalSoldierEntity soldier, Entity entity) {
        if (soldier == null || entity == null || !entity.isAlive()) return false;
        // The soldier itself, other soldiers and players are never candidates.
        if (entity == soldier || entity instanceof MedievalSoldierEntity || entity instanceof Player) return false;

        boolean assignedServiceMount = isAssignedServiceMount(soldier, entity);
        // isVehicle is true while something rides the entity, so even the assigned mount is
        // refused once occupied.
        if (assignedServiceMount) return !entity.isVehicle();

        // Refused only when the entity carries both the bare machinery tag and a prefixed tag for
        // a different UUID.
        if (entity.getTags().contains("medieval_machinery_mount") && isAssignedToOtherSoldier(soldier, entity)) {
            return false;
        }

        if (entity instanceof AbstractHorse) return !entity.isVehicle();

        if (entity instanceof AbstractMinecart) return !entity.isVehicle();

        // Boats are accepted even when already carrying passengers.
        if (entity instanceof Boat) return true;

        // Small ships are matched by registry namespace and accepted whatever their passengers.
        return isSmallShipsEntity(entity);
    }

    static boolean isSmallShipsEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null && SMALL_SHIPS_NAMESPACE.equals(key.getNamespace());
    }

    static boolean isAssignedServiceMount(MedievalSoldierEntity soldier, Entity entity) {
        return entity != null
                && soldier != null
                && entity.getTags().contains("medieval_machinery_mount_" + soldier.getUUID());
    }

    static boolean isAssignedToOtherSoldier(MedievalSoldierEntity soldier, Entity entity) {
        String prefix = "medieval_machinery_mount_";
        String ownTag = prefix + soldier.getUUID();
        // True if any prefixed tag names a UUID other than this soldier's; an entity tagged only
        // for this soldier returns false.
        return entity.getTags().stream().anyMatch(tag -> tag.startsWith(prefix) && !tag.equals(ownTag));
    }

    static double selectionScore(MedievalSoldierEntity soldier, Entity entity) {
        // Starts from squared distance and adds costs, so the own mount wins easily: own mount 10
        // blocks away scores 100 - 1000 = -900, a boat 3 blocks away with two riders 9 + 6 = 15
        // plus any reservation penalty.
        double score = soldier.distanceToSqr(entity);
        if (isAssignedServiceMount(soldier, entity)) score -= 1_000.0D;
        if (isSmallShipsEntity(entity)) score += 2.0D;
        score += entity.getPassengers().size() * 3.0D;
        score += soldier.mountReservationPenalty(entity.getUUID());
        return score;
    }
}
