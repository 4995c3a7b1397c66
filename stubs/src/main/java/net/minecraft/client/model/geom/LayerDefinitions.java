// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.DecoratedPotRenderer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** The vanilla layers the mod's renderers use, then the layers mods registered. */
public final class LayerDefinitions {
    private LayerDefinitions() {
    }

    /**
     * This builds only a few vanilla layers, while Minecraft's LayerDefinitions covers every
     * vanilla layer. Baking any other vanilla layer from EntityModelSet in this stub throws
     * IllegalArgumentException.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new LinkedHashMap<>();
        LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
        LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, inner);
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, outer);
        roots.put(ModelLayers.PLAYER_SLIM_INNER_ARMOR, inner);
        roots.put(ModelLayers.PLAYER_SLIM_OUTER_ARMOR, outer);
        roots.put(ModelLayers.VILLAGER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
        roots.put(ModelLayers.DECORATED_POT_BASE, DecoratedPotRenderer.createBaseLayer());
        roots.put(ModelLayers.DECORATED_POT_SIDES, DecoratedPotRenderer.createSidesLayer());
        for (Map.Entry<ModelLayerLocation, Supplier<LayerDefinition>> e : EntityRenderersEvent.LAYER_DEFINITIONS.entrySet()) {
            roots.put(e.getKey(), e.getValue().get());
        }
        return roots;
    }
}
