// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER(Direction.DOWN),
    LOWER(Direction.UP);

    DoubleBlockHalf(Direction directionToOther) { }

    @Override public String toString() { return getSerializedName(); }

    @Override public String getSerializedName() { return this == UPPER ? "upper" : "lower"; }
}
