/*
 * Soldier command scopes are plain integer codes here, held as static constants rather than an
 * enum.
 */
package com.brirerio.mod.network;

/**
 * Scope constants for the soldier command packet.
 */
public final class SoldierCommandScopes {
    public static final int NEARBY = 0;
    public static final int CASTLE = 1;
    public static final int ALL_LOADED = 6;
    public static final int ALL_GROUPS = 7;
    public static final int DYNAMIC_GROUP_BASE = 1000;

    /**
     * The private constructor stops code outside the class from creating instances.
     */
    private SoldierCommandScopes() {}
}
