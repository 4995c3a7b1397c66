// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** Height of the generated terrain at a column (first free y above it). */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

    public int getSeaLevel() { return 63; }

    public int getMinY() { return -64; }

    public int getGenDepth() { return 384; }

    /** The generator of the in-memory levels: terrain is whatever the level holds (its flat floor and set blocks). */
    public static class Flat extends ChunkGenerator {
        private final Level level;

        public Flat(Level level) {
            super(new BiomeSource.Fixed());
            this.level = level;
        }

        @Override
        public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
            return level.getHeight(type, x, z);
        }
    }
}
