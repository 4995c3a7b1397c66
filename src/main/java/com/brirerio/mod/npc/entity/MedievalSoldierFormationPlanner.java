/*
 * Turns a group of soldiers into per-soldier standing points for a formation. Both public entry
 * points sort a copy of the soldiers by UUID string and pick an anchor: averaged command anchors
 * or positions, or the block above a move target. They then hand off to plan, which keeps each
 * soldier's valid existing slot, fills the rest, rotates layout offsets by the yaw and snaps each
 * point to a nearby standable block. A reserved-feet set shared within one call keeps two soldiers
 * off the same block. Free formation at a move target uses square rings instead of a layout.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcFormationLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Builds formation movement slots around the group's current or tactical anchor, or around a move target. */
public final class MedievalSoldierFormationPlanner {
    /**
     * One planned result: the soldier, its slot number (the UUID-order index for free gathering),
     * and the point to walk to, which is a block's bottom centre or the raw point when no
     * standable block was found.
     */
    public record Assignment(MedievalSoldierEntity soldier, int slot, Vec3 target) {}

    private MedievalSoldierFormationPlanner() {}

    /** Plans formation slots around the averaged tactical anchor, or the soldiers' average position if none is set. */
    public static List<Assignment> planAroundCurrentOrTacticalAnchor(ServerLevel world,
            List<MedievalSoldierEntity> soldiers, NpcFormation formation, float fallbackYaw) {
        // A FREE formation has no layout to plan, so callers get an empty list, the same as for
        // missing input.
        if (world == null || soldiers == null || soldiers.isEmpty() || formation == NpcFormation.FREE) return List.of();
        List<MedievalSoldierEntity> ordered = new ArrayList<>(soldiers);
        // Sorting a copy by UUID string makes slot filling and the choice of facing soldier
        // independent of the caller's list order, and leaves the caller's list untouched.
        ordered.sort(Comparator.comparing(s -> s.getUUID().toString()));
        Vec3 anchor = resolveGroupAnchor(ordered);
        // Facing comes from the first soldier in UUID order, falling back to the given yaw.
        float yaw = ordered.get(0).getFormationFacingYaw(fallbackYaw);
        return plan(world, ordered, formation, anchor, yaw);
    }

    /** Converts a multi-select move into formation slots around one destination, with a ring layout for free formation. */
    public static List<Assignment> planAtMoveTarget(ServerLevel world, List<MedievalSoldierEntity> soldiers,
            BlockPos base, float fallbackYaw) {
        if (world == null || soldiers == null || soldiers.isEmpty() || base == null) return List.of();
        List<MedievalSoldierEntity> ordered = new ArrayList<>(soldiers);
        ordered.sort(Comparator.comparing(s -> s.getUUID().toString()));
        // If any soldier's formation differs from the first one's, commonFormation reports FREE
        // and the group gathers in rings instead of a shared layout.
        NpcFormation formation = commonFormation(ordered);
        if (formation == NpcFormation.FREE) {
            List<Assignment> free = new ArrayList<>(ordered.size());
            Set<Long> reservedFeet = new HashSet<>();
            // The anchor is the bottom centre of the block above base, so soldiers stand on top of
            // the targeted block.
            Vec3 anchor = Vec3.atBottomCenterOf(base.above());
            for (int i = 0; i < ordered.size(); i++) {
                // Free units use fixed ring offsets around the destination.
                int[] off = freeGatherOffset(i);
                // Ring cells are 1.75 blocks apart; e.g. index 0 gets offset (-1, -1), so raw is
                // anchor + (-1.75, 0, -1.75). The anchor cell itself is never used.
                Vec3 raw = new Vec3(anchor.x + off[0] * 1.75, anchor.y, anchor.z + off[1] * 1.75);
                Vec3 resolved = resolveStandingPoint(world, ordered.get(i), raw, reservedFeet);
                // Reserving the chosen block before the next soldier is resolved makes later
                // soldiers skip it.
                reserve(reservedFeet, resolved);
                free.add(new Assignment(ordered.get(i), i, resolved));
            }
            return free;
        }
        float yaw = ordered.get(0).getFormationFacingYaw(fallbackYaw);
        return plan(world, ordered, formation, Vec3.atBottomCenterOf(base.above()), yaw);
    }

