// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A simple sphere explosion: each block within the radius is blown up when the power left at its
 * distance beats its resistance; entities within twice the radius take damage falling off with
 * distance and are pushed away.
 */
public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }

    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final double x, y, z;
    private final float radius;

    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.calculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        if (blockInteraction != BlockInteraction.KEEP) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        double dist = Math.sqrt(pos.distToCenterSqr(x, y, z));
                        if (dist > radius) continue;
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()) continue;
                        float resistance = calculator.getBlockExplosionResistance(this, level, pos, state);
                        // The stand-in's rule: the power left at a block is five per block of radius not yet
                        // travelled; the block goes when its resistance is below it.
                        float power = (float) (radius - dist) * 5.0F - resistance;
                        if (power > 0 && calculator.shouldBlockExplode(this, level, pos, state, power)) toBlow.add(pos);
                    }
                }
            }
        }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        Vec3 center3 = new Vec3(x, y, z);
        for (Entity entity : level.getEntities(source, box)) {
            if (!calculator.shouldDamageEntity(this, entity)) continue;
            double dist = Math.sqrt(entity.distanceToSqr(center3)) / reach;
            if (dist > 1.0) continue;
            // Damage falls off evenly from the centre: seven per block of reach at the centre, one at the edge.
            double impact = 1.0 - dist;
            float damage = (float) (impact * 7.0 * reach + 1.0);
            entity.hurt(damageSource, damage);
            Vec3 push = entity.position().subtract(center3);
            double len = push.length();
            if (len > 1.0E-4) entity.setDeltaMovement(entity.getDeltaMovement().add(push.scale(impact / len)));
        }
    }

    /** Removes the blown-up blocks (with drops when asked). */
    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            level.destroyBlock(pos, blockInteraction == BlockInteraction.DESTROY, source);
        }
    }
}
