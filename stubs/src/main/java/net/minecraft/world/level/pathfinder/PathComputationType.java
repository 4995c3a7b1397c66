// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
