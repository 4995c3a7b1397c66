/*
 * Four possible relations between two kingdoms, from same kingdom to war.
 */
package com.brirerio.mod.npc.organization;

public enum KingdomRelation {
    SAME_KINGDOM,
    ALLIED,
    NEUTRAL,
    WAR
}
