// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    /**
     * Spectators are included here; Minecraft's two-argument form filters them out.
     */
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    /**
     * This also keeps spectators, which Minecraft's two-argument form leaves out.
     */
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestDist = 0;
        for (Player p : players()) {
            if (p.isRemoved() || (predicate != null && !predicate.test(p))) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (best == null || d < bestDist)) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOrSpectatorOk) {
        Predicate<Entity> filter = creativeOrSpectatorOk ? e -> true
            : e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative());
        return getNearestPlayer(x, y, z, maxDistance, filter);
    }
}
