/*
 * Chooses combat targets so a command group or raid does not all pile onto one enemy. Allies are
 * found by raid tag or by resolved squad id through a per-level, per-tick cache keyed by 16-block
 * cell, then narrowed to a 32-block box around the soldier. Candidates near the preferred target
 * are ranked by scoreTarget, where lower is better: squared distance plus crowding penalties,
 * shifted by biases for commitment, retaliation, role, priority and raid archery.
 * coordinatedTarget uses this when joining a fight, and rebalanceTarget uses it to move a soldier
 * off a crowded target.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spreads soldiers of one command group or raid across nearby targets.
 */
final class MedievalSoldierGroupCombatCoordinator {
    private static final double LOCAL_TARGET_RADIUS = 18.0;
    private static final double ALLY_COUNT_RADIUS = 32.0;

    /**
     * A raider's key has a raid tag and no group id, and a squad member's the reverse. The ints
     * are the block position shifted right by 4, i.e. its 16-block cell.
     */
    private record AllyKey(String raidTag, UUID groupId, int x, int y, int z) {}

    private static final class AllySnapshot {
        long tick = Long.MIN_VALUE;
        final Map<AllyKey, List<UUID>> entries = new HashMap<>();
    }

    /** Per-level cache of ally lookups, cleared on each new game tick. */
    private static final Map<ServerLevel, AllySnapshot> ALLY_SNAPSHOTS = new WeakHashMap<>();

    private MedievalSoldierGroupCombatCoordinator() {}

    @Nullable
    static LivingEntity coordinatedTarget(MedievalSoldierEntity soldier, LivingEntity preferred, boolean allowAlternativeTargets) {
        // Returns the preferred target unchanged when alternatives are disallowed, the soldier is
        // not in a server level, or no ally is in range. The soldier itself matches its own ally
        // query, so it counts among allies.
        if (soldier == null || preferred == null) return preferred;
        if (!(soldier.level() instanceof ServerLevel world) || !allowAlternativeTargets) return preferred;
        List<MedievalSoldierEntity> allies = loadCombatAllies(world, soldier);
        if (allies.isEmpty()) return preferred;
        return selectCoordinatedTarget(world, soldier, preferred, allies);
    }

