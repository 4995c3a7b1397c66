// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A slime of a size; bigger than tiny ones hurt what they push against. */
public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** Hops toward its target; the damage comes from touching it (push and playerTouch). */
    @Override
    protected void registerGoals() {
        // Vanilla slimes move by hops through their own move control; this goal walks by path
        // navigation.
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.Goal() {
            {
                setFlags(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
            }

            @Override
            public boolean canUse() {
                LivingEntity target = getTarget();
                return target != null && target.isAlive();
            }

            @Override
            public boolean requiresUpdateEveryTick() { return true; }

            @Override
            public void tick() {
                LivingEntity target = getTarget();
                if (target == null) return;
                getLookControl().setLookAt(target, 10.0F, 10.0F);
                if (tickCount % 10 == 0) getNavigation().moveTo(target, 1.0);
            }

            @Override
            public void stop() { getNavigation().stop(); }
        });
        targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                target -> Math.abs(target.getY() - getY()) <= 4.0));
    }

    public void setSize(int size, boolean resetHealth) {
        // Vanilla keeps the size in synched entity data so clients see it; here it is a plain
        // field.
        this.size = Math.max(1, Math.min(size, 127));
        refreshDimensions();
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(this.size * this.size);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2F + 0.1F * this.size);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(this.size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    public boolean isTiny() { return size <= 1; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(size); }

    protected boolean isDealsDamage() { return !isTiny() && isEffectiveAi(); }

    protected float getAttackDamage() { return (float) getAttributeValue(Attributes.ATTACK_DAMAGE); }

    protected void dealDamage(LivingEntity target) {
        if (isAlive() && distanceToSqr(target) < 0.6 * size * 0.6 * size && hasLineOfSight(target)
                && target.hurt(damageSources().mobAttack(this), getAttackDamage())) {
            playSound(net.minecraft.sounds.SoundEvents.SLIME_ATTACK, 1.0F, (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F);
        }
    }

    @Override
    public void push(Entity entity) {
        // Vanilla also hurts an iron golem pushed here when isDealsDamage holds; this stub only
        // pushes.
        super.push(entity);
    }

    @Override
    public void playerTouch(Player player) {
        if (isDealsDamage()) dealDamage(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", size - 1);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setSize(tag.getInt("Size") + 1, false);
        super.readAdditionalSaveData(tag);
    }
}
