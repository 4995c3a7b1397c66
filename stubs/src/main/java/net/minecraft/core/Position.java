// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
