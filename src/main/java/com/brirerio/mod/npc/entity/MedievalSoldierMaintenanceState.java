/*
 * Groups a soldier's dirty flags and cached results as mutable package-private fields, with no
 * logic of its own.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.item.Item;

/**
 * Maintenance flags and caches of a soldier.
 */
final class MedievalSoldierMaintenanceState {

    /**
     * Dirty flags start true, so a new instance is marked as needing every refresh.
     */
    boolean equipmentDirty = true;
    boolean applyingEquipmentEvaluation;
    Item lastObservedMainHandItem;

    boolean registryDirty = true;
    boolean organizationRemovalCleaned;

    boolean organizationDirty = true;
    boolean cachedHasFood;
    boolean automaticWeaponReplacementNeeded;
    boolean inventoryCacheDirty = true;

    MedievalSoldierMaintenanceState() {
    }
}
