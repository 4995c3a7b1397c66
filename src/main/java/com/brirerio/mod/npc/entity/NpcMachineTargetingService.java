/*
 * Picks, re-checks and steadies the targets an NPC-operated siege machine aims at, and checks
 * whether a shot along the machine's projectile path would be safe and unblocked. acquire tries
 * the operator's commanded target first, then the operator's current target, then a previously
 * preferred target, and only then scans nearby living entities, hostile machines and hostile
 * fortifications, choosing the one with the lowest score. stabilizeAndLead turns a chosen target
 * into an aim point, leading moving entities and keeping the old aim point while the machine can
 * still solve it. Every successful acquisition is recorded in NpcMachineTargetSaturationManager,
 * and score reads that same shared record back to steer machines away from targets others already
 * engage. isFireCorridorClear, isProjectilePathTerrainClear and firstProjectileTerrainHit all walk
 * the segments of the list the machine returns from brireRio$getNpcProjectilePath.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineFortificationTargetRegistry;
import com.brirerio.mod.machine.core.MachineTargetCategory;
import com.brirerio.mod.machine.core.MachineTargetProfile;
import com.brirerio.mod.npc.machine.NpcMachineFireDiscipline;
import com.brirerio.mod.npc.machine.NpcMachineTargetSaturationManager;
import com.brirerio.mod.npc.organization.KingdomRelationPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder of static helpers; the private constructor keeps it from being instantiated.
 */
final class NpcMachineTargetingService {
    private NpcMachineTargetingService() {
    }

    /**
     * Result of stabilizeAndLead: trackedAimPoint is the same point stored as the target's
     * aimPoint, except on the early return, where the target comes back unchanged beside the
     * caller's previous aim point.
     */
    record StabilizedTarget(
            MachineCombatTarget target,
            Vec3 trackedAimPoint
    ) {
    }

    /**
     * Builds an aim point in three stages: a led and block-centred point, a fallback raw lead if
     * that point has no valid solution, and finally the previous aim point if it still solves.
     * Lead ticks are distance × 0.18 clamped to 3–18: at 20 blocks that is 3.6 ticks, at 5 blocks
     * 0.9 is raised to 3, at 120 blocks 21.6 is capped at 18. A target moving 0.2 blocks per tick
     * horizontally at 20 blocks is therefore aimed 0.72 blocks ahead.
     */
    static StabilizedTarget stabilizeAndLead(
            ServerLevel world,
            BrireRioOperable machine,
            MachineCombatTarget target,
            Vec3 previousAimPoint
    ) {
        // Nothing can be computed without a target, its aim point and the machine, so the caller
        // gets back exactly what it passed in, and the target in the result may be null.
        if (target == null || target.aimPoint() == null || machine == null) {
            return new StabilizedTarget(target, previousAimPoint);
        }
        Vec3 desired = target.aimPoint();
        if (world != null && target.entityId() != null) {
            Entity entity = world.getEntity(target.entityId());
            if (entity != null && !entity.isRemoved()) {
                Vec3 velocity = entity.getDeltaMovement();
                Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
                // Horizontal speeds of 0.025 blocks per tick or less are not led, so nearly
                // stationary targets are not pushed off their position; vertical motion is never
                // led.
                if (horizontalVelocity.length() > 0.025D) {
                    // Lead moving targets by a number of ticks that grows with distance
                    double distance = machine.brireRio$getNpcAimOrigin().distanceTo(desired);
                    double leadTicks = Mth.clamp(distance * 0.18D, 3.0D, 18.0D);
                    desired = desired.add(horizontalVelocity.scale(leadTicks));
                }
                // Snap to the block column center so the aim does not jitter
                desired = new Vec3(Math.floor(desired.x) + 0.5D, desired.y, Math.floor(desired.z) + 0.5D);
            }
        }

        Vec3 candidate = desired;
        MachineCombatTarget snappedTarget = new MachineCombatTarget(
                target.entityId(), target.blockPos(), target.category(), candidate, target.stableKey()
        );
        // The snapped point has no valid solution, so the point is rebuilt from the untouched aim
        // point using the full horizontal velocity with no speed threshold and no snapping; this
        // fallback is not itself tested for solvability.
        if (!hasUsableAim(machine, snappedTarget)) {
            candidate = target.aimPoint();
            if (world != null && target.entityId() != null) {
                Entity entity = world.getEntity(target.entityId());
                if (entity != null && !entity.isRemoved()) {
                    Vec3 velocity = entity.getDeltaMovement();
                    double distance = machine.brireRio$getNpcAimOrigin().distanceTo(candidate);
                    double leadTicks = Mth.clamp(distance * 0.18D, 3.0D, 18.0D);
                    candidate = candidate.add(velocity.x * leadTicks, 0.0D, velocity.z * leadTicks);
                }
            }
        }

        // Keep the previous aim point while it still yields a usable solution
        Vec3 accepted = previousAimPoint;
        // Once a previous aim point exists it is kept for as long as the machine can solve it,
        // however far the new candidate has moved; the aim only switches when the old point stops
        // resolving or was null.
        if (accepted == null || !hasUsableAim(machine, new MachineCombatTarget(
                target.entityId(), target.blockPos(), target.category(), accepted, target.stableKey()
        ))) {
            accepted = candidate;
        }
        return new StabilizedTarget(new MachineCombatTarget(
                target.entityId(), target.blockPos(), target.category(), accepted, target.stableKey()
        ), accepted);
    }

