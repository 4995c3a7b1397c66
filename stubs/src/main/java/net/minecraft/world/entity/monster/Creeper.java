// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell;

    private int maxSwell = 30;
    private int explosionRadius = 3;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0, false) {
            @Override
            protected void checkAndPerformAttack(net.minecraft.world.entity.LivingEntity target) {
            }
        });
        goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.RandomStrollGoal(this, 0.8));
        targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
        targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this));
    }

    public void setSwellDir(int dir) { swellDir = dir; }

    /** Swells while its target is within three blocks and in sight; explodes when fully swollen. */
    @Override
    public void tick() {
        if (isAlive() && !level().isClientSide) {
            net.minecraft.world.entity.LivingEntity target = getTarget();
            // Vanilla starts swelling within 3 blocks but stops only past 7 blocks or out of
            // sight; here 3 blocks is both limits.
            boolean close = target != null && target.isAlive() && distanceToSqr(target) < 9.0 && getSensing().hasLineOfSight(target);
            setSwellDir(close ? 1 : -1);
            swell = Math.max(0, swell + swellDir);
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        if (!level().isClientSide) {
            dead = true;
            // Vanilla doubles this for a charged creeper.
            level().explode(this, getX(), getY(), getZ(), explosionRadius, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
