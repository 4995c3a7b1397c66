// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.render.EmiTexture;

public class TextureWidget extends Widget {
    protected final EmiTexture texture;
    protected final int x, y;

    public TextureWidget(EmiTexture texture, int x, int y) {
        this.texture = texture;
        this.x = x;
        this.y = y;
    }
}
