// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.block.Rotation;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected Rotation rotation = Rotation.NONE;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public Rotation getRotation() { return rotation; }

    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }
}
