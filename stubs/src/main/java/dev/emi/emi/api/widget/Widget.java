// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

/** Something placed in a recipe's display (nothing is drawn). */
public abstract class Widget {
}
