// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** A screen rectangle. */
public class Rect2i {
    private int xPos;
    private int yPos;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Rect2i[" + xPos + ", " + yPos + ", " + width + "x" + height + "]";
    }
}
