// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

/** Raw key events: an open screen gets them, otherwise they press the key mappings bound to the key. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 1 press, 0 release, 2 repeat (GLFW). */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (minecraft.screen != null) {
            if (action != 0) {
                minecraft.screen.keyPressed(key, scancode, modifiers);
            } else {
                minecraft.screen.keyReleased(key, scancode, modifiers);
            }
            return;
        }
        KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(key), action != 0);
        if (action == 1) KeyMapping.click(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(key));
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }
}
