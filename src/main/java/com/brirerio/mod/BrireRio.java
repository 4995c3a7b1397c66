/*
 * Builds resource locations in the mod's namespace, so the path "wheel" becomes
 * "medieval-machinery:wheel".
 */
package com.brirerio.mod;

import net.minecraft.resources.ResourceLocation;

public final class BrireRio {
    public static final String MOD_ID = "medieval-machinery";

    private BrireRio() {}

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
