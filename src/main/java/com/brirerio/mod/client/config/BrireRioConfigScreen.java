package com.brirerio.mod.client.config;

import com.brirerio.mod.config.BrireRioConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;

/**
 * Client-only, so Fabric strips this class from dedicated servers.
 */
@Environment(EnvType.CLIENT)
public final class BrireRioConfigScreen {
    private BrireRioConfigScreen() {
    }

    public static class_437 create(class_437 parent) {
        // BrireRioConfig must already be registered with AutoConfig; each call builds a
        // new screen.
        return AutoConfig.getConfigScreen(BrireRioConfig.class, parent).get();
    }
}
