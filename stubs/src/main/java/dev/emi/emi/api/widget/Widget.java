// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

import net.minecraft.client.gui.GuiGraphics;

/** Something placed in a recipe's display (nothing is drawn). */
public abstract class Widget {
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
    }
}
