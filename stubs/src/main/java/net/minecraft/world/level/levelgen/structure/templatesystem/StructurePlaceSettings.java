// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private net.minecraft.core.BlockPos rotationPivot = net.minecraft.core.BlockPos.ZERO;

    /**
     * The flag is dropped, unlike the game's settings, which store it.
     */
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { return this; }

    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }
    public Rotation getRotation() { return rotation; }

    public Mirror getMirror() { return mirror; }

    public net.minecraft.core.BlockPos getRotationPivot() { return rotationPivot; }
}
