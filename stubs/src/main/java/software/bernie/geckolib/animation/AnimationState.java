// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** What a controller or model sees for one animatable in one frame. */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean isMoving;
    private final Map<Object, Object> extraData = new HashMap<>();
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public float getPartialTick() {
        return partialTick;
    }

    @SuppressWarnings("unchecked")
    public AnimationState<T> withController(AnimationController<?> controller) {
        this.controller = (AnimationController<T>) controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        if (controller != null) controller.setAnimation(animation);
    }
}
