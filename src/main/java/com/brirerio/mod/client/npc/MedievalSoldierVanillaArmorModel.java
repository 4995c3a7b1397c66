package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Vanilla armour on a soldier: the humanoid mesh inflated by 0.5 for the inner layer (leggings)
 * and 1.0 for the outer layer, on the 64 by 32 armour textures. The armour layer copies the
 * soldier model's pose onto it.
 */
public final class MedievalSoldierVanillaArmorModel extends HumanoidModel<MedievalSoldierEntity> {
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(BrireRio.id("soldier"), "inner_armor");
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(BrireRio.id("soldier"), "outer_armor");

    public MedievalSoldierVanillaArmorModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createInnerLayer() {
        return LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
    }

    public static LayerDefinition createOuterLayer() {
        return LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
    }
}
