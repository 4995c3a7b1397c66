// Stand-in for Cloth Config (not served here): only the members this mod calls.
package me.shedaniel.autoconfig;

public interface ConfigHolder<T extends ConfigData> {
    /** Writes the current config to its file. */
    void save();

    /** Reads the file again; returns false (and keeps defaults) if it could not be read. */
    boolean load();

    T getConfig();

    void resetToDefault();
}
