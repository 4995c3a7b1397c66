// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Chooses which animation plays; the stand-in keeps the choice but plays nothing. */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final String name;

    protected final AnimationStateHandler<T> stateHandler;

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
        this.name = name;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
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
