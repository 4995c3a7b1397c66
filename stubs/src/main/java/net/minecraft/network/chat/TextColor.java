// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** A named text colour. */
public final class TextColor {
    private final String name;

    private TextColor(String name) {
        this.name = name;
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getName()) : null;
    }

    public String serialize() { return name; }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.name.equals(name); }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return serialize(); }
}
