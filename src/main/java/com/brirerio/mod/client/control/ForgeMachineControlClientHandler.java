package com.brirerio.mod.client.control;

import net.minecraft.client.Minecraft;

/**
 * Applies a server start or stop control message to ClientMachineControlController on the client,
 * passing the machine's entity id when control starts.
 */
public final class ForgeMachineControlClientHandler {
    private ForgeMachineControlClientHandler() {
    }

    public static void apply(boolean started, int entityId) {
        Minecraft client = Minecraft.getInstance();
        if (started) {
            ClientMachineControlController.beginAimingFromServer(client, entityId);
        } else {
            ClientMachineControlController.stopAimingFromServer();
        }
    }
}
