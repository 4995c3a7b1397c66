/*
 * Routes watchpost editor data to the client editor that owns it, syncs the tax chest list, and
 * opens the watchpost break prompt.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.garrison.CastleAreaEditorClient;
import com.brirerio.mod.client.garrison.RallyPointEditorClient;
import com.brirerio.mod.client.garrison.SupplyChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.garrison.WatchpostBreakClient;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ForgeWatchpostGuiClientHandler {
    private ForgeWatchpostGuiClientHandler() {}

    /**
     * The type number selects the editor and the arguments it receives: 3 passes only the single
     * position, 4 passes position, radius and points, and 5 and 6 pass only the point list. Any
     * other type is ignored.
     */
    public static void snapshot(int type, UUID id, BlockPos single, int radius, List<BlockPos> points) {
        switch (type) {
            case 3 -> RallyPointEditorClient.receive(id, single);
            case 4 -> CastleAreaEditorClient.receive(id, single, radius, points);
            case 5 -> SupplyChestEditorClient.receive(id, points);
            case 6 -> TaxChestEditorClient.receive(id, points);
            default -> {
            }
        }
    }

    /**
     * Passes the whole tax chest list to syncAll, separately from the per-type snapshot route.
     */
    public static void taxSync(List<BlockPos> points) {
        TaxChestEditorClient.syncAll(points);
    }

    public static void breakPrompt(BlockPos pos, String name) {
        WatchpostBreakClient.open(pos, name);
    }
}
