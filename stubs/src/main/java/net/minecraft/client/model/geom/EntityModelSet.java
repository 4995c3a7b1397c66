// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The mesh of every model layer (vanilla and the ones mods registered); bakes fresh part trees. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.putAll(LayerDefinitions.createRoots());
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }

    /** Reads the layer definitions again (vanilla plus the ones registered through the renderer events). */
    public void onResourceManagerReload(Object resourceManager) {
        roots.clear();
        roots.putAll(LayerDefinitions.createRoots());
    }
}