    /**
     * Walks each square ring in turn: along z = -ring from x = -ring to ring, then along x = ring,
     * back along z = ring, and up x = -ring, counting cells until the requested index. Ring r
     * holds 8r cells, so indices 0–7 fill ring 1 and 8–23 fill ring 2. Negative slots count as 0,
     * and indices beyond ring 63 get (0, 1).
     */
    private static int[] freeGatherOffset(int slot) {
        int wanted = Math.max(0, slot);
        int seen = 0;
        for (int ring = 1; ring < 64; ring++) {
            for (int x = -ring; x <= ring; x++) if (seen++ == wanted) return new int[]{x, -ring};
            for (int z = -ring + 1; z <= ring; z++) if (seen++ == wanted) return new int[]{ring, z};
            for (int x = ring - 1; x >= -ring; x--) if (seen++ == wanted) return new int[]{x, ring};
            for (int z = ring - 1; z >= -ring + 1; z--) if (seen++ == wanted) return new int[]{-ring, z};
        }
        return new int[]{0, 1};
    }

    /**
     * Returns the shared formation only when every soldier has the same one; a mixed, null or
     * empty group counts as FREE.
     */
    public static NpcFormation commonFormation(List<MedievalSoldierEntity> soldiers) {
        if (soldiers == null || soldiers.isEmpty()) return NpcFormation.FREE;
        NpcFormation first = soldiers.get(0).getFormation();
        for (MedievalSoldierEntity soldier : soldiers) if (soldier.getFormation() != first) return NpcFormation.FREE;
        return first;
    }

