// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

/** A fluid with a source state (amount 8) and flowing states (amount 1..7); nothing flows here. */
public abstract class FlowingFluid extends Fluid {
    private FluidState source;

    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) {
        if (source == null) source = new FluidState(getSource(), 8);
        return source;
    }
}
