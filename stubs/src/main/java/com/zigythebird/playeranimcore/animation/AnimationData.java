// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

/** What a controller's handler sees in one tick. */
public record AnimationData(double animationTick, float partialTick) {
}
