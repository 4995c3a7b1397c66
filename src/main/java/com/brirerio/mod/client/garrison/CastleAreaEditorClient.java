/*
 * Client side of the castle area editor: holds the boundary state the server sends, shows it with
 * particles and a HUD panel, and turns clicks and key presses into network requests. receive
 * starts a session and replaces all the state. use, key, tick and hud do nothing until editing is
 * true. Fewer than three points are shown as a default circle round the center, and three or more
 * as a closed polygon. use and key only send requests; the points change only when receive is
 * called again.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import java.util.List;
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

public final class CastleAreaEditorClient {
    /**
     * Gate for the other handlers; set by receive and cleared only by Escape in key.
     */
    private static boolean editing;
    private static int defaultRadius = 50;
    @Nullable
    private static BlockPos center;
    /**
     * Unmodifiable snapshot of the boundary corners in the order received; that order defines the
     * polygon edges.
     */
    private static List<BlockPos> points = List.of();
    /**
     * Counts tick calls during a session so particles spawn on every fourth one; reset by receive.
     */
    private static int particleTicks;

    private CastleAreaEditorClient() {}

    public static void receive(UUID castleId, @Nullable BlockPos center, int defaultRadius, List<BlockPos> points) {
        editing = true;
        CastleAreaEditorClient.center = center == null ? null : center.immutable();
        // Clamped to at least 1, so 0 or a negative radius becomes 1.
        CastleAreaEditorClient.defaultRadius = Math.max(1, defaultRadius);
        // List.copyOf gives an unmodifiable copy and throws on a null element, so later changes to
        // the caller's list do not show here.
        CastleAreaEditorClient.points = List.copyOf(points);
        particleTicks = 0;
    }

    public static boolean isEditing() { return editing; }

    public static void tick(Minecraft mc) {
        // Short-circuit evaluation means the counter advances only when the earlier checks pass;
        // drawing happens at counts 4, 8, 12 and so on.
        if (!editing || mc.level == null || mc.player == null || ++particleTicks % 4 != 0) return;
        drawBoundaryParticles(mc);
    }

    private static void drawBoundaryParticles(Minecraft mc) {
        // The default circle is 48 end-rod particles spaced 7.5 degrees apart, defaultRadius
        // blocks from the center block's middle and just above its top. It is skipped when no
        // center is known.
        if (points.size() < 3 && center != null) {
            for (int i = 0; i < 48; i++) {
                double t = Math.PI * 2.0 * i / 48.0;
                mc.level.addParticle(ParticleTypes.END_ROD,
                        center.getX() + 0.5 + Math.cos(t) * defaultRadius,
                        center.getY() + 1.05,
                        center.getZ() + 0.5 + Math.sin(t) * defaultRadius,
                        0, 0, 0);
            }
        }
        // Each corner gets a green marker slightly higher than the edge particles.
        for (BlockPos p : points) {
            mc.level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    p.getX() + 0.5, p.getY() + 1.15, p.getZ() + 0.5, 0, 0.01, 0);
        }
        if (points.size() < 2) return;
        // Two points draw one open segment; three or more close the shape, because the modulo
        // below wraps the last corner back to the first.
        int segments = points.size() >= 3 ? points.size() : points.size() - 1;
        for (int i = 0; i < segments; i++) {
            BlockPos a = points.get(i);
            BlockPos b = points.get((i + 1) % points.size());
            double dx = b.getX() - a.getX();
            double dz = b.getZ() - a.getZ();
            double length = Math.sqrt(dx * dx + dz * dz);
            // This gives about one sample every 3 blocks of horizontal length, with at least one.
            // A 7-block edge gives ceil(7/3) = 3 samples, so particles appear at t = 0, 1/3, 2/3
            // and 1. The height change is interpolated but not counted in the length.
            int samples = Math.max(1, (int) Math.ceil(length / 3.0));
            for (int s = 0; s <= samples; s++) {
                double t = (double) s / samples;
                mc.level.addParticle(ParticleTypes.END_ROD,
                        a.getX() + 0.5 + dx * t,
                        a.getY() + 1.05 + (b.getY() - a.getY()) * t,
                        a.getZ() + 0.5 + dz * t,
                        0, 0, 0);
            }
        }
    }

    /**
     * Returns true whenever a session is active, so the click is consumed even when nothing is
     * sent.
     */
    public static boolean use(Minecraft mc) {
        if (!editing) return false;
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // Sends action code 11 with the targeted block and whether the player is sneaking.
            ForgeWatchpostNetworking.editorAction(
                    11,
                    hit.getBlockPos(),
                    mc.player.isShiftKeyDown());
        } else {
            mc.player.displayClientMessage(
                    Component.translatable("message.medieval-machinery.castle_area.look_at_block"), true);
        }
        return true;
    }

    public static boolean key(int key, int action) {
        // Only key presses count; repeats and releases are reported as unhandled.
        if (!editing || action != GLFW.GLFW_PRESS) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            ForgeWatchpostNetworking.stopEditor();
            // Points and center are kept but unused until the next receive replaces them.
            editing = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_L || key == GLFW.GLFW_KEY_DELETE) {
            // Sends the clear request but leaves the session open.
            ForgeWatchpostNetworking.clearCastleArea();
            return true;
        }
        return false;
    }

    public static void hud(GuiGraphics graphics) {
        if (!editing) return;
        Minecraft mc = Minecraft.getInstance();
        Component title = Component.translatable("screen.medieval-machinery.castle_area.editor_heading");
        Component hint = Component.translatable("screen.medieval-machinery.castle_area.editor_instructions");
        // Follows the particle rule: three or more points report a custom area with its count;
        // otherwise the HUD shows the default radius and how many points are placed so far.
        Component state = points.size() >= 3
                ? Component.translatable("screen.medieval-machinery.castle_area.custom", points.size())
                : Component.translatable("screen.medieval-machinery.castle_area.default",
                defaultRadius, points.size());
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        // Each line is centered on half the scaled width, at fixed heights of 18, 31 and 44.
        graphics.drawString(mc.font, title, cx - mc.font.width(title) / 2, 18, 0xFFFFFF);
        graphics.drawString(mc.font, hint, cx - mc.font.width(hint) / 2, 31, 0xE0E0E0);
        graphics.drawString(mc.font, state, cx - mc.font.width(state) / 2, 44, 0xA8E6A3);
    }
}
