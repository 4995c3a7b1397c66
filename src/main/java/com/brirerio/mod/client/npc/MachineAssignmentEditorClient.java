/*
 * Holds client state for assigning a soldier to a machine. start records the soldier id and turns
 * the mode on without sending anything. The mode ends in one of three ways: a reported successful
 * assignment, the Escape key (which alone sends a stop request), or the loss of the level or
 * player. While it is on, a HUD shows a heading, instructions and a cancel hint.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class MachineAssignmentEditorClient {
    private static boolean editing;
    /**
     * -1 means no soldier; resetLocal puts it back to that.
     */
    private static int soldierEntityId = -1;

    private MachineAssignmentEditorClient() {
    }

    public static void register() {
    }

    /**
     * Any id is accepted, and a second call simply replaces the first soldier.
     */
    public static void start(int entityId) {
        editing = true;
        soldierEntityId = entityId;
    }

    /**
     * Clears only local state; unlike Escape, it sends no stop request.
     */
    public static void assignmentSucceeded() {
        resetLocal();
    }

    public static boolean isEditing() {
        return editing;
    }

    public static void clientTick(Minecraft client) {
        if (editing && (client.level == null || client.player == null)) {
            resetLocal();
        }
    }

    /**
     * Consumes only an Escape press during the mode; every other key, and any key outside it,
     * falls through with false.
     */
    public static boolean handleKey(int key, int action) {
        if (!editing) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            ClientSoldierNetworking.stopMachineAssignment();
            resetLocal();
            return true;
        }
        return false;
    }

    private static void resetLocal() {
        editing = false;
        soldierEntityId = -1;
    }

    public static void renderHud(GuiGraphics context) {
        if (!editing) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }

        Component heading = Component.translatable("screen.medieval-machinery.machine_assignment.editor_heading");
        Component instructions = Component.translatable("screen.medieval-machinery.machine_assignment.editor_instructions");
        Component cancel = Component.translatable("screen.medieval-machinery.machine_assignment.editor_cancel");
        int centerX = client.getWindow().getGuiScaledWidth() / 2;
        int y = 18;
        // Each line is centred by hand, subtracting half its width from the middle, and the three
        // lines sit 13 pixels apart from y 18.
        context.drawString(client.font, heading, centerX - client.font.width(heading) / 2, y, 0xFFFFFF);
        context.drawString(client.font, instructions, centerX - client.font.width(instructions) / 2, y + 13, 0xE0E0E0);
        context.drawString(client.font, cancel, centerX - client.font.width(cancel) / 2, y + 26, 0xC0C0C0);
    }
}
