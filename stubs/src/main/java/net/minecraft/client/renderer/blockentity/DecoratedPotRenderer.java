// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The decorated pot's meshes by part name: the base (neck, top, bottom) and the four sides. Nothing is drawn, so the parts are empty. */
public class DecoratedPotRenderer {
    public static LayerDefinition createBaseLayer() {
        return parts("neck", "top", "bottom");
    }

    public static LayerDefinition createSidesLayer() {
        return parts("back", "left", "right", "front");
    }

    private static LayerDefinition parts(String... names) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : names) root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16);
    }
}
