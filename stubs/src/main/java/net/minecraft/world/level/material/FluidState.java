// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid and its amount (8 for a source, 0 for no fluid). */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean isSource() { return !isEmpty() && amount == 8; }

    public float getOwnHeight() { return amount / 9.0F; }

    /** Height of the surface inside the block; full when the same fluid is above. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return level.getFluidState(pos.above()).getType().isSame(fluid) ? 1.0F : getOwnHeight();
    }

    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && fluid.is(tag); }

    @Override
    public String toString() { return "FluidState{" + fluid + ", " + amount + "}"; }
}
