// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;

/** An emote: its timing and the number of keyframes read for it (bones are not posed here). */
public final class KeyframeAnimation {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;

    public final Map<String, Object> extraData = new HashMap<>();

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick, int keyframeCount) {
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
    }

    @Override
    public String toString() {
        return "KeyframeAnimation[" + extraData.getOrDefault("name", "?") + ", ticks " + beginTick + ".." + endTick + "/" + stopTick
                + (isInfinite ? ", looped" : "") + "]";
    }
}
