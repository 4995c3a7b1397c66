// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The vanilla model layers (their meshes are in LayerDefinitions). */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = layer("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = layer("player_slim", "outer_armor");
    public static final ModelLayerLocation VILLAGER = main("villager");
    public static final ModelLayerLocation DECORATED_POT_BASE = main("decorated_pot_base");
    public static final ModelLayerLocation DECORATED_POT_SIDES = main("decorated_pot_sides");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    /**
     * Unlike Minecraft, this stub does not add the built locations to a set of all layers or check
     * them for duplicates; Minecraft throws on a duplicate registration.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
