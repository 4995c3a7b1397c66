// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box of a part: origin and size in pixels, growth, texture offset and mirroring. */
public final class CubeDefinition {
    private final float originX, originY, originZ;
    private final float sizeX, sizeY, sizeZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final int texU, texV;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ,
            CubeDeformation grow, boolean mirror) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.grow = grow;
        this.mirror = mirror;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, sizeX, sizeY, sizeZ,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight);
    }
}
