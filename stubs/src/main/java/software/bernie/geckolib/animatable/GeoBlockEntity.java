// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
    /** Block entities animate by their level's game time. */
    @Override
    default double getTick(Object blockEntity) {
        return blockEntity instanceof net.minecraft.world.level.block.entity.BlockEntity be && be.getLevel() != null
                ? be.getLevel().getGameTime() : 0;
    }
}
