/*
 * Extends the generic crew resource interface for NPCs, redeclaring its preferred-ammunition
 * getter to return an ItemStack.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewResourceAccess;

import net.minecraft.world.item.ItemStack;

/**
 * NPC-specific machine crew resource API.
 */
public interface NpcMachineResourceAccess extends MachineCrewResourceAccess {
    @Override
    ItemStack brireRio$getPreferredMachineAmmunition();
}
