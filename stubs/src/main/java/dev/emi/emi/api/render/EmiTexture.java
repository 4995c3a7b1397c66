// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A region of a texture (nothing is drawn). */
public class EmiTexture implements EmiRenderable {
    private static final ResourceLocation WIDGETS = ResourceLocation.fromNamespaceAndPath("emi", "textures/gui/widgets.png");
    public static final EmiTexture EMPTY_ARROW = new EmiTexture(WIDGETS, 44, 0, 24, 17);
    public static final EmiTexture FULL_ARROW = new EmiTexture(WIDGETS, 44, 17, 24, 17);
    public static final EmiTexture PLUS = new EmiTexture(WIDGETS, 68, 0, 13, 13);

    public EmiTexture(ResourceLocation texture, int u, int v, int width, int height) {
    }

    @Override
    public void render(GuiGraphics draw, int x, int y, float delta) {
    }
}
