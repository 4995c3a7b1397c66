// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Scroll over the open screen, or the game (hotbar). */
    public void onScroll(long window, double horizontal, double vertical) {
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(xpos, ypos, horizontal, vertical);
        else if (minecraft.player != null) {
            var inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(vertical), 9);
        }
    }
}
