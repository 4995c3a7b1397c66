package com.brirerio.mod.npc.entity;

/** Holds the hunger, shield and weapon-class speed contributions. */
final class MedievalSoldierModifierState {

    /**
     * NaN compares unequal to every value, itself included, so these read as unset until first
     * assigned.
     */
    double hungerSpeedPenalty = Double.NaN;
    boolean shieldSpeedPenaltyApplied;
    double weaponClassMultiplier = Double.NaN;

    MedievalSoldierModifierState() {
    }
}
