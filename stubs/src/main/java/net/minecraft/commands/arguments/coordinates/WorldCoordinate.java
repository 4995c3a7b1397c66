// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One coordinate: absolute, or relative to the source ("~", "~5", "~-2.5"). */
public record WorldCoordinate(boolean relative, double value) {
    public double get(double source) {
        return relative ? value + source : value;
    }

    public static boolean isRelative(StringReader reader) {
        return reader.canRead() && reader.peek() == '~';
    }

    /** Block coordinates: absolute values are whole numbers. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw CommandSyntaxException.error("Cannot mix world & local coordinates (everything must either use ^ or not)", reader);
        }
        if (!reader.canRead()) {
            throw CommandSyntaxException.error("Expected a block position", reader);
        }
        if (isRelative(reader)) {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        return new WorldCoordinate(false, reader.readInt());
    }
}