    @Nullable
    private static LivingEntity selectCoordinatedTarget(ServerLevel world, MedievalSoldierEntity soldier,
            LivingEntity preferred, List<MedievalSoldierEntity> allies) {
        // Searches 18 blocks sideways and 8 vertically around the preferred target, or around the
        // soldier if that target is dead.
        AABB targetArea = (preferred.isAlive() ? preferred.getBoundingBox() : soldier.getBoundingBox())
                .inflate(LOCAL_TARGET_RADIUS, 8.0, LOCAL_TARGET_RADIUS);
        List<LivingEntity> candidates = world.getEntitiesOfClass(LivingEntity.class, targetArea, target ->
                target != soldier && target.isAlive() && !soldier.isFriendlyCombatEntity(target)
                        && soldier.isLegalAutomaticCombatTarget(target)
                        && MedievalSoldierFormationCombatPolicy.mayJoinGroupDefense(soldier, target));
        // A living preferred target stays a candidate even if the filters reject it.
        if (preferred.isAlive() && !candidates.contains(preferred)) candidates.add(preferred);
        // With no candidates and a dead preferred target this returns null.
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);
        return candidates.stream()
                .min(Comparator.comparingDouble(target -> scoreTarget(soldier, target, preferred, allies)))
                .orElse(preferred);
    }

    private static List<MedievalSoldierEntity> loadCombatAllies(ServerLevel world, MedievalSoldierEntity soldier) {
        String raidTag = DragonKnightRaidService.raidTagOf(soldier);
        UUID resolved = null;
        if (raidTag == null) {
            UUID groupId = soldier.getNpcIdentity().getSquadId();
            if (groupId == null) return List.of();
            resolved = CommandGroupManager.get(world).resolveAlias(groupId);
            if (resolved == null) return List.of();
        }
        // Cell coordinates round down, e.g. block x 37 >> 4 = 2 and -1 >> 4 = -1.
        int x = soldier.blockPosition().getX() >> 4;
        int y = soldier.blockPosition().getY() >> 4;
        int z = soldier.blockPosition().getZ() >> 4;
        AllySnapshot snapshot = ALLY_SNAPSHOTS.computeIfAbsent(world, ignored -> new AllySnapshot());
        // The first lookup on a new game tick discards every cached list for this level, so cached
        // UUID lists are never older than the current tick.
        if (snapshot.tick != world.getGameTime()) {
            snapshot.tick = world.getGameTime();
            snapshot.entries.clear();
        }
        AllyKey key = new AllyKey(raidTag, resolved, x, y, z);
        List<UUID> broad = snapshot.entries.get(key);
        if (broad == null) {
            CommandGroupManager groups = raidTag == null ? CommandGroupManager.get(world) : null;
            String tag = raidTag;
            UUID group = resolved;
            // The region is centred on the cell's middle, e.g. cell x 2 gives centre 40. It
            // reaches 42 blocks sideways and 22 vertically: 8 blocks to the cell edge plus the 32
            // or 12 of the exact box leaves 2 blocks of margin.
            AABB region = new AABB(x * 16.0 + 8.0, y * 16.0 + 8.0, z * 16.0 + 8.0,
                    x * 16.0 + 8.0, y * 16.0 + 8.0, z * 16.0 + 8.0).inflate(42.0, 22.0, 42.0);
            // Only UUIDs are cached; each is looked up again below, so allies that died or were
            // removed since caching are dropped.
            broad = world.getEntitiesOfClass(MedievalSoldierEntity.class, region, ally -> ally.isAlive()
                            && (tag != null ? ally.getTags().contains(tag)
                            : group.equals(groups.resolveAlias(ally.getNpcIdentity().getSquadId())))).stream()
                    .map(Entity::getUUID).toList();
            snapshot.entries.put(key, broad);
        }
        AABB exact = soldier.getBoundingBox().inflate(ALLY_COUNT_RADIUS, 12.0, ALLY_COUNT_RADIUS);
        List<MedievalSoldierEntity> local = new ArrayList<>();
        for (UUID id : broad) {
            if (world.getEntity(id) instanceof MedievalSoldierEntity ally
                    && ally.isAlive() && !ally.isRemoved() && exact.intersects(ally.getBoundingBox())) {
                local.add(ally);
            }
        }
        return local;
    }

    private static double scoreTarget(MedievalSoldierEntity soldier, LivingEntity target,
            LivingEntity preferred, List<MedievalSoldierEntity> allies) {
        // Counts allies already on this target, including this soldier itself when it is one of
        // them.
        long assigned = allies.stream().filter(ally -> ally.getTarget() == target).count();
        // Held formations measure distance from the tactical anchor; other soldiers from their own position.
        Vec3 tacticalAnchor = MedievalSoldierFormationCombatPolicy.tacticalAnchor(soldier);
        double distance = MedievalSoldierFormationCombatPolicy.isHeldFormation(soldier) && tacticalAnchor != null
                ? tacticalAnchor.distanceToSqr(target.position())
                : soldier.distanceToSqr(target);
        int desiredAttackers = desiredAttackers(soldier, target);
        // Excess becomes 1 once attackers reach one less than the desired count. E.g. a melee
        // soldier (desired 2) facing a target with 3 attackers has excess 2, so the penalty is 2²
        // × 34 + 3 × 4 = 148. With no attackers the penalty is 0.
        long excess = Math.max(0L, assigned - desiredAttackers + 1L);
        double overloadPenalty = excess * excess * 34.0 + assigned * 4.0;
        // These negative biases add up when several apply, e.g. a preferred target that is already
        // being fought and last hurt the soldier scores 25 lower.
        double preferredBias = target == preferred ? -5.0 : 0.0;
        double commitmentBias = soldier.getTarget() == target ? -12.0 : 0.0;
        double retaliationBias = soldier.getLastHurtByMob() == target ? -8.0 : 0.0;
        double roleBias = 0.0;
        if (soldier.getNpcRole() == NpcRole.SPEARMAN || soldier.getNpcRole() == NpcRole.MOUNTED_KNIGHT) {
            // Spearmen and mounted knights prefer mounted targets.
            if (target.isPassenger()) roleBias -= 8.0;
        }
        double targetPriorityBias = MedievalSoldierTargetPriorityPolicy.scoreBias(soldier, target);
        double raidArcherBias = 0.0;
        if (soldier.isHoldingRangedWeapon() && DragonKnightRaidService.isEventRaider(soldier)) {
            long meleeEngaged = allies.stream()
                    .filter(ally -> !ally.isHoldingRangedWeapon() && ally.getTarget() == target).count();
            // Each melee ally on the target, up to two, lowers a raid archer's score by 8.
            raidArcherBias -= Math.min(2L, meleeEngaged) * 8.0;
            // Raid archers avoid targets they cannot see or would shoot past allies to reach.
            if (!soldier.getSensing().hasLineOfSight(target)) raidArcherBias += 16.0;
            if (soldier.hasFriendlyInLineOfFire(target)) raidArcherBias += 24.0;
        }
        return distance + overloadPenalty + preferredBias + commitmentBias + retaliationBias + roleBias
                + targetPriorityBias + raidArcherBias;
    }

    /**
     * Ranged soldiers allow 4 attackers per target and melee soldiers 2, plus one each for wide
     * targets (at least 1.4) and mounted targets. E.g. a ranged soldier facing a wide mounted
     * target allows 6.
     */
    private static int desiredAttackers(MedievalSoldierEntity soldier, LivingEntity target) {
        if (soldier == null || target == null) return 2;
        int capacity = soldier.isHoldingRangedWeapon() ? 4 : 2;
        if (target.getBbWidth() >= 1.4F) capacity++;
        if (target.isPassenger()) capacity++;
        return capacity;
    }

    /**
     * Switches to a less crowded target when the current one has more attackers than its capacity allows.
     */
    @Nullable
    static LivingEntity rebalanceTarget(MedievalSoldierEntity soldier, @Nullable LivingEntity current) {
        if (soldier == null || current == null || !current.isAlive() || !(soldier.level() instanceof ServerLevel world)) return current;
        List<MedievalSoldierEntity> allies = loadCombatAllies(world, soldier);
        if (allies.isEmpty()) return current;
        long currentAssigned = allies.stream().filter(ally -> ally.getTarget() == current).count();
        int currentCapacity = desiredAttackers(soldier, current);
        // A switch is considered only when attackers exceed capacity by at least two, e.g. 4 on a
        // melee target of capacity 2; 3 keeps the current target.
        if (currentAssigned <= currentCapacity + 1L) return current;
        LivingEntity alternative = selectCoordinatedTarget(world, soldier, current, allies);
        if (alternative == null || alternative == current) return current;
        long alternativeAssigned = allies.stream().filter(ally -> ally.getTarget() == alternative).count();
        int alternativeCapacity = desiredAttackers(soldier, alternative);
        boolean alternativeHasRoom = alternativeAssigned < alternativeCapacity;
        long occupancyGain = currentAssigned - alternativeAssigned;
        boolean priorityUpgrade = MedievalSoldierTargetPriorityPolicy.materiallyPreferred(soldier, alternative, current);
        // The alternative must have room and be at least 3 attackers less crowded, or be
        // materially preferred and at least 1 less crowded. E.g. current 5 against alternative 1
        // with capacity 2 switches.
        return alternativeHasRoom && (occupancyGain >= 3L || priorityUpgrade && occupancyGain >= 1L)
                ? alternative : current;
    }
}
