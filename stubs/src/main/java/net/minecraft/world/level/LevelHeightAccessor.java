// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /**
     * Fixed here; Minecraft leaves height and lowest y to each level's dimension.
     */
    default int getHeight() { return 384; }
    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
}
