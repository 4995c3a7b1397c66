package com.brirerio.mod;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrireRioCore {
    public static final String MOD_ID = "medieval-machinery";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private BrireRioCore() {}

    /**
     * Uses the same namespace as BrireRio.id, so both helpers yield identical locations.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
