// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Vanilla switches between a bow goal and a melee goal by held item.
        goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.2, false) {
            private int cooldown;

            @Override
            protected void checkAndPerformAttack(LivingEntity target) {
                // Shoots from range when it can see the target, once every 30 ticks.
                if (--cooldown <= 0 && mob.distanceToSqr(target) < 225.0 && mob.getSensing().hasLineOfSight(target)) {
                    cooldown = 30;
                    performRangedAttack(target, 1.0F);
                }
            }
        });
        goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.RandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 8.0F));
        targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this));
        targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
    }

    /** Shoots an arrow at the target's middle, aimed higher by what gravity takes over the flight time. */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        net.minecraft.world.entity.projectile.Arrow arrow = new net.minecraft.world.entity.projectile.Arrow(level(), this,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), getMainHandItem());
        double dx = target.getX() - getX();
        double dy = target.getY(0.5) - arrow.getY();
        double dz = target.getZ() - getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double ticks = horizontal / 1.5;
        // Vanilla aims a third up the target, adds 0.2 per horizontal block, and shoots at 1.6
        // with inaccuracy falling by difficulty.
        arrow.shoot(dx, dy + arrow.getGravity() * ticks * ticks / 2.0, dz, 1.5F, 5.0F);
        playSound(net.minecraft.sounds.SoundEvents.ARROW_SHOOT, 1.0F, 1.0F);
        level().addFreshEntity(arrow);
    }
}
