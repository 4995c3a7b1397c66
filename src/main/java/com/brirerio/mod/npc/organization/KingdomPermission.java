package com.brirerio.mod.npc.organization;

/**
 * Checked through KingdomData.hasPermission against an actor's player id.
 */
public enum KingdomPermission {
    RENAME_KINGDOM,
    CHANGE_MAIN_ORDER,
    MANAGE_MEMBERS,
    /** Set diplomatic stances toward other organizations. */
    MANAGE_DIPLOMACY,
    MINT_SIGIL,
    ADMINISTER_CASTLE,
    RECRUIT
}
