// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Chooses which animation plays; the stand-in keeps the choice but plays nothing. */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentRawAnimation;
    private RawAnimation triggeredAnimation;

    public AnimationController(T animatable, AnimationStateHandler<T> stateHandler) {
        this(animatable, "base_controller", 0, stateHandler);
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> stateHandler) {
        this(animatable, name, 0, stateHandler);
    }

    public AnimationController(T animatable, int transitionLength, AnimationStateHandler<T> stateHandler) {
        this(animatable, "base_controller", transitionLength, stateHandler);
    }

    public AnimationController(T animatable, String name, int transitionLength, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionLength;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        currentRawAnimation = anim;
        return true;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        currentRawAnimation = rawAnimation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public void stop() {
        currentRawAnimation = null;
        triggeredAnimation = null;
    }

    /** Runs the state handler once, as a render frame would. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) return PlayState.CONTINUE;
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) currentRawAnimation = null;
        return result;
    }
}
