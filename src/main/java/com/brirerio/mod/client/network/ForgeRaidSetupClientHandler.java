/*
 * Opens RaidSetupScreen with the raid settings and edit permission passed in, replacing the
 * current screen. The values are forwarded unchanged.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.screen.RaidSetupScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ForgeRaidSetupClientHandler {
    private ForgeRaidSetupClientHandler() {
    }

    public static void open(UUID kingdomId, boolean enabled, int ammo, boolean firstVictory, boolean usesDefaults, boolean editable) {
        Minecraft.getInstance().setScreen(new RaidSetupScreen(kingdomId, enabled, ammo, firstVictory, usesDefaults, editable));
    }
}
