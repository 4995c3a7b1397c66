// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

// What a component says by itself (its siblings follow it).
public interface ComponentContents {
    ComponentContents EMPTY = new PlainTextContents("");

    String text();

    record PlainTextContents(String text) implements ComponentContents {
    }
}
