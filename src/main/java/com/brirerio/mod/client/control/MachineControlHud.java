/*
 * Draws the on-screen overlay while the player operates a machine: a centre reticle plus
 * durability, control hints and a leave hint at the bottom left. Drawing is skipped when not
 * aiming, with no player or level, or when the GUI is hidden.
 */
package com.brirerio.mod.client.control;

import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MachineControlHud {
    private static final int MARKER = 0xFFE7D6AF;
    private static final int MUTED_TEXT = 0xFFB8AA91;

    private MachineControlHud() {
    }

    public static void render(GuiGraphics context) {
        Minecraft client = Minecraft.getInstance();
        if (!ClientMachineControlController.isAiming() || client.player == null
                || client.level == null || client.options.hideGui) {
            return;
        }

        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        drawReticle(context, centerX, centerY);

        // The machine lines need the entity to be found in the level; the leave hint below is
        // drawn even when it is not.
        AbstractMedievalMachineEntity machine = ClientMachineControlController.getActiveMachine(client);
        if (machine != null) {
            Component durability = Component.translatable("hud.medieval-machinery.machine.durability",
                    machine.getHealth(), machine.getMaximumHealth());
            // The three text lines are stacked 12 pixels apart, starting 40 pixels above the
            // bottom edge.
            context.drawString(client.font, durability, 8, height - 40, MUTED_TEXT);
            Component controls = Component.translatable(machine instanceof CatapultEntity
                    ? "hud.medieval-machinery.catapult.controls"
                    : "hud.medieval-machinery.cannon.controls");
            context.drawString(client.font, controls, 8, height - 28, MUTED_TEXT);
        }
        Component leave = Component.translatable("hud.medieval-machinery.cannon.leave");
        context.drawString(client.font, leave, 8, height - 16, MUTED_TEXT);
    }

    /**
     * Draws four 6-pixel arms with a gap around the centre and a dark 3 by 3 dot in the middle.
     */
    private static void drawReticle(GuiGraphics context, int x, int y) {
        context.fill(x - 8, y, x - 2, y + 1, MARKER);
        context.fill(x + 3, y, x + 9, y + 1, MARKER);
        context.fill(x, y - 8, x + 1, y - 2, MARKER);
        context.fill(x, y + 3, x + 1, y + 9, MARKER);
        context.fill(x - 1, y - 1, x + 2, y + 2, 0xCC000000);
    }
}
