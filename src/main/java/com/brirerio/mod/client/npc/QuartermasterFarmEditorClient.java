/*
 * Client-side state for a world-placement mode in which the player picks a block for a
 * quartermaster's composter or one of its fields. startComposter or startField sets the shared
 * static flags and asks the server, through ClientSoldierNetworking, to begin editing. While the
 * mode is on, renderHud draws a heading and instructions, handleItemUse sends the targeted block
 * position and handleKey cancels on Escape. Sending a target does not end the mode; only
 * editingCompleted or Escape clears it.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class QuartermasterFarmEditorClient {
    /**
     * Gates every handler below; set by both start methods and cleared by editingCompleted or an
     * Escape press.
     */
    private static boolean editing;
    /**
     * Only chooses which heading renderHud shows; it has no effect while editing is false.
     */
    private static boolean composter;

    private QuartermasterFarmEditorClient() {
    }

    public static void register() {
    }

    public static void startComposter(int entityId) {
        if (entityId <= 0) {
            return;
        }
        composter = true;
        editing = true;
        ClientSoldierNetworking.startQuartermasterComposterEditing(entityId);
    }

    public static void startField(int entityId, int existingFieldCount) {
        // Non-positive ids are ignored, and a fourth field is refused: with existingFieldCount 3
        // the method returns and leaves the state unchanged.
        if (entityId <= 0 || existingFieldCount >= 3) {
            return;
        }
        composter = false;
        editing = true;
        ClientSoldierNetworking.startQuartermasterFieldEditing(entityId);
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
        Component heading = Component.translatable(composter
            ? "screen.medieval-machinery.quartermaster.composter_heading"
            : "screen.medieval-machinery.quartermaster.field_heading");
        Component instructions = Component.translatable("screen.medieval-machinery.quartermaster.editor_instructions");
        // Each line is centred: x is half the scaled width minus half the text width, so a
        // 100-pixel heading on a 480-wide GUI starts at 190.
        int cx = client.getWindow().getGuiScaledWidth() / 2;
        context.drawString(client.font, heading, cx - client.font.width(heading) / 2, 18, 0xffffff);
        context.drawString(client.font, instructions, cx - client.font.width(instructions) / 2, 31, 0xe0e0e0);
    }

    public static void editingCompleted() {
        editing = false;
    }

    public static boolean handleItemUse(Minecraft client) {
        if (!editing || client.player == null) {
            return false;
        }
        // Only a block hit sends a target, and editing stays on afterwards.
        if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            ClientSoldierNetworking.setQuartermasterFarmTarget(hit.getBlockPos());
            return true;
        }
        // A miss shows the hint above the hotbar and still returns true, so the use counts as
        // handled while editing.
        client.player.displayClientMessage(
            Component.translatable("message.medieval-machinery.quartermaster.look_at_block"),
            true);
        return true;
    }

    public static boolean handleKey(int key, int action) {
        if (!editing) {
            return false;
        }
        // Only the press of Escape cancels; repeats, releases and other keys fall through and
        // return false.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            ClientSoldierNetworking.stopQuartermasterFarmEditing();
            editing = false;
            return true;
        }
        return false;
    }
}
