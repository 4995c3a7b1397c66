// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

/** A block's colour on maps: nothing draws maps here, so the colours are only markers. */
public class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor GRASS = new MapColor();
    public static final MapColor SAND = new MapColor();
    public static final MapColor FIRE = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor PLANT = new MapColor();
    public static final MapColor DIRT = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor WATER = new MapColor();
    public static final MapColor WOOD = new MapColor();
    public static final MapColor TERRACOTTA_RED = new MapColor();

    private MapColor() {
    }
}
