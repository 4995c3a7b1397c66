/*
 * Client-only setup that registers the guillotine animation layer first and then runs the
 * controller's tick at the end of every client tick.
 */
package com.brirerio.mod.client.animation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

@Environment(EnvType.CLIENT)
public final class GuillotinePlayerAnimation {
    private GuillotinePlayerAnimation() {
    }

    public static void register() {
        GuillotineAnimationController.registerLayer();
        ClientTickEvents.END_CLIENT_TICK.register(GuillotineAnimationController::tick);
    }
}
