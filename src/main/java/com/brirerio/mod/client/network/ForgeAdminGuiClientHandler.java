/*
 * Opens GuillotineAdminScreen for the given block position, replacing whatever screen the client
 * currently shows.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.screen.GuillotineAdminScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ForgeAdminGuiClientHandler {
    private ForgeAdminGuiClientHandler() {}

    public static void open(BlockPos pos) {
        Minecraft.getInstance().setScreen(new GuillotineAdminScreen(pos));
    }
}
