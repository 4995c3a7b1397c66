// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.ingredients.subtypes;

/** Tells apart ingredients of one item that JEI should list separately. */
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
