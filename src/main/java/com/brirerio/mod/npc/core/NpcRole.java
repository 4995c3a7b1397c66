/*
 * Defines the NPC roles and converts them to and from lowercase names or ordinal positions,
 * falling back to SWORDSMAN on any unmatched input.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

public enum NpcRole {
	RECRUIT,
	SWORDSMAN,
	AXEMAN,
	ARCHER,
	CROSSBOWMAN,
	SPEARMAN,
	CANNONEER,
	ENGINEER,
	KNIGHT,
	MOUNTED_ARCHER,
	MOUNTED_KNIGHT,
	QUARTERMASTER,
	SCOUT;

	public String serializedName() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	public static NpcRole fromOrdinal(int ordinal) {
		NpcRole[] roles = values();
		// Out-of-range ordinals, such as -1 or 13, yield SWORDSMAN rather than throwing.
		return ordinal >= 0 && ordinal < roles.length ? roles[ordinal] : SWORDSMAN;
	}

	public static NpcRole fromSerializedName(String value) {
		if (value == null || value.isBlank()) {
			return SWORDSMAN;
		}
		for (NpcRole role : values()) {
			if (role.serializedName().equals(value)) {
				return role;
			}
		}
		return SWORDSMAN;
	}
}
