// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.config;

/** EMI's settings; enabled turns the whole overlay on or off. */
public class EmiConfig {
    public static boolean enabled = true;
}
