/*
 * Client side of the supply chest editor: keeps the chest positions sent by the server, marks each
 * with a particle every fourth player tick, forwards block clicks and closes on Escape. Each
 * handler does nothing until receive sets editing.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public final class SupplyChestEditorClient {
    private static boolean editing;
    private static List<BlockPos> points = List.of();

    private SupplyChestEditorClient() {}

    /**
     * Replaces the whole list with an unmodifiable copy; duplicates are kept, and a null element
     * throws.
     */
    public static void receive(UUID castleId, List<BlockPos> points) {
        editing = true;
        SupplyChestEditorClient.points = List.copyOf(points);
    }

    public static boolean isEditing() { return editing; }

    public static void tick(Minecraft mc) {
        // Level and player are checked before the modulo, so the player's tick counter is read
        // only when a player exists.
        if (!editing || mc.level == null || mc.player == null || mc.player.tickCount % 4 != 0) return;
        // One green particle per chest, a tenth of a block above its top.
        for (BlockPos p : points) {
            mc.level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    p.getX() + 0.5, p.getY() + 1.1, p.getZ() + 0.5, 0, 0, 0);
        }
    }

    public static boolean use(Minecraft mc) {
        if (!editing) return false;
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // Sends action code 12 with the clicked block and the sneak flag; the marker list
            // changes only when receive is called again.
            ForgeWatchpostNetworking.editorAction(
                    12,
                    hit.getBlockPos(),
                    mc.player.isShiftKeyDown());
        } else {
            mc.player.displayClientMessage(
                    Component.translatable("message.medieval-machinery.supply.look_at_chest"), true);
        }
        return true;
    }

    public static boolean key(int key, int action) {
        // Handles only an Escape press; the list stays stored but is not drawn once editing is
        // false.
        if (!editing || key != GLFW.GLFW_KEY_ESCAPE || action != GLFW.GLFW_PRESS) return false;
        ForgeWatchpostNetworking.stopEditor();
        editing = false;
        return true;
    }

    public static void hud(GuiGraphics graphics) {
        if (!editing) return;
        Minecraft mc = Minecraft.getInstance();
        Component hint = Component.translatable("screen.medieval-machinery.supply.editor_instructions");
        // The text is centered by subtracting its width from the scaled screen width and halving
        // the result.
        graphics.drawString(mc.font, hint, (mc.getWindow().getGuiScaledWidth() - mc.font.width(hint)) / 2, 22, 0xFFFFFF);
    }
}
