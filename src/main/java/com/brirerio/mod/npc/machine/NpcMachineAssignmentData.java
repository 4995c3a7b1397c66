/*
 * Holds one NPC's machine assignment and converts it to and from NBT. An NPC counts as assigned
 * only while a machine id is set. The crew role falls back to OPERATOR when it is cleared, passed
 * as null or missing from saved data, and the supply chest position stays optional throughout.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewRole;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Machine assignment data owned by one NPC: the assigned machine, the crew role
 * and an optional preferred supply chest.
 */
public final class NpcMachineAssignmentData {
    /**
     * Null means unassigned, and isAssigned checks only this field.
     */
    private UUID machineId;
    private MachineCrewRole crewRole = MachineCrewRole.OPERATOR;
    private BlockPos preferredSupplyChest;

    public boolean isAssigned() {
        return this.machineId != null;
    }

    public UUID getMachineId() {
        return this.machineId;
    }

    public MachineCrewRole getCrewRole() {
        return this.crewRole;
    }

    public BlockPos getPreferredSupplyChest() {
        return this.preferredSupplyChest;
    }

    public void setPreferredSupplyChest(BlockPos pos) {
        // Calling immutable() keeps a later change to a mutable position from moving the stored
        // chest.
        this.preferredSupplyChest = pos == null ? null : pos.immutable();
    }

    /**
     * A null role becomes OPERATOR and a null id leaves the NPC unassigned; unlike clear, this
     * keeps the preferred supply chest.
     */
    public void assign(UUID machineId, MachineCrewRole crewRole) {
        this.machineId = machineId;
        this.crewRole = crewRole == null ? MachineCrewRole.OPERATOR : crewRole;
    }

    public void clear() {
        this.machineId = null;
        this.crewRole = MachineCrewRole.OPERATOR;
        this.preferredSupplyChest = null;
    }

    /**
     * Absent machine id or chest fields are left out of the tag, while CrewRole is always written.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        if (this.machineId != null) {
            nbt.putUUID("MachineId", this.machineId);
        }
        nbt.putString("CrewRole", this.crewRole.serializedName());
        if (this.preferredSupplyChest != null) {
            nbt.putInt("PreferredSupplyX", this.preferredSupplyChest.getX());
            nbt.putInt("PreferredSupplyY", this.preferredSupplyChest.getY());
            nbt.putInt("PreferredSupplyZ", this.preferredSupplyChest.getZ());
        }
        return nbt;
    }

    public void readNbt(CompoundTag nbt) {
        // Every field is overwritten, so keys missing from the tag reset state instead of keeping
        // earlier values.
        if (nbt.hasUUID("MachineId")) {
            this.machineId = nbt.getUUID("MachineId");
        } else {
            this.machineId = null;
        }
        this.crewRole = nbt.contains("CrewRole", Tag.TAG_STRING)
                ? MachineCrewRole.fromSerializedName(nbt.getString("CrewRole"))
                : MachineCrewRole.OPERATOR;
        // The chest is restored only when all three coordinates are stored as ints; a partial set
        // yields no chest.
        if (nbt.contains("PreferredSupplyX", Tag.TAG_INT)
                && nbt.contains("PreferredSupplyY", Tag.TAG_INT)
                && nbt.contains("PreferredSupplyZ", Tag.TAG_INT)) {
            this.preferredSupplyChest = new BlockPos(
                    nbt.getInt("PreferredSupplyX"),
                    nbt.getInt("PreferredSupplyY"),
                    nbt.getInt("PreferredSupplyZ"));
        } else {
            this.preferredSupplyChest = null;
        }
    }
}
