// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** Height of the generated terrain at a column (first free y above it). */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

    /**
     * The structure pass of a newly made chunk: each structure set whose placement picks this chunk
     * starts one of its structures here (if the structure finds a generation point); its pieces are
     * placed at once, over all the chunks they cover, then the structure's afterPlace runs once for them.
     */
    public void createStructures(ServerLevel level, ChunkGeneratorStructureState state, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        int setIndex = 0;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            setIndex++;
            List<StructureSet.StructureSelectionEntry> entries = set.value().structures();
            if (entries.isEmpty() || !set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
            // Seeded by the world seed, the chunk and the set's place in the list, so a world always generates alike.
            RandomSource random = RandomSource.create(java.util.Objects.hash(state.getLevelSeed(), pos.x, pos.z, setIndex));
            int roll = random.nextInt(Math.max(1, entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum()));
            StructureSet.StructureSelectionEntry entry = entries.get(0);
            for (StructureSet.StructureSelectionEntry e : entries) {
                if ((roll -= e.weight()) < 0) { entry = e; break; }
            }
            Structure structure = entry.structure().value();
            Structure.GenerationContext context = new Structure.GenerationContext(level.registryAccess(), this,
                state.randomState(), level.getStructureManager(), random, pos, level, state.getLevelSeed());
            Optional<Structure.GenerationStub> stub = structure.findValidGenerationPoint(context);
            if (stub.isEmpty()) continue;
            PiecesContainer pieces = stub.get().getPiecesBuilder().build();
            if (pieces.isEmpty()) continue;
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (StructurePiece piece : pieces.pieces()) {
                if (piece instanceof PoolElementStructurePiece element) element.place(level);
                BoundingBox b = piece.getBoundingBox();
                minX = Math.min(minX, b.minX()); minZ = Math.min(minZ, b.minZ());
                maxX = Math.max(maxX, b.maxX()); maxZ = Math.max(maxZ, b.maxZ());
            }
            // Every chunk at once: the pieces' columns over the full build height.
            BoundingBox columns = new BoundingBox(minX, level.getMinBuildHeight(), minZ, maxX, level.getMaxBuildHeight() - 1, maxZ);
            structure.afterPlace(level, level.structureManager(), this, random, columns, pos, pieces);
        }
    }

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
