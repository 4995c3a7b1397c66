// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_MAP_DATA, SAVED_DATA_RAIDS, SAVED_DATA_SCOREBOARD, SAVED_DATA_STRUCTURE_FEATURE_INDICES
}
