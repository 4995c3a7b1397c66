/*
 * Runs a client-side mode for choosing a general's bodyguards. A single static flag is turned on
 * by start, which also sends a start request. While the flag is set, selections are forwarded to
 * the server and a HUD lists the controls. Escape sends a stop request and clears the flag. The
 * flag is also dropped without any message when the level or player goes away.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class GeneralBodyguardEditorClient {
    /**
     * Shared by every method here; only start sets it, and it is set at once, without waiting for
     * any server reply.
     */
    private static boolean editing;

    private GeneralBodyguardEditorClient() {
    }

    public static void register() {
    }

    public static void start(int generalEntityId) {
        // Ids of zero or below count as no general, so the mode stays off and nothing is sent.
        if (generalEntityId <= 0) {
            return;
        }
        editing = true;
        ClientSoldierCommandNetworking.startBodyguardEdit(generalEntityId);
    }

    /**
     * Returns true only for an Escape press while editing, which consumes the key; Escape releases
     * and repeats, other keys and any key outside the mode return false so normal handling goes
     * on.
     */
    public static boolean handleKey(int key, int action) {
        if (!editing) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            ClientSoldierCommandNetworking.stopBodyguardEdit();
            resetLocal();
            return true;
        }
        return false;
    }

    public static boolean isEditing() {
        return editing;
    }

    /**
     * Outside the mode selections are dropped silently; inside, the remove flag is passed on so
     * one call covers both adding and removing a bodyguard.
     */
    public static void select(int entityId, boolean remove) {
        if (editing) {
            ClientSoldierCommandNetworking.selectBodyguard(entityId, remove);
        }
    }

    public static void clientTick(Minecraft client) {
        // Losing the world ends the mode locally without a stop request, so a later session does
        // not begin in edit mode.
        if (editing && (client.level == null || client.player == null)) {
            resetLocal();
        }
    }

    private static void resetLocal() {
        editing = false;
    }

    public static void renderHud(GuiGraphics context) {
        if (!editing) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Covers frames drawn before the next clientTick has had a chance to reset the flag.
        if (client.player == null || client.level == null) {
            return;
        }

        Component heading = Component.translatable("screen.medieval-machinery.general_bodyguard.editor_heading");
        Component assign = Component.translatable("screen.medieval-machinery.general_bodyguard.editor_assign");
        Component remove = Component.translatable("screen.medieval-machinery.general_bodyguard.editor_remove");
        Component cancel = Component.translatable("screen.medieval-machinery.general_bodyguard.editor_cancel");
        // Four centred lines, 13 pixels apart from y 18, so the last sits at 57, fading from white
        // to grey.
        int centerX = client.getWindow().getGuiScaledWidth() / 2;
        int y = 18;
        context.drawCenteredString(client.font, heading, centerX, y, 0xFFFFFF);
        context.drawCenteredString(client.font, assign, centerX, y + 13, 0xE0E0E0);
        context.drawCenteredString(client.font, remove, centerX, y + 26, 0xE0E0E0);
        context.drawCenteredString(client.font, cancel, centerX, y + 39, 0xC0C0C0);
    }
}
