/*
 * Client entry points for the break choice: open shows WatchpostBreakScreen on the client thread,
 * and send passes the chosen action code to the networking layer.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class WatchpostBreakClient {
    private WatchpostBreakClient() {
    }

    public static void open(BlockPos pos, String castleName) {
        // execute queues the screen change on the main client thread, so open may be called from
        // outside it.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new WatchpostBreakScreen(pos, castleName)));
    }

    public static void send(BlockPos pos, int action) {
        ForgeWatchpostNetworking.breakAction(pos, action);
    }
}
