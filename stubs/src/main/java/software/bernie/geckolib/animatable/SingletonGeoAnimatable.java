// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/** Animatables shared by many instances (items): one cache keyed by instance id. */
public interface SingletonGeoAnimatable extends GeoAnimatable {
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
