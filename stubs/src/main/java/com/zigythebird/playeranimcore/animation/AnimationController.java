// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.enums.PlayState;

/**
 * A layer that plays one animation at a time: a triggered one until it ends (or is stopped),
 * else whatever its handler chooses each tick.
 */
public abstract class AnimationController {
    @FunctionalInterface
    public interface AnimationSetter {
        void setAnimation(Animation animation);
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(AnimationController controller, AnimationData state, AnimationSetter setter);
    }

    protected final AnimationStateHandler stateHandler;
    private Animation currentAnimation;
    private Animation triggeredAnimation;
    private double tick;

    protected AnimationController(AnimationStateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public Animation getTriggeredAnimation() {
        return triggeredAnimation;
    }

    public void triggerAnimation(Animation animation) {
        triggeredAnimation = animation;
        currentAnimation = animation;
        tick = 0;
    }

    public void stopTriggeredAnimation() {
        if (triggeredAnimation != null && currentAnimation == triggeredAnimation) currentAnimation = null;
        triggeredAnimation = null;
    }

    public void stop() {
        currentAnimation = null;
    }

    /** One tick: the triggered animation runs on (ending unless it loops); otherwise the handler decides. */
    public void tick() {
        tick++;
        if (triggeredAnimation != null) {
            if (!triggeredAnimation.loop() && tick >= triggeredAnimation.length()) {
                triggeredAnimation = null;
                currentAnimation = null;
            }
            return;
        }
        PlayState state = stateHandler.handle(this, new AnimationData(tick, 0.0F), a -> {
            if (a != currentAnimation) tick = 0;
            currentAnimation = a;
        });
        if (state == PlayState.STOP) currentAnimation = null;
    }
}
