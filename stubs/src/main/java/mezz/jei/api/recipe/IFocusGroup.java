// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.recipe;

/** The ingredients the player is looking up (none here). */
public interface IFocusGroup {
    IFocusGroup EMPTY = () -> true;

    boolean isEmpty();
}