    /**
     * Returns null when world, operator or machine is null, when the machine has no profile or
     * accepts no category, or when nothing passes the checks. Each branch that returns a target
     * first notes it with the saturation manager under the machine's UUID.
     */
    static MachineCombatTarget acquire(
            ServerLevel world,
            MedievalSoldierEntity operator,
            BrireRioOperable machine,
            MachineCombatTarget preferred
    ) {
        if (world == null || operator == null || machine == null) {
            return null;
        }

        MachineTargetProfile profile = machine.brireRio$getTargetProfile();
        if (profile == null || profile.categories().isEmpty()) {
            return null;
        }

        // The targeting range never drops below 4 blocks, even if the machine reports less.
        double range = Math.max(4.0D, machine.brireRio$getNpcTargetingRange());
        LivingEntity commanded = operator.getTarget();
        // Commanded targets go first, but they still have to pass the category, range, legality
        // and line checks in isLivingCandidate plus a valid aim solution.
        if (operator.isCommandedCombatTarget(commanded) && commanded != null && isLivingCandidate(operator, machine, profile, commanded, range)) {
            MachineTargetCategory category = classifyLiving(commanded);
            // Living entities are aimed at 55% of their height above their feet; a 1.8-block
            // entity is aimed 0.99 blocks up.
            MachineCombatTarget selected = MachineCombatTarget.entity(
                    commanded,
                    category,
                    commanded.position().add(0.0D, commanded.getBbHeight() * 0.55D, 0.0D)
            );
            if (hasUsableAim(machine, selected)) {
                NpcMachineTargetSaturationManager.note(world, machine.asEntity().getUUID(), selected);
                return selected;
            }
        }
        // The same getTarget() result is checked again without the commanded condition, so a
        // current target that is not commanded still outranks the preferred target and the area
        // scan.
        LivingEntity current = operator.getTarget();
        if (current != null && isLivingCandidate(operator, machine, profile, current, range)) {
            MachineTargetCategory category = classifyLiving(current);
            MachineCombatTarget selected = MachineCombatTarget.entity(
                    current,
                    category,
                    current.position().add(0.0D, current.getBbHeight() * 0.55D, 0.0D)
            );
            if (hasUsableAim(machine, selected)) {
                NpcMachineTargetSaturationManager.note(world, machine.asEntity().getUUID(), selected);
                return selected;
            }
        }
        // The preferred target is revalidated against its current state, then refreshed so its aim
        // point follows where the entity or block is now.
        if (preferred != null && isStillValid(world, operator, machine, profile, preferred, range)) {
            MachineCombatTarget selected = refresh(world, preferred);
            if (hasUsableAim(machine, selected)) {
                NpcMachineTargetSaturationManager.note(world, machine.asEntity().getUUID(), selected);
                return selected;
            }
        }

        ArrayList<MachineCombatTarget> candidates = new ArrayList<>();
        Entity machineEntity = machine.asEntity();
        // The box is inflated by the range on every axis, so its corners reach past the range;
        // isWithinEngagementEnvelope cuts results back to a sphere around the machine.
        AABB search = machineEntity.getBoundingBox().inflate(range);

        // The filter runs isLivingCandidate, including a line-of-sight ray cast, for every living
        // entity in the box, so entities are rejected before a MachineCombatTarget is built.
        for (LivingEntity living : world.getEntitiesOfClass(
                LivingEntity.class,
                search,
                candidate -> isLivingCandidate(operator, machine, profile, candidate, range)
        )) {
            MachineCombatTarget candidate = MachineCombatTarget.entity(
                    living,
                    classifyLiving(living),
                    living.position().add(0.0D, living.getBbHeight() * 0.55D, 0.0D)
            );
            if (hasUsableAim(machine, candidate)) {
                candidates.add(candidate);
            }
        }

        // Machines are not covered by isLivingCandidate, so hostility, the range envelope and the
        // line of sight are tested here one by one; machines whose kingdom is unknown are skipped.
        if (profile.accepts(MachineTargetCategory.SIEGE_WEAPONS)) {
            for (Entity entity : world.getEntities(
                    machineEntity,
                    search,
                    candidate -> candidate instanceof BrireRioOperable && candidate != machineEntity
            )) {
                BrireRioOperable other = (BrireRioOperable) entity;
                if (!isHostileMachine(operator, machine, other)) {
                    continue;
                }
                Vec3 aim = entity.getBoundingBox().getCenter();
                if (!isWithinEngagementEnvelope(machine, aim, range)) {
                    continue;
                }
                MachineCombatTarget target = MachineCombatTarget.entity(entity, MachineTargetCategory.SIEGE_WEAPONS, aim);
                if (hasUsableAim(machine, target) && hasClearLine(world, machine, target)) {
                    candidates.add(target);
                }
            }
        }

        if (profile.accepts(MachineTargetCategory.FORTIFICATIONS)) {
            BlockPos center = machineEntity.blockPosition();
            // Fortifications come from the registry's loaded entries within range of the machine's
            // block position and are aimed at their block centre.
            for (MachineFortificationTargetRegistry.Entry entry : MachineFortificationTargetRegistry.loadedWithin(world, center, range)) {
                if (!isHostileFortification(world, operator, entry)) {
                    continue;
                }
                Vec3 aim = Vec3.atCenterOf(entry.pos());
                if (!isWithinEngagementEnvelope(machine, aim, range)) {
                    continue;
                }
                MachineCombatTarget target = MachineCombatTarget.block(entry.pos(), MachineTargetCategory.FORTIFICATIONS, aim);
                if (hasUsableAim(machine, target) && hasClearLine(world, machine, target)) {
                    candidates.add(target);
                }
            }
        }

        // Lowest score wins. Score is recomputed on each comparison, including the saturation
        // count lookup, and an empty candidate list gives null.
        MachineCombatTarget selected = candidates.stream()
                .min(Comparator.comparingDouble(scored -> score(world, operator, machine, scored)))
                .orElse(null);
        if (selected != null) {
            NpcMachineTargetSaturationManager.note(world, machine.asEntity().getUUID(), selected);
        }
        return selected;
    }

