// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/** A piece placed from a template pool: a position, a rotation and the box it covers. */
public class PoolElementStructurePiece extends StructurePiece {
    protected BlockPos position;

    public PoolElementStructurePiece(BlockPos position, Rotation rotation, BoundingBox box) {
        super(box);
        this.position = position;
        this.rotation = rotation;
    }

    public BlockPos getPosition() { return position; }

    @Override
    public Rotation getRotation() { return rotation; }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.offset(dx, dy, dz);
    }
}
