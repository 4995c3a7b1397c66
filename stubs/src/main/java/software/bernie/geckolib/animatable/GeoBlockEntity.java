// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
