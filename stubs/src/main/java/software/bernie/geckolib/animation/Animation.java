// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

public record Animation(String name, double length, LoopType loopType) {
    /** How an animation carries on after its end. */
    public interface LoopType {
        boolean shouldPlayAgain(Object animatable, AnimationController<?> controller, Animation animation);
    }
}
