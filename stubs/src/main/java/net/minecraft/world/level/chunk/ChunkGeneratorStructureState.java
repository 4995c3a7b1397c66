// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;

    private final long levelSeed;

    private final List<Holder<StructureSet>> possibleStructureSets;

    /**
     * Drops biomeSource and concentricRingsSeed, which the game's state keeps to work out
     * concentric-ring placements.
     */
    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            long concentricRingsSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }
}
