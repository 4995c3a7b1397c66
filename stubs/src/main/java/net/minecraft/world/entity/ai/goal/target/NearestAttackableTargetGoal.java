// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Now and then picks the nearest entity of the given class that passes the conditions. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private static final int DEFAULT_RANDOM_INTERVAL = 10;
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, mustReach, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        setFlags(EnumSet.of(Goal.Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
        if (!mustSee) targetConditions.ignoreLineOfSight();
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double distance) {
        return mob.getBoundingBox().inflate(distance, 4.0, distance);
    }

    protected void findTarget() {
        AABB area = getTargetSearchArea(getFollowDistance());
        if (targetType != Player.class && targetType != net.minecraft.server.level.ServerPlayer.class) {
            target = mob.level().getEntitiesOfClass(targetType, area, e -> true).stream()
                    .filter(e -> targetConditions.test(mob, e))
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ())))
                    .orElse(null);
        } else {
            // Only players inside the search box count, so a player more than 4 blocks above or
            // below is skipped even within follow range; Minecraft's nearest-player search applies
            // only the targeting conditions.
            target = mob.level().players().stream()
                    .filter(p -> area.contains(p.position()) && targetConditions.test(mob, p))
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ())))
                    .orElse(null);
        }
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }
}
