// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this, 0);

    public FluidState defaultFluidState() { return defaultFluidState; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(this); }

    protected boolean isEmpty() { return false; }
}
