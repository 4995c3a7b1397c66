/*
 * Names the two parts of a watchpost, main and extension, each serializing as its lowercase name.
 */
package com.brirerio.mod.block.garrison;

import net.minecraft.util.StringRepresentable;

public enum WatchpostPart implements StringRepresentable {
    MAIN("main"),
    EXTENSION("extension");

    private final String name;

    WatchpostPart(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
