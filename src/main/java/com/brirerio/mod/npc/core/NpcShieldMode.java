/*
 * Lists shield stances with lowercase names; null, blank or unknown text resolves to AUTO.
 */
package com.brirerio.mod.npc.core;

import java.util.Locale;

public enum NpcShieldMode {
	AUTO,
	RAISED;

	public String serializedName() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	public static NpcShieldMode fromSerializedName(String value) {
		if (value == null || value.isBlank()) {
			return AUTO;
		}
		for (NpcShieldMode mode : values()) {
			// Matching is case-sensitive, so "Raised" falls back to AUTO.
			if (mode.serializedName().equals(value)) {
				return mode;
			}
		}
		return AUTO;
	}
}
