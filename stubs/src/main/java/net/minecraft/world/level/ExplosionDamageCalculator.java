// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Decides block resistance and whether a block is blown up; the default uses the block's resistance. */
public class ExplosionDamageCalculator {
    public float getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state) {
        return state.isAir() ? 0.0F : state.getBlock().getExplosionResistance();
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
}
