// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

public record Animation(String name, double length, LoopType loopType) {
    /** How an animation carries on after its end. */
    public interface LoopType {
        LoopType DEFAULT = (animatable, controller, animation) -> false;
        LoopType PLAY_ONCE = (animatable, controller, animation) -> false;
        LoopType HOLD_ON_LAST_FRAME = (animatable, controller, animation) -> false;
        LoopType LOOP = (animatable, controller, animation) -> true;

        boolean shouldPlayAgain(Object animatable, AnimationController<?> controller, Animation animation);
    }
}
