// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