    /**
     * Machines that do not need direct sight always pass. Otherwise a ray from the aim origin to
     * the aim point stops at block colliders and ignores fluids; it counts as clear if it misses
     * or stops within 1.5 blocks of an entity aim point or 2.25 blocks of a block aim point. Block
     * targets need the larger margin because the ray hits the target block's own faces, up to
     * about 0.87 blocks from its centre.
     */
    static boolean hasClearLine(ServerLevel world, BrireRioOperable machine, MachineCombatTarget target) {
        if (world == null || machine == null || target == null || target.aimPoint() == null) {
            return false;
        }
        if (!machine.brireRio$requiresDirectNpcLineOfSight()) {
            return true;
        }
        Vec3 start = machine.brireRio$getNpcAimOrigin();
        Vec3 end = target.aimPoint();
        HitResult hit = world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, machine.asEntity()));
        double tolerance = target.isBlock() ? 2.25D : 1.5D;
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(end) <= tolerance * tolerance;
    }

    /**
     * False on any null input, an invalid solution, or a path of fewer than two points. Each path
     * segment is searched for friendly living entities and for machines of a friendly kingdom
     * lying near the segment; afterwards the impact zone around the aim point is searched the same
     * way. The target itself is skipped everywhere, and the first friendly found blocks the shot.
     */
    static boolean isFireCorridorClear(
            ServerLevel world,
            MedievalSoldierEntity operator,
            BrireRioOperable machine,
            MachineCombatTarget target,
            MachineAimSolution solution
    ) {
        if (world == null || operator == null || machine == null || target == null || solution == null || !solution.valid()) {
            return false;
        }
        List<Vec3> path = machine.brireRio$getNpcProjectilePath(target, solution);
        if (path == null || path.size() < 2) {
            return false;
        }

        java.util.UUID ownKingdom = operator.getNpcIdentity().getKingdomId();
        for (int index = 1; index < path.size(); index++) {
            Vec3 start = path.get(index - 1);
            Vec3 end = path.get(index);
            if (start == null || end == null) {
                continue;
            }

            // The inflated box is only a coarse filter; isNearSegment then keeps entities whose
            // box centre is within 1.1 blocks (living) or 1.3 blocks (machines) of the actual
            // segment.
            AABB corridor = new AABB(start, end).inflate(0.95D);
            for (LivingEntity living : world.getEntitiesOfClass(
                    LivingEntity.class,
                    corridor,
                    candidate -> candidate.isAlive() && candidate != operator
            )) {
                if (target.entityId() != null && target.entityId().equals(living.getUUID())) {
                    continue;
                }
                if (!isNearSegment(living.getBoundingBox().getCenter(), start, end, 1.1D)) {
                    continue;
                }
                if (operator.isFriendlyCombatEntity(living)) {
                    return false;
                }
            }

            for (Entity entity : world.getEntities(
                    machine.asEntity(),
                    corridor,
                    candidate -> candidate instanceof BrireRioOperable && candidate != machine.asEntity()
            )) {
                if (target.entityId() != null && target.entityId().equals(entity.getUUID())) {
                    continue;
                }
                if (!isNearSegment(entity.getBoundingBox().getCenter(), start, end, 1.3D)) {
                    continue;
                }
                BrireRioOperable other = (BrireRioOperable) entity;
                java.util.UUID otherKingdom = other.brireRio$getKingdomId();
                // A machine blocks the shot only when both kingdoms are known and friendly, so
                // machines with no kingdom never block it.
                if (ownKingdom != null && otherKingdom != null && KingdomRelationPolicy.areFriendly(world, ownKingdom, otherKingdom)) {
                    return false;
                }
            }
        }

        // A negative radius is treated as zero, and a zero radius skips the impact-zone check.
        double impactRadius = Math.max(0.0D, machine.brireRio$getNpcImpactSafetyRadius(target));
        if (impactRadius > 0.0D && target.aimPoint() != null) {
            AABB impact = new AABB(target.aimPoint(), target.aimPoint()).inflate(impactRadius);
            for (LivingEntity living : world.getEntitiesOfClass(
                    LivingEntity.class,
                    impact,
                    candidate -> candidate.isAlive() && candidate != operator
            )) {
                if (target.entityId() != null && target.entityId().equals(living.getUUID())) {
                    continue;
                }
                if (operator.isFriendlyCombatEntity(living)) {
                    return false;
                }
            }
            // Unlike the corridor loop, machines in the impact box are not filtered by distance to
            // a segment; any friendly machine in the box blocks the shot.
            for (Entity entity : world.getEntities(
                    machine.asEntity(),
                    impact,
                    candidate -> candidate instanceof BrireRioOperable && candidate != machine.asEntity()
            )) {
                if (target.entityId() != null && target.entityId().equals(entity.getUUID())) {
                    continue;
                }
                BrireRioOperable other = (BrireRioOperable) entity;
                java.util.UUID otherKingdom = other.brireRio$getKingdomId();
                if (ownKingdom != null && otherKingdom != null && KingdomRelationPolicy.areFriendly(world, ownKingdom, otherKingdom)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first segment whose ray hits terrain decides the result. For entity targets any terrain
     * hit means blocked; for block or point targets a hit within 2.25 blocks of the aim point
     * (5.0625 is 2.25 squared) is accepted, so a hit 2 blocks from the aim point passes and one
     * 2.5 blocks away fails.
     */
    static boolean isProjectilePathTerrainClear(
            ServerLevel world,
            BrireRioOperable machine,
            MachineCombatTarget target,
            MachineAimSolution solution
    ) {
        if (world == null || machine == null || target == null || solution == null || !solution.valid()) {
            return false;
        }
        List<Vec3> path = machine.brireRio$getNpcProjectilePath(target, solution);
        if (path == null || path.size() < 2) {
            return false;
        }

        Vec3 targetPoint = target.aimPoint();
        for (int index = 1; index < path.size(); index++) {
            Vec3 start = path.get(index - 1);
            Vec3 end = path.get(index);
            HitResult hit = world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, machine.asEntity()));
            if (hit.getType() == HitResult.Type.MISS) {
                continue;
            }
            // A block hit counts as clear only when it lands close to a block or point target
            if ((target.isBlock() || target.isPoint())
                    && targetPoint != null
                    && hit.getLocation().distanceToSqr(targetPoint) <= 5.0625D) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Walks the same path as isProjectilePathTerrainClear and returns its first terrain hit, or
     * null when there is no valid path or the path reaches its end without one.
     */
    static BlockHitResult firstProjectileTerrainHit(
            ServerLevel world,
            BrireRioOperable machine,
            MachineCombatTarget target,
            MachineAimSolution solution
    ) {
        if (world == null || machine == null || target == null || solution == null || !solution.valid()) {
            return null;
        }
        List<Vec3> path = machine.brireRio$getNpcProjectilePath(target, solution);
        // A path with fewer than two points is not rejected here, but with one point the loop
        // never runs and the result is null.
        if (path == null) {
            return null;
        }
        for (int index = 1; index < path.size(); index++) {
            BlockHitResult hit = world.clip(new ClipContext(path.get(index - 1), path.get(index), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, machine.asEntity()));
            if (hit.getType() != HitResult.Type.MISS) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Refreshes the target and requires its current aim point to lie in the engagement envelope,
     * then checks by kind. Point targets only need a valid aim solution. Entities use the
     * living-candidate rules or the hostile-machine rules, and any other kind of entity is
     * rejected. Blocks must still be a registered hostile fortification with a clear line.
     */
    static boolean isStillValid(
            ServerLevel world,
            MedievalSoldierEntity operator,
            BrireRioOperable machine,
            MachineTargetProfile profile,
            MachineCombatTarget target,
            double range
    ) {
        MachineCombatTarget refreshed = refresh(world, target);
        if (refreshed == null) {
            return false;
        }
        if (!isWithinEngagementEnvelope(machine, refreshed.aimPoint(), range)) {
            return false;
        }
        if (refreshed.isPoint()) {
            return hasUsableAim(machine, refreshed);
        }
        if (refreshed.isEntity()) {
            Entity entity = world.getEntity(refreshed.entityId());
            if (entity instanceof LivingEntity living) {
                return isLivingCandidate(operator, machine, profile, living, range);
            }
            if (entity instanceof BrireRioOperable other) {
                return profile.accepts(MachineTargetCategory.SIEGE_WEAPONS)
                        && isHostileMachine(operator, machine, other)
                        && hasClearLine(world, machine, refreshed);
            }
            return false;
        }
        if (refreshed.isBlock()) {
            if (!profile.accepts(MachineTargetCategory.FORTIFICATIONS)) {
                return false;
            }
            // The lookup radius of 0.5 around the block, followed by an exact position match,
            // confirms that this specific block is still in the fortification registry.
            MachineFortificationTargetRegistry.Entry match = MachineFortificationTargetRegistry.loadedWithin(world, refreshed.blockPos(), 0.5D)
                    .stream()
                    .filter(entry -> entry.pos().equals(refreshed.blockPos()))
                    .findFirst()
                    .orElse(null);
            return match != null
                    && isHostileFortification(world, operator, match)
                    && hasClearLine(world, machine, refreshed);
        }
        return false;
    }

    /**
     * Entity targets take precedence: they return null once the entity is gone or removed, and
     * otherwise get a fresh aim point, with the block position cleared. Block targets are rebuilt
     * at the block centre only while their chunk is loaded. Point targets are returned unchanged;
     * anything else yields null.
     */
    static MachineCombatTarget refresh(ServerLevel world, MachineCombatTarget target) {
        if (world == null || target == null) {
            return null;
        }
        if (target.entityId() != null) {
            Entity entity = world.getEntity(target.entityId());
            if (entity == null || entity.isRemoved()) {
                return null;
            }
            // Living entities use the same 55%-of-height aim as acquire; other entities, such as
            // machines, use their bounding box centre.
            Vec3 aim = entity instanceof LivingEntity living
                    ? living.position().add(0.0D, living.getBbHeight() * 0.55D, 0.0D)
                    : entity.getBoundingBox().getCenter();
            return new MachineCombatTarget(target.entityId(), null, target.category(), aim, target.stableKey());
        }
        if (target.blockPos() != null && world.hasChunkAt(target.blockPos())) {
            return MachineCombatTarget.block(target.blockPos(), target.category(), Vec3.atCenterOf(target.blockPos()));
        }
        if (target.isPoint()) {
            return target;
        }
        return null;
    }

    /**
     * Rejects the operator itself, dead entities, spectators and entities the operator may not
     * attack automatically. It then checks that the profile accepts the entity's category, the
     * distance envelope measured to its feet, and the line of sight to its 55%-height aim point.
     */
    private static boolean isLivingCandidate(
            MedievalSoldierEntity operator,
            BrireRioOperable machine,
            MachineTargetProfile profile,
            LivingEntity target,
            double range
    ) {
        if (target == null || target == operator || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (!operator.isLegalAutomaticCombatTarget(target)) {
            return false;
        }
        MachineTargetCategory category = classifyLiving(target);
        // Large targets are also accepted by a profile that accepts infantry but not large
        // targets.
        if (!profile.accepts(category) && !(category == MachineTargetCategory.LARGE_TARGETS && profile.accepts(MachineTargetCategory.INFANTRY))) {
            return false;
        }
        if (!isWithinEngagementEnvelope(machine, target.position(), range)) {
            return false;
        }
        return hasClearLine((ServerLevel) operator.level(), machine, MachineCombatTarget.entity(
                target,
                category,
                target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
        ));
    }

    /**
     * Hostile only on a server level, for a different machine, when both kingdoms are known and
     * the relation policy calls them hostile.
     */
    private static boolean isHostileMachine(MedievalSoldierEntity operator, BrireRioOperable own, BrireRioOperable target) {
        if (!(operator.level() instanceof ServerLevel world) || target == null || target == own) {
            return false;
        }
        java.util.UUID ownKingdom = operator.getNpcIdentity().getKingdomId();
        java.util.UUID targetKingdom = target.brireRio$getKingdomId();
        if (ownKingdom == null || targetKingdom == null) {
            return false;
        }
        return KingdomRelationPolicy.areHostile(world, ownKingdom, targetKingdom);
    }

    /**
     * Fortifications with no kingdom, or an operator with no kingdom, are never hostile.
     */
    private static boolean isHostileFortification(ServerLevel world, MedievalSoldierEntity operator, MachineFortificationTargetRegistry.Entry entry) {
        java.util.UUID ownKingdom = operator.getNpcIdentity().getKingdomId();
        return ownKingdom != null
                && entry.kingdomId() != null
                && KingdomRelationPolicy.areHostile(world, ownKingdom, entry.kingdomId());
    }

    /**
     * Lower is better: the distance in blocks from the machine's position, plus negative biases
     * and the saturation penalty. A fortification 30 blocks away scores 30 − 8 = 22, while
     * infantry 10 blocks away under an infantry priority scores 10 − 18 = −8 before machine bias
     * and saturation, so the infantry wins.
     */
    private static double score(ServerLevel world, MedievalSoldierEntity operator, BrireRioOperable machine, MachineCombatTarget target) {
        double distance = machine.asEntity().position().distanceTo(target.aimPoint());
        double categoryBias = switch (target.category()) {
            case FORTIFICATIONS -> -8.0D;
            case SIEGE_WEAPONS -> -6.0D;
            case LARGE_TARGETS -> -4.0D;
            default -> 0.0D;
        };
        // The operator's priority gives −18 to a matching infantry, cavalry or ship target and −24
        // to a matching siege weapon; other priorities add nothing.
        double playerBias = switch (operator.getTargetPriority()) {
            case INFANTRY -> target.category() == MachineTargetCategory.INFANTRY ? -18.0D : 0.0D;
            case CAVALRY -> target.category() == MachineTargetCategory.CAVALRY ? -18.0D : 0.0D;
            case SHIPS -> target.category() == MachineTargetCategory.SHIPS ? -18.0D : 0.0D;
            case SIEGE_WEAPONS -> target.category() == MachineTargetCategory.SIEGE_WEAPONS ? -24.0D : 0.0D;
            default -> 0.0D;
        };
        double machineBias = machine.brireRio$getNpcTargetCategoryBias(target.category());
        // Counts how many other machines have noted this target, so a target already being engaged
        // can be scored less attractive through the penalty.
        int saturation = NpcMachineTargetSaturationManager.countOthers(world, machine.asEntity().getUUID(), target);
        double saturationPenalty = NpcMachineFireDiscipline.saturationPenalty(target, saturation);
        return distance + categoryBias + playerBias + machineBias + saturationPenalty;
    }

    /**
     * Distance is measured from the machine's position, not its aim origin; a negative minimum
     * range is treated as zero. With a 40-block range and a 6-block minimum, a point 5 blocks away
     * is rejected and one at 39 passes.
     */
    private static boolean isWithinEngagementEnvelope(BrireRioOperable machine, Vec3 point, double maxRange) {
        if (machine == null || point == null) {
            return false;
        }
        double distanceSq = machine.asEntity().position().distanceToSqr(point);
        if (distanceSq > maxRange * maxRange) {
            return false;
        }
        double minRange = Math.max(0.0D, machine.brireRio$getNpcMinimumTargetingRange());
        return distanceSq >= minRange * minRange;
    }

    /**
     * A target is usable only when the machine returns a non-null solution marked valid.
     */
    private static boolean hasUsableAim(BrireRioOperable machine, MachineCombatTarget target) {
        if (machine == null || target == null) {
            return false;
        }
        MachineAimSolution solution = machine.brireRio$solveNpcAim(target, 1.0F);
        return solution != null && solution.valid();
    }

    /**
     * A vehicle is checked before the entity itself: riding a ship gives SHIPS and riding a horse
     * gives CAVALRY. A rider on any other vehicle falls through to its own size: width at least
     * 1.8 or height at least 3.0 gives LARGE_TARGETS, so a 1.4-wide, 2.7-tall entity stays
     * INFANTRY.
     */
    private static MachineTargetCategory classifyLiving(LivingEntity target) {
        Entity vehicle = target.getVehicle();
        if (vehicle != null) {
            if (isShip(vehicle)) {
                return MachineTargetCategory.SHIPS;
            }
            if (vehicle instanceof AbstractHorse) {
                return MachineTargetCategory.CAVALRY;
            }
        }
        if (isShip(target)) {
            return MachineTargetCategory.SHIPS;
        }
        if (target.getBbWidth() >= 1.8F || target.getBbHeight() >= 3.0F) {
            return MachineTargetCategory.LARGE_TARGETS;
        }
        return MachineTargetCategory.INFANTRY;
    }

    /**
     * Boats count as ships, as does any entity type registered under one specific namespace.
     */
    private static boolean isShip(Entity entity) {
        if (entity instanceof Boat) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "smallships".equals(id.getNamespace());
    }

    /**
     * Projects the point onto the segment, clamps the projection to the segment's ends, and
     * compares the remaining distance with the radius. From (0,0,0) to (10,0,0), the point (4,1,0)
     * gives t = 0.4 and distance 1, which is within 1.1. The point (12,0.5,0) clamps to (10,0,0)
     * at squared distance 4.25, which exceeds 1.21. Near-zero segments fall back to the distance
     * from the start point.
     */
    private static boolean isNearSegment(Vec3 point, Vec3 start, Vec3 end, double radius) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        if (lengthSq < 1.0E-6D) {
            return point.distanceToSqr(start) <= radius * radius;
        }
        double t = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSq));
        Vec3 closest = start.add(segment.scale(t));
        return point.distanceToSqr(closest) <= radius * radius;
    }
}
