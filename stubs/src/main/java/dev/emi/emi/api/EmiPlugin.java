// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
