/*
 * Groups weapon kinds into ranged, spear-like and close-combat categories.
 */
package com.brirerio.mod.npc.core;

public enum NpcWeaponRole {
	NONE,
	SWORD,
	AXE,
	SPEAR,
	POLEARM,
	HEAVY_MELEE,
	BOW,
	CROSSBOW,
	PICKAXE,
	HOE;

	public boolean isRanged() {
		return this == BOW || this == CROSSBOW;
	}

	public boolean isSpearLike() {
		return this == SPEAR || this == POLEARM;
	}

	public boolean isCloseCombat() {
		// NONE, PICKAXE and HOE fall in no category.
		return this == SWORD || this == AXE || this.isSpearLike() || this == HEAVY_MELEE;
	}
}
