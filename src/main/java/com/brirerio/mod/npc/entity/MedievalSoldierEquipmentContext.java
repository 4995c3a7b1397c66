/*
 * Package-private contract for reading and replacing the item stack in each equipment slot, plus a
 * flag that records whether equipment evaluation is in progress.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

interface MedievalSoldierEquipmentContext {
    ItemStack equipmentStack(EquipmentSlot slot);

    void setEquipmentStack(EquipmentSlot slot, ItemStack stack);

    boolean equipmentEvaluationInProgress();

    void setEquipmentEvaluationInProgress(boolean inProgress);
}
