// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** A piece placed from a template pool: a position, a rotation and the box it covers. */
public class PoolElementStructurePiece extends StructurePiece {
    protected BlockPos position;
    private ResourceLocation template;

    public PoolElementStructurePiece(BlockPos position, Rotation rotation, BoundingBox box) {
        super(box);
        this.position = position;
        this.rotation = rotation;
    }

    /** The piece from the start pool: its template is placed at position, turned by rotation. */
    public PoolElementStructurePiece(ResourceLocation template, BlockPos position, Rotation rotation, BoundingBox box) {
        this(position, rotation, box);
        this.template = template;
    }

    public BlockPos getPosition() { return position; }

    /** Places the template's blocks the way the start's `generate` does (rotation about the position). */
    public void place(ServerLevel level) {
        if (template == null) return;
        level.getStructureManager().get(template).ifPresent(t -> t.placeInWorld(level, position, position,
            new StructurePlaceSettings().setRotation(rotation), level.random, 2));
    }

    @Override
    public Rotation getRotation() { return rotation; }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.offset(dx, dy, dz);
    }
}
