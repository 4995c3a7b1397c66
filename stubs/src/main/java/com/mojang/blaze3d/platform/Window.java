// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** A window of a fixed gui-scaled size (nothing is shown). */
public final class Window {
    private final int width;
    private final int height;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.width = guiScaledWidth;
        this.height = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    public long getWindow() {
        return 1L;
    }
}
