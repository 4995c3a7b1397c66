/*
 * Chooses GeckoLib model and texture paths for medieval armor. It reads them from the state
 * MedievalArmorGeoContext holds for the current render, not from the item passed in. That context
 * must be prepared before GeckoLib asks for resources. The animation always points at an empty
 * file.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.organization.OrderStyle;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MedievalArmorGeoModel extends GeoModel<MedievalArmorItem> {
    @Override
    public ResourceLocation getModelResource(MedievalArmorItem animatable) {
        MedievalArmorGeoContext.State state = MedievalArmorGeoContext.current();
        // One geometry file per armor style, named after the style's serialized name.
        return BrireRio.id("geo/armor/" + state.style().serializedName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MedievalArmorItem animatable) {
        MedievalArmorGeoContext.State state = MedievalArmorGeoContext.current();
        // Upgraded tiers add a _netherite suffix, for example plate/<order>_netherite.png.
        String netherite = state.tier().isNetheriteUpgraded() ? "_netherite" : "";
        // Armor with no order uses the IRON texture.
        String order = state.order() == OrderStyle.NONE ? OrderStyle.IRON.getSerializedName() : state.order().getSerializedName();
        String material = switch (state.style()) {
            // These four styles share the plate texture folder; every other style uses a folder
            // named after itself.
            case PLATE, HEAVY_BRIGANDINE, ARCHER, LIGHT_BRIGANDINE -> "plate";
            default -> state.style().serializedName();
        };
        return BrireRio.id("textures/entity/npc/armor/gecko/" + material + "/" + order + netherite + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(MedievalArmorItem animatable) {
        return BrireRio.id("animations/empty.animation.json");
    }
}
