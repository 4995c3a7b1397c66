// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** Text colours and styles by name; nothing is drawn, so a colour is only its name. */
public enum ChatFormatting implements StringRepresentable {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET;

    public boolean isColor() { return ordinal() < OBFUSCATED.ordinal(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
}
