/*
 * Lists target priorities with stored names for round-tripping; null or unknown text resolves to
 * CLOSEST.
 */
package com.brirerio.mod.npc.core;

public enum NpcTargetPriority {
	CLOSEST("closest"),
	INFANTRY("infantry"),
	CAVALRY("cavalry"),
	SIEGE_WEAPONS("siege_weapons"),
	SHIPS("ships");

	private final String serializedName;

	NpcTargetPriority(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return this.serializedName;
	}

	public static NpcTargetPriority fromSerializedName(String value) {
		if (value == null) {
			return CLOSEST;
		}
		for (NpcTargetPriority priority : values()) {
			// Matching ignores case, so "SHIPS" resolves to SHIPS; blank text simply matches
			// nothing.
			if (priority.serializedName.equalsIgnoreCase(value)) {
				return priority;
			}
		}
		return CLOSEST;
	}
}
