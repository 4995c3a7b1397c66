/*
 * The two ways a wheel can be placed; getSerializedName supplies the lowercase value stored in the
 * block state property.
 */
package com.brirerio.mod.block;

import net.minecraft.util.StringRepresentable;

public enum WheelPlacementMode implements StringRepresentable {
    FLOOR("floor"),
    WALL("wall");

    private final String name;

    WheelPlacementMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }
}
