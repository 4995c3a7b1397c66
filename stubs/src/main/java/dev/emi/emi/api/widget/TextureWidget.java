// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.render.EmiTexture;

public class TextureWidget extends Widget {
    public TextureWidget(EmiTexture texture, int x, int y) {
    }
}
