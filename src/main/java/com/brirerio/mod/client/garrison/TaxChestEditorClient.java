/*
 * Client side of the tax chest editor, plus a lasting record of known tax chest positions that
 * other client code can read through getTaxChestPositions. receive starts a session and overwrites
 * both the editing list and the known set. syncAll overwrites only the known set, so whichever of
 * the two ran last decides what getTaxChestPositions returns. While editing, each listed chest
 * gets a two-particle marker every fourth player tick, block clicks go to the server, and Escape
 * ends the session.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

public final class TaxChestEditorClient {
    private static boolean editing;
    /**
     * Ordered, unmodifiable list that is drawn only while editing.
     */
    private static List<BlockPos> points = List.of();
    /**
     * Unmodifiable set that is kept after the session ends; Set.copyOf drops duplicates.
     */
    private static Set<BlockPos> allTaxChests = Set.of();

    private TaxChestEditorClient() {}

    /**
     * Also replaces the known set, so chests outside this list drop out of it until the next
     * syncAll.
     */
    public static void receive(UUID castleId, List<BlockPos> points) {
        editing = true;
        TaxChestEditorClient.points = List.copyOf(points);
        // also refresh the set of known tax chest positions
        allTaxChests = Set.copyOf(points);
    }

    /** Replaces the set of known tax chest positions. */
    public static void syncAll(Collection<BlockPos> chests) {
        // Set.copyOf rejects null elements and keeps no link to the caller's collection.
        allTaxChests = Set.copyOf(chests);
    }

    /** Positions of all known tax chests. */
    public static Set<BlockPos> getTaxChestPositions() {
        // Returns the stored unmodifiable set itself, so callers cannot change it.
        return allTaxChests;
    }

    public static boolean isEditing() { return editing; }

    public static void tick(Minecraft mc) {
        if (!editing || mc.level == null || mc.player == null || mc.player.tickCount % 4 != 0) return;
        for (BlockPos p : points) {
            // Two stacked particles per chest, 1.4 and 1.6 blocks above its base, each drifting
            // slowly upward.
            mc.level.addParticle(ParticleTypes.COMPOSTER,
                    p.getX() + 0.5, p.getY() + 1.4, p.getZ() + 0.5, 0, 0.01, 0);
            mc.level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    p.getX() + 0.5, p.getY() + 1.6, p.getZ() + 0.5, 0, 0.01, 0);
        }
    }

    public static boolean use(Minecraft mc) {
        if (!editing) return false;
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // Sends action code 13 with the clicked block and the sneak flag.
            ForgeWatchpostNetworking.editorAction(
                    13,
                    hit.getBlockPos(),
                    mc.player.isShiftKeyDown());
        } else {
            mc.player.displayClientMessage(
                    Component.translatable("message.medieval-machinery.tax.look_at_chest"), true);
        }
        return true;
    }

    public static boolean key(int key, int action) {
        if (!editing || key != GLFW.GLFW_KEY_ESCAPE || action != GLFW.GLFW_PRESS) return false;
        ForgeWatchpostNetworking.stopEditor();
        // The known set survives, so getTaxChestPositions still answers after the session ends.
        editing = false;
        return true;
    }

    public static void hud(GuiGraphics graphics) {
        if (!editing) return;
        Minecraft mc = Minecraft.getInstance();
        Component title = Component.translatable("screen.medieval-machinery.tax.editor_heading");
        Component hint = Component.translatable("screen.medieval-machinery.tax.editor_instructions");
        // Title and instructions are centered on half the scaled width, at heights 18 and 31.
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        graphics.drawString(mc.font, title, cx - mc.font.width(title) / 2, 18, 0xFFFFFF);
        graphics.drawString(mc.font, hint, cx - mc.font.width(hint) / 2, 31, 0xE0E0E0);
    }
}
