// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/** Plays a keyframe animation from its begin tick; active until its stop tick (looped ones wrap to returnToTick). */
public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean running = true;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.data = animation;
        this.currentTick = startTick;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void tick() {
        if (!running) return;
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) {
            currentTick = data.returnToTick;
        } else if (!data.isInfinite && currentTick > data.stopTick) {
            running = false;
        }
    }
}
