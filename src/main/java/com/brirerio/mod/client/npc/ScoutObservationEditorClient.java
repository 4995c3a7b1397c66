/*
 * Client-side mode for picking a scout's observation point in the world. start stores the soldier
 * id, turns editing on and notifies the server. While editing, renderHud shows a heading and
 * instructions, handleItemUse sends the targeted block and ends the mode at once, and handleKey
 * cancels on Escape after sending a stop message. Both exits reset the shared static state to
 * idle.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ScoutObservationEditorClient {
    private static boolean editing;
    /**
     * -1 while idle; set by start and reset to -1 on both exits.
     */
    private static int soldierEntityId = -1;

    private ScoutObservationEditorClient() {
    }

    public static void register() {
    }

    public static void start(int entityId) {
        // Non-positive ids are ignored and leave the state unchanged.
        if (entityId <= 0) {
            return;
        }
        soldierEntityId = entityId;
        editing = true;
        ClientSoldierNetworking.startObservationPointEditing(entityId);
    }

    public static boolean isEditing() {
        return editing;
    }

    public static void renderHud(GuiGraphics context) {
        if (!editing) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        Component heading = Component.translatable("screen.medieval-machinery.scout.observation_heading");
        Component instructions = Component.translatable("screen.medieval-machinery.scout.observation_instructions");
        int cx = client.getWindow().getGuiScaledWidth() / 2;
        // Centred the same way: half the scaled width minus half the text width.
        context.drawString(client.font, heading, cx - client.font.width(heading) / 2, 18, 0xffffff);
        context.drawString(client.font, instructions, cx - client.font.width(instructions) / 2, 31, 0xe0e0e0);
    }

    public static boolean handleItemUse(Minecraft client) {
        if (!editing || client.player == null) {
            return false;
        }
        // A block hit sends the position and leaves the mode in one step, so the next item use is
        // not intercepted.
        if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            ClientSoldierNetworking.setObservationPoint(hit.getBlockPos());
            editing = false;
            soldierEntityId = -1;
            return true;
        }
        // A miss keeps editing on, shows the hint above the hotbar and still reports the use as
        // handled.
        client.player.displayClientMessage(
            Component.translatable("message.medieval-machinery.scout.observation_look_at_block"),
            true
        );
        return true;
    }

    public static boolean handleKey(int key, int action) {
        if (!editing) {
            return false;
        }
        // Only the press of Escape cancels; other keys and actions return false.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            ClientSoldierNetworking.stopObservationPointEditing();
            editing = false;
            soldierEntityId = -1;
            return true;
        }
        return false;
    }
}
