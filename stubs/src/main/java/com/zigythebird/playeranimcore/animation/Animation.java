// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

/** One player animation: its name, length in ticks and whether it loops. */
public record Animation(String name, double length, boolean loop) {
}
