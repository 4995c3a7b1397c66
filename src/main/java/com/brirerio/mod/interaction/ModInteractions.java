/*
 * Non-instantiable holder whose static register method does nothing when called.
 */
package com.brirerio.mod.interaction;

public final class ModInteractions {
    private ModInteractions() {
    }

    public static void register() {
    }
}
