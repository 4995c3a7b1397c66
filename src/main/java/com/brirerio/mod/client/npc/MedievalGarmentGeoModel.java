/*
 * Gives GeckoLib one fixed garment model and an empty animation for medieval armor items. It picks
 * the texture by the order in MedievalGarmentGeoContext's current state, so that context must be
 * set before the texture is requested.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.MedievalArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MedievalGarmentGeoModel extends GeoModel<MedievalArmorItem> {
    @Override
    public ResourceLocation getModelResource(MedievalArmorItem animatable) {
        return BrireRio.id("geo/armor/order_garment.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MedievalArmorItem animatable) {
        // One texture per order, named after its serialized name; unlike the armor model, no order
        // is swapped for another here.
        return BrireRio.id("textures/entity/npc/garment/"
                + MedievalGarmentGeoContext.current().order().getSerializedName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(MedievalArmorItem animatable) {
        return BrireRio.id("animations/empty.animation.json");
    }
}
