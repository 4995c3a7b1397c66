/*
 * Describes one target for a machine's attack: an entity, a block position or a bare point, each
 * with a category, an aim point and a long key derived from what it is. Each of the three
 * factories fills entityId, blockPos or neither, so the is-checks below can tell the kinds apart.
 */
package com.brirerio.mod.machine.core;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record MachineCombatTarget(
        @Nullable UUID entityId,
        @Nullable BlockPos blockPos,
        MachineTargetCategory category,
        Vec3 aimPoint,
        long stableKey
) {
    /**
     * The key is the UUID's two halves XORed together, so the same entity always yields the same
     * key.
     */
    public static MachineCombatTarget entity(Entity target, MachineTargetCategory category, Vec3 aimPoint) {
        UUID id = target.getUUID();
        return new MachineCombatTarget(id, null, category, aimPoint,
                id.getMostSignificantBits() ^ id.getLeastSignificantBits());
    }

    /**
     * Stores an immutable copy so a mutable position passed in cannot change the record later, and
     * keys on the packed position long.
     */
    public static MachineCombatTarget block(BlockPos pos, MachineTargetCategory category, Vec3 aimPoint) {
        long stable = pos.asLong();
        return new MachineCombatTarget(null, pos.immutable(), category, aimPoint, stable);
    }

    /**
     * Points default to the FORTIFICATIONS category. The key mixes the raw bit patterns of the
     * coordinates, with y rotated by 21 bits and z by 42, so permuting the coordinates usually
     * changes the key instead of cancelling under XOR.
     */
    public static MachineCombatTarget point(Vec3 point) {
        long x = Double.doubleToLongBits(point.x);
        long y = Double.doubleToLongBits(point.y);
        long z = Double.doubleToLongBits(point.z);
        return new MachineCombatTarget(null, null, MachineTargetCategory.FORTIFICATIONS, point,
                x ^ Long.rotateLeft(y, 21) ^ Long.rotateLeft(z, 42));
    }

    public boolean isEntity() {
        return entityId != null;
    }

    public boolean isBlock() {
        return blockPos != null;
    }

    public boolean isPoint() {
        return entityId == null && blockPos == null && aimPoint != null;
    }
}
