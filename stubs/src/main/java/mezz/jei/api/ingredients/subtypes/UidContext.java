// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
