package com.brirerio.mod.npc.entity;

/**
 * Central toggles for diagnostic output. Every category is currently disabled.
 */
public final class DevDiagnostics {
    /**
     * Callers guard diagnostic output with these methods. Each returns false, so that output never
     * runs.
     */
    private DevDiagnostics() {
    }

    // General NPC diagnostics.
    public static boolean npc() {
        return false;
    }

    // Verbose debug output.
    public static boolean verbose() {
        return false;
    }

    // Ladder traversal diagnostics.
    public static boolean ladder() {
        return false;
    }

    // Ranged combat diagnostics.
    public static boolean ranged() {
        return false;
    }
}
