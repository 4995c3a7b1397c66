/*
 * Four hunger levels from satiated to very hungry, each paired with a fixed lowercase string that
 * serializedName() returns.
 */
package com.brirerio.mod.npc.core;

public enum NpcHungerState {
    SATIATED("satiated"),
    NORMAL("normal"),
    HUNGRY("hungry"),
    VERY_HUNGRY("very_hungry");

    private final String serializedName;

    NpcHungerState(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
