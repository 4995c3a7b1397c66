/*
 * Roles a kingdom member can hold: king, officer or plain member.
 */
package com.brirerio.mod.npc.organization;

public enum KingdomRole {
    KING,
    OFFICER,
    MEMBER
}
