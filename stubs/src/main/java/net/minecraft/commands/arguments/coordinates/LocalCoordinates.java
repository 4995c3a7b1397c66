// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** "^left ^up ^forwards", measured from the source along its facing (rotation x = pitch, y = yaw). */
public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    public static boolean isLocal(StringReader reader) {
        return reader.canRead() && reader.peek() == '^';
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readLocal(reader, start);
        expectSpace(reader, start);
        double up = readLocal(reader, start);
        expectSpace(reader, start);
        double forwards = readLocal(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Incomplete (expected 3 coordinates)", reader);
        }
        reader.skip();
    }

    private static double readLocal(StringReader reader, int start) throws CommandSyntaxException {
        if (!isLocal(reader)) {
            throw CommandSyntaxException.error("Cannot mix world & local coordinates (everything must either use ^ or not)", reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rotation = source.getRotation();
        // The offsets start from the source position itself, whereas the game starts from the
        // source's anchor, which can be the eyes instead of the feet.
        Vec3 origin = source.getPosition();
        double yaw = Math.toRadians(rotation.y + 90.0F);
        double pitch = Math.toRadians(-rotation.x);
        double pitchUp = Math.toRadians(-rotation.x + 90.0F);
        // forwards, up and left axes of the facing direction
        double fx = Math.cos(yaw) * Math.cos(pitch), fy = Math.sin(pitch), fz = Math.sin(yaw) * Math.cos(pitch);
        double ux = Math.cos(yaw) * Math.cos(pitchUp), uy = Math.sin(pitchUp), uz = Math.sin(yaw) * Math.cos(pitchUp);
        double lx = fy * uz - fz * uy, ly = fz * ux - fx * uz, lz = fx * uy - fy * ux;
        lx = -lx;
        ly = -ly;
        lz = -lz;
        return new Vec3(origin.x + fx * forwards + ux * up + lx * left,
                origin.y + fy * forwards + uy * up + ly * left,
                origin.z + fz * forwards + uz * up + lz * left);
    }
}
