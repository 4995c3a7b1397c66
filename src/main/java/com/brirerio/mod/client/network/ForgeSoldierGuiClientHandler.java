/*
 * Dispatch point for soldier-related client UI. Each method either opens a screen with the values
 * it receives or forwards them to a static handler on a client-side editor. Transfer confirmation
 * and the patrol menu replace the current screen, while machine, farm and patrol-route results go
 * to their editors without changing screens.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.npc.MachineAssignmentEditorClient;
import com.brirerio.mod.client.npc.QuartermasterFarmEditorClient;
import com.brirerio.mod.client.npc.SoldierPatrolMenuScreen;
import com.brirerio.mod.client.npc.SoldierTransferConfirmScreen;
import com.brirerio.mod.client.npc.patrol.PatrolRouteEditorClient;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ForgeSoldierGuiClientHandler {
    private ForgeSoldierGuiClientHandler() {
    }

    public static void openTransferConfirm(
            UUID requestId,
            String sourceName,
            String soldierName,
            boolean withTroop,
            String groupName,
            int memberCount
    ) {
        Minecraft.getInstance().setScreen(new SoldierTransferConfirmScreen(
                requestId,
                sourceName,
                soldierName,
                withTroop,
                groupName,
                memberCount
        ));
    }

    /**
     * A failed assignment is ignored here; only success reaches the editor.
     */
    public static void machineResult(boolean assigned) {
        if (assigned) {
            MachineAssignmentEditorClient.assignmentSucceeded();
        }
    }

    public static void openPatrolMenu(int entityId, int orderOrdinal, int waypointCount) {
        Minecraft.getInstance().setScreen(
                new SoldierPatrolMenuScreen(entityId, orderOrdinal, waypointCount)
        );
    }

    public static void farmEditComplete() {
        QuartermasterFarmEditorClient.editingCompleted();
    }

    /**
     * Arrays.asList wraps the array without copying, so the editor receives a fixed-size list
     * backed by points.
     */
    public static void patrolSnapshot(boolean editing, int entityId, UUID soldierId, int nextIndex, BlockPos[] points) {
        PatrolRouteEditorClient.acceptSnapshot(
                editing,
                entityId,
                soldierId,
                nextIndex,
                Arrays.asList(points)
        );
    }
}
