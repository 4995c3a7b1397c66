// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return entity instanceof net.minecraft.world.entity.Entity e ? e.tickCount : 0;
    }
}