    private static List<Assignment> plan(ServerLevel world, List<MedievalSoldierEntity> ordered, NpcFormation formation,
            Vec3 anchor, float yawDegrees) {
        int count = ordered.size();
        double yaw = Math.toRadians(yawDegrees);
        // Forward and right axes derived from the yaw; the right axis is +X at yaw 0.
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw), rightZ = Math.sin(yaw);
        // The widest soldier's footprint sets spacing for everyone, while spacing multipliers are
        // averaged; e.g. footprints 1.0 and 1.5 with multipliers 1.0 and 1.2 give 2.2 × 1.5 × 1.1
        // = 3.63 blocks.
        double footprint = ordered.stream().mapToDouble(MedievalSoldierEntity::getFormationFootprintMultiplier).max().orElse(1.0);
        double spacingMultiplier = ordered.stream().mapToDouble(MedievalSoldierEntity::getFormationSpacingMultiplier).average().orElse(1.0);
        double spacing = 2.2 * footprint * spacingMultiplier;
        boolean[] occupied = new boolean[count];
        int[] assignedSlots = new int[count];
        Arrays.fill(assignedSlots, -1);
        // Keep valid current slots first, then fill the remaining soldiers into the lowest free slots.
        for (int i = 0; i < count; i++) {
            int currentSlot = ordered.get(i).getFormationSlot();
            // Only slots in 0..count-1 are kept, so a soldier whose old slot is beyond a shrunken
            // group is re-slotted; when two soldiers claim one slot, the earlier in UUID order
            // keeps it.
            int current = currentSlot >= 0 && currentSlot < count ? currentSlot : -1;
            if (current >= 0 && !occupied[current]) { assignedSlots[i] = current; occupied[current] = true; }
        }
        // Unassigned soldiers take the lowest unoccupied slots in UUID order; since slots and
        // soldiers are equal in number, each of them finds a free one.
        int nextFree = 0;
        for (int i = 0; i < count; i++) {
            if (assignedSlots[i] >= 0) continue;
            while (nextFree < count && occupied[nextFree]) nextFree++;
            if (nextFree >= count) break;
            assignedSlots[i] = nextFree;
            occupied[nextFree] = true;
        }
        List<Assignment> result = new ArrayList<>(count);
        Set<Long> reservedFeet = new HashSet<>();
        for (int i = 0; i < count; i++) {
            MedievalSoldierEntity soldier = ordered.get(i);
            int slot = assignedSlots[i] >= 0 ? assignedSlots[i] : i;
            // The layout gives a back and lateral offset for this slot from the formation, group
            // size and spacing.
            NpcFormationLayout.Offset offset = NpcFormationLayout.offset(formation, slot, count, spacing);
            // Back offsets move opposite the facing direction and lateral offsets along the right
            // axis; e.g. at yaw 0 a back of 2.2 gives anchor.z - 2.2. Height stays at the anchor
            // and is corrected by the standable search.
            Vec3 raw = new Vec3(anchor.x - forwardX * offset.back() + rightX * offset.lateral(),
                    anchor.y,
                    anchor.z - forwardZ * offset.back() + rightZ * offset.lateral());
            Vec3 resolved = resolveStandingPoint(world, soldier, raw, reservedFeet);
            reserve(reservedFeet, resolved);
            result.add(new Assignment(soldier, slot, resolved));
        }
        return result;
    }

    /**
     * Averages command anchors only over soldiers that have one; e.g. anchors at x = 10 and x = 20
     * plus a soldier without one give x = 15. With no anchors at all it averages every soldier's
     * position, which needs the non-empty list the callers guarantee.
     */
    private static Vec3 resolveGroupAnchor(List<MedievalSoldierEntity> ordered) {
        double x = 0, y = 0, z = 0; int tactical = 0;
        for (MedievalSoldierEntity soldier : ordered) {
            Vec3 intended = soldier.getFormationCommandAnchor();
            if (intended != null) { x += intended.x; y += intended.y; z += intended.z; tactical++; }
        }
        if (tactical > 0) return new Vec3(x / tactical, y / tactical, z / tactical);
        for (MedievalSoldierEntity soldier : ordered) { x += soldier.getX(); y += soldier.getY(); z += soldier.getZ(); }
        return new Vec3(x / ordered.size(), y / ordered.size(), z / ordered.size());
    }

    /**
     * First tries the raw block and its eight neighbours at the same height, then one up, one
     * down, two up and two down, so a level spot wins over a height change. If none fits, it scans
     * square perimeters of radius 2 to 6 at the raw height only.
     */
    private static Vec3 resolveStandingPoint(ServerLevel world, MedievalSoldierEntity soldier, Vec3 raw, Set<Long> reservedFeet) {
        BlockPos base = BlockPos.containing(raw);
        int[][] horizontal = {{0,0},{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
        int[] vertical = {0, 1, -1, 2, -2};
        for (int dy : vertical)
            for (int[] off : horizontal) {
                BlockPos feet = base.offset(off[0], dy, off[1]);
                if (isStandable(world, soldier, feet) && !reservedFeet.contains(feet.asLong())) return new Vec3(feet.getX() + .5, feet.getY(), feet.getZ() + .5);
            }
        // Search expanding square rings before falling back to the raw, possibly unsafe point.
        for (int radius = 2; radius <= 6; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z : new int[]{-radius, radius}) {
                BlockPos feet = base.offset(x, 0, z);
                if (isStandable(world, soldier, feet) && !reservedFeet.contains(feet.asLong())) return Vec3.atBottomCenterOf(feet);
            }
            for (int z = -radius + 1; z < radius; z++) for (int x : new int[]{-radius, radius}) {
                BlockPos feet = base.offset(x, 0, z);
                if (isStandable(world, soldier, feet) && !reservedFeet.contains(feet.asLong())) return Vec3.atBottomCenterOf(feet);
            }
        }
        // The caller still reserves this raw point's block, so later soldiers avoid it too.
        return raw;
    }

    /**
     * Stores the containing block as a packed long, so nearby targets inside one block collide
     * while exact coordinates don't matter.
     */
    private static void reserve(Set<Long> reservedFeet, Vec3 target) {
        if (reservedFeet != null && target != null) reservedFeet.add(BlockPos.containing(target).asLong());
    }

    /**
     * A feet block is standable when it and the block above have empty collision shapes and the
     * block below has a non-empty one: two blocks of clearance over a solid floor.
     */
    private static boolean isStandable(ServerLevel world, MedievalSoldierEntity soldier, BlockPos feet) {
        if (!world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) return false;
        if (!world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()) return false;
        if (world.getBlockState(feet.below()).getCollisionShape(world, feet.below()).isEmpty()) return false;
        // Mounted soldiers additionally need at least two solid blocks beside the floor block.
        if (soldier != null && soldier.isPassenger()) {
            BlockPos floor = feet.below();
            int solidNeighbors = 0;
            // Checks the four horizontal neighbours of the floor block, so a mounted soldier needs
            // at least half of them solid.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos side = floor.relative(d);
                if (!world.getBlockState(side).getCollisionShape(world, side).isEmpty()) solidNeighbors++;
            }
            return solidNeighbors >= 2;
        }
        return true;
    }
}
