// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() { return true; }
}
