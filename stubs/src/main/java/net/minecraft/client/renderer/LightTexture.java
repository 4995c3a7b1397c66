// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** Packs block and sky light (0..15 each) into the int renderers pass on. */
public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
}
