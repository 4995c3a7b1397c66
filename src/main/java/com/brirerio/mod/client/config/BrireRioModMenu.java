/*
 * Supplies Mod Menu with a config screen factory: each call builds the AutoConfig screen for
 * BrireRioConfig over the given parent screen and returns it.
 */
package com.brirerio.mod.client.config;

import com.brirerio.mod.config.BrireRioConfig;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BrireRioModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> AutoConfig.getConfigScreen(BrireRioConfig.class, parent).get();
    }
}
