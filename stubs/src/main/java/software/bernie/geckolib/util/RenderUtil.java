// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.util;

import net.minecraft.client.model.geom.ModelPart;
import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** Copies a vanilla part's rotation onto a bone (bones turn the other way round on X and Y). */
    public static void matchModelPartRot(ModelPart from, GeoBone to) {
        to.updateRotation(-from.xRot, -from.yRot, from.zRot);
    }
}
