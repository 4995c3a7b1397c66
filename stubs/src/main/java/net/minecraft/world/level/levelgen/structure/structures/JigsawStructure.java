// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A template-pool structure reduced to its start: one template drawn by weight from the start
 * pool, turned at random, with its corner at the start chunk's corner and its base at
 * startHeight (above the surface when projected to a heightmap). No jigsaw connections.
 */
public class JigsawStructure extends Structure {
    public record PoolElement(ResourceLocation location, int weight) {}

    private final List<PoolElement> startPool;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;

    public JigsawStructure(List<PoolElement> startPool, int startHeight, Optional<Heightmap.Types> projectStartToHeightmap) {
        this.startPool = List.copyOf(startPool);
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int total = startPool.stream().mapToInt(PoolElement::weight).sum();
        if (total <= 0) return Optional.empty();
        int roll = context.random().nextInt(total);
        PoolElement element = startPool.get(0);
        for (PoolElement e : startPool) {
            if ((roll -= e.weight()) < 0) { element = e; break; }
        }
        Optional<StructureTemplate> template = context.structureTemplateManager().get(element.location());
        if (template.isEmpty()) return Optional.empty();
        Rotation rotation = Rotation.values()[context.random().nextInt(Rotation.values().length)];
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int y = startHeight + projectStartToHeightmap.map(type -> context.chunkGenerator()
            .getBaseHeight(x, z, type, context.heightAccessor(), context.randomState())).orElse(0);
        BlockPos position = new BlockPos(x, y, z);
        BlockPos size = new BlockPos(template.get().getSize()).offset(-1, -1, -1);
        BoundingBox box = BoundingBox.fromCorners(position, position.offset(size.rotate(rotation)));
        PoolElementStructurePiece piece = new PoolElementStructurePiece(element.location(), position, rotation, box);
        return Optional.of(new GenerationStub(position, builder -> builder.addPiece(piece)));
    }
}
