// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The decorated pot's meshes: the base (neck, top, bottom) and the four sides. */
public class DecoratedPotRenderer {
    public static LayerDefinition createBaseLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation grow = new CubeDeformation(0.2F, -0.2F, 0.2F);
        root.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(0, 0).addBox(4, 17, 4, 8, 3, 8, grow)
                .texOffs(0, 5).addBox(5, 20, 5, 6, 1, 6, CubeDeformation.NONE), PartPose.offsetAndRotation(0, 37, 16, 3.1416F, 0, 0));
        CubeListBuilder plate = CubeListBuilder.create().texOffs(-14, 13).addBox(0, 0, 0, 14, 0, 14);
        root.addOrReplaceChild("top", plate, PartPose.offsetAndRotation(1, 16, 1, 0, 0, 0));
        root.addOrReplaceChild("bottom", plate, PartPose.offsetAndRotation(1, 0, 1, 0, 0, 0));
        return LayerDefinition.create(mesh, 32, 32);
    }

    public static LayerDefinition createSidesLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeListBuilder side = CubeListBuilder.create().texOffs(1, 0).addBox(0, 0, 0, 14, 16, 0);
        root.addOrReplaceChild("back", side, PartPose.offsetAndRotation(15, 16, 1, 0, 0, 3.1416F));
        root.addOrReplaceChild("left", side, PartPose.offsetAndRotation(1, 16, 1, 0, -1.5708F, 3.1416F));
        root.addOrReplaceChild("right", side, PartPose.offsetAndRotation(15, 16, 15, 0, 1.5708F, 3.1416F));
        root.addOrReplaceChild("front", side, PartPose.offsetAndRotation(1, 16, 15, 3.1416F, 0, 0));
        return LayerDefinition.create(mesh, 16, 16);
    }
}
