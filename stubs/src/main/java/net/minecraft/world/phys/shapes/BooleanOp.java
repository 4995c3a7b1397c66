// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean first, boolean second);
}
