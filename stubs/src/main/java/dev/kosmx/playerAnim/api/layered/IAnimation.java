// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

/** Something that poses a player for a while; ticked once per client tick. */
public interface IAnimation {
    boolean isActive();

    default void tick() {
    }
}
