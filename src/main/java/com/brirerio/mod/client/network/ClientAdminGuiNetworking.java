package com.brirerio.mod.client.network;

import com.brirerio.mod.client.screen.GuillotineAdminScreen;
import com.brirerio.mod.network.AdminGuiNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Client side of Medieval Machinery's admin GUI networking.
 */
@Environment(EnvType.CLIENT)
public final class ClientAdminGuiNetworking {
    private ClientAdminGuiNetworking() {
    }

    /**
     * Register the packet that opens the screen.
     */
    public static void register() {
        FabricClientPayloads.registerGlobalReceiver(AdminGuiNetworking.OPEN_ADMIN_GUI, (client, handler, buf, responseSender) -> {
            // Read everything first, then jump onto the client thread for GUI work.
            class_2338 pos = buf.method_10811();
            client.execute(() -> client.method_1507(new GuillotineAdminScreen(pos)));
        });
    }
}
