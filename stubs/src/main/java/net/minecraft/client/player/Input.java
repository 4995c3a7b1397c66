// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.player;

/** The movement keys as the player reads them each tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
