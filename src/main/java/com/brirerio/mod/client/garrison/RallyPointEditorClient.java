/*
 * Client side of the rally point editor: stores the single point the server sends, marks it with a
 * particle, forwards block clicks and ends the session on Escape. Each handler does nothing or
 * returns false until receive has started a session.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public final class RallyPointEditorClient {
    private static boolean editing;
    @Nullable
    private static BlockPos point;

    private RallyPointEditorClient() {}

    /**
     * Stores the point as given; a null point leaves the session active but draws no marker.
     */
    public static void receive(UUID castleId, BlockPos point) {
        editing = true;
        RallyPointEditorClient.point = point;
    }

    public static boolean isEditing() { return editing; }

    public static void tick(Minecraft mc) {
        // Uses the player's own tick counter, so the marker appears on every fourth player tick,
        // half a block above the top of the block.
        if (!editing || mc.level == null || point == null || mc.player == null || mc.player.tickCount % 4 != 0) return;
        mc.level.addParticle(ParticleTypes.HAPPY_VILLAGER, point.getX() + 0.5, point.getY() + 1.5, point.getZ() + 0.5, 0, 0, 0);
    }

    public static boolean use(Minecraft mc) {
        if (!editing) return false;
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // Sends action code 10 with the clicked block and the sneak flag; the stored point
            // changes only when receive is called again.
            ForgeWatchpostNetworking.editorAction(
                    10,
                    hit.getBlockPos(),
                    mc.player.isShiftKeyDown());
        } else {
            mc.player.displayClientMessage(
                    Component.translatable("message.medieval-machinery.rally.look_at_block"), true);
        }
        // Returns true while editing, so the use input is consumed even when only the hint message
        // is shown.
        return true;
    }

    public static boolean key(int key, int action) {
        if (!editing || key != GLFW.GLFW_KEY_ESCAPE || action != GLFW.GLFW_PRESS) return false;
        stop();
        return true;
    }

    public static void hud(GuiGraphics graphics) {
        if (!editing) return;
        Minecraft mc = Minecraft.getInstance();
        Component hint = Component.translatable("screen.medieval-machinery.rally.editor_instructions");
        // The text is centered by subtracting its width from the scaled screen width and halving
        // the result.
        graphics.drawString(mc.font, hint, (mc.getWindow().getGuiScaledWidth() - mc.font.width(hint)) / 2, 22, 0xFFFFFF);
    }

    /**
     * Sends the stop request, then clears local state so tick and hud stop at once.
     */
    private static void stop() {
        ForgeWatchpostNetworking.stopEditor();
        editing = false;
        point = null;
    }
}
