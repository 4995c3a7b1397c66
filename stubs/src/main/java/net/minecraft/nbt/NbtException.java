// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
