// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** What a controller or model sees for one animatable in one frame. */
public class AnimationState<T extends GeoAnimatable> {
    private final float partialTick;

    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    @SuppressWarnings("unchecked")
    public AnimationState<T> withController(AnimationController<?> controller) {
        this.controller = (AnimationController<T>) controller;
        return this;
    }
}
