// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of animation names with how each one loops. */
public final class RawAnimation {
    public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && other.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }
}
