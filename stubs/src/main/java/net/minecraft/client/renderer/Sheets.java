// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

/** Texture atlases and the materials in them that block entity renderers use. */
public class Sheets {
    public static final ResourceLocation DECORATED_POT_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/decorated_pot.png");
    public static final Material DECORATED_POT_BASE = new Material(DECORATED_POT_SHEET,
            ResourceLocation.withDefaultNamespace("entity/decorated_pot/decorated_pot_base"));
    public static final Material DECORATED_POT_SIDE = new Material(DECORATED_POT_SHEET,
            ResourceLocation.withDefaultNamespace("entity/decorated_pot/decorated_pot_side"));
}
