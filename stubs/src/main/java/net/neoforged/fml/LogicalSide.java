// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;
}
