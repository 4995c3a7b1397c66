// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
