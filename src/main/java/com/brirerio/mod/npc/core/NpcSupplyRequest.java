/*
 * Classifies supply requests: any non-NONE value counts as running, and the two AUTO_ values are
 * automatic.
 */
package com.brirerio.mod.npc.core;

public enum NpcSupplyRequest {
	NONE,
	SUPPLY,
	AUTO_FOOD,
	AUTO_WEAPON;

	public boolean isRun() {
		return this != NONE;
	}

	public boolean isAutomatic() {
		return this == AUTO_FOOD || this == AUTO_WEAPON;
	}
}
