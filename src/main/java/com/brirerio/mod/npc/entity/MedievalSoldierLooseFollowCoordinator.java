/*
 * Works out, once per game tick in each level, where soldiers following their owner should move,
 * sharing one plan among the eligible followers of an owner's command group. decision advances a
 * per-level Cache to the current game time and samples the owner's position and recent movement
 * once per tick. It then builds a member list (the whole group, or the soldier alone), hands it to
 * LooseFollowGeometry.plan, and caches every member's intent, so later soldiers in the same tick
 * reuse it without planning again. A latch per owner-and-frame key carries the plan's advancing
 * flag into the next plan for up to 3 ticks. permitsMountedRecovery and tickMounted apply the
 * decision to mounted movement.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.navigation.MedievalSoldierMountedNavigation;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Per-tick cache of loose-follow decisions shared by all followers of an owner. */
final class MedievalSoldierLooseFollowCoordinator {
    private MedievalSoldierLooseFollowCoordinator() {
    }

    /**
     * The soldier's move flag and target; the early rejections in decision return move false with
     * the soldier's own position.
     */
    record Decision(boolean move, Vec3 target) {
    }

    /**
     * group tells whether id is a command group id or the soldier's own UUID used for a
     * single-member frame, so the two kinds of key never collide.
     */
    private record Key(UUID owner, UUID id, boolean group) {
    }

    /**
     * The owner's position at tick, with its displacement since the previous sample.
     */
    private record OwnerMotion(long tick, LooseFollowGeometry.Point position, LooseFollowGeometry.Point movement) {
    }

    /**
     * Records whether the frame planned at tick was advancing, so the next plan can keep that
     * state.
     */
    private record Latch(long tick, boolean advancing) {
    }

    /**
     * Per-level state. Decisions last for one tick only, while latches and owner samples last up
     * to about 20 ticks before pruning.
     */
    private static final class Cache {
        long tick = Long.MIN_VALUE;
        long lastPruneTick = Long.MIN_VALUE;
        final Map<Key, Latch> latches = new HashMap<>();
        final Map<UUID, OwnerMotion> owners = new HashMap<>();
        final Map<UUID, Decision> decisions = new HashMap<>();

        void advance(long now) {
            // Repeated calls in the same tick keep the cached decisions, which lets all followers
            // share one plan.
            if (now == tick) {
                return;
            }
            if (now < tick) {
                // Game time went backwards: drop samples and latches from the previous timeline.
                latches.clear();
                owners.clear();
                lastPruneTick = Long.MIN_VALUE;
            }
            // Drop entries older than 20 ticks, checked at most once every 20 ticks.
            if (lastPruneTick == Long.MIN_VALUE || now - lastPruneTick >= 20L) {
                lastPruneTick = now;
                latches.values().removeIf(v -> now - v.tick() > 20L);
                owners.values().removeIf(v -> now - v.tick() > 20L);
            }
            // Decisions are cleared on every new tick, so no soldier reuses a target planned for
            // an older owner position.
            decisions.clear();
            tick = now;
        }
    }

    // Weakly keyed so unloaded levels can be collected together with their cache.
    private static final Map<ServerLevel, Cache> CACHES = new WeakHashMap<>();

    /**
     * A soldier outside a server level, or in a different level from its owner, gets move false at
     * its own position. If another member's call already planned this tick, the cached decision is
     * returned at once.
     */
    static Decision decision(MedievalSoldierEntity soldier, Player owner) {
        if (!(soldier.level() instanceof ServerLevel world) || owner.level() != world) {
            return new Decision(false, soldier.position());
        }
        Cache cache = CACHES.computeIfAbsent(world, ignored -> new Cache());
        cache.advance(world.getGameTime());
        Decision known = cache.decisions.get(soldier.getUUID());
        if (known != null) {
            return known;
        }

        UUID ownerId = owner.getUUID();
        OwnerMotion motion = cache.owners.get(ownerId);
        // The owner is sampled at most once per tick, however many followers ask.
        if (motion == null || motion.tick() != cache.tick) {
            LooseFollowGeometry.Point currentOwner = point(owner.position());
            // Movement is the displacement since the last sample, but only when that sample is at
            // most 3 ticks old. Example: at x=10 two ticks ago and x=13 now gives a movement of 3,
            // which is under the limit of 4 × 2 = 8 and so is kept.
            LooseFollowGeometry.Point movement = motion != null && cache.tick - motion.tick() <= 3L
                    ? currentOwner.subtract(motion.position())
                    : new LooseFollowGeometry.Point(0.0D, 0.0D, 0.0D);
            // Ignore jumps faster than four blocks per elapsed tick.
            if (movement.length() > 4.0D * Math.max(1L, motion == null ? 1L : cache.tick - motion.tick())) {
                movement = new LooseFollowGeometry.Point(0.0D, 0.0D, 0.0D);
            }
            motion = new OwnerMotion(cache.tick, currentOwner, movement);
            cache.owners.put(ownerId, motion);
        }
        // The owner sample is refreshed before this check, so it is updated even when this soldier
        // is then rejected.
        if (!eligible(soldier, ownerId)) {
            return new Decision(false, soldier.position());
        }
        CommandGroupManager manager = CommandGroupManager.get(world);
        CommandGroupData group = manager.get(soldier.getNpcIdentity().getSquadId());
        List<LooseFollowGeometry.Member> members = new ArrayList<>();
        Set<UUID> memberIds = group == null ? Set.of() : group.getSoldierIds();
        // Group planning applies only when the group belongs to this same owner and lists this
        // soldier.
        boolean grouped = group != null
                && ownerId.equals(group.getOwnerId())
                && memberIds.contains(soldier.getUUID());
        if (grouped) {
            for (UUID id : memberIds) {
                // A member joins the frame only if it is loaded in this level, is eligible, and
                // its squad resolves to this exact group id.
                if (world.getEntity(id) instanceof MedievalSoldierEntity member
                        && eligible(member, ownerId)
                        && Objects.equals(group.getId(), manager.resolveAlias(member.getNpcIdentity().getSquadId()))) {
                    members.add(member(member));
                }
            }
            // Fall back to a single-member frame if this soldier is not among the loaded members.
            grouped = members.stream().anyMatch(m -> m.id().equals(soldier.getUUID()));
        }
        if (!grouped) {
            members.clear();
            members.add(member(soldier));
        }

        Key key = new Key(ownerId, grouped ? group.getId() : soldier.getUUID(), grouped);
        Latch previous = cache.latches.get(key);
        // The previous advancing state is passed on only from a latch at most 3 ticks old.
        // Formation spacing is requested only for grouped frames whose formation is not FREE.
        LooseFollowGeometry.Frame frame = LooseFollowGeometry.plan(
                members,
                motion.position(),
                motion.movement(),
                previous != null
                        && cache.tick - previous.tick() <= 3L
                        && previous.advancing(),
                grouped && group.getFormation() != NpcFormation.FREE);
        cache.latches.put(key, new Latch(cache.tick, frame.advancing()));
        // Intents for every member are cached, so the other members of this frame skip planning
        // for the rest of the tick.
        for (LooseFollowGeometry.Intent intent : frame.intents()) {
            cache.decisions.put(intent.id(), new Decision(intent.move(), vec(intent.target())));
        }
        return cache.decisions.get(soldier.getUUID());
    }

    /**
     * Returns true when the follow rules do not apply (no owner, not eligible, or not on a server
     * level). Returns false when the owner is absent from this level, dead or spectating.
     * Otherwise it returns whether the shared follow decision says to move.
     */
    static boolean permitsMountedRecovery(MedievalSoldierEntity soldier) {
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId == null || !eligible(soldier, ownerId)
                || !(soldier.level() instanceof ServerLevel world)) {
            return true;
        }
        Player owner = world.getPlayerByUUID(ownerId);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) {
            return false;
        }
        return decision(soldier, owner).move();
    }

    /**
     * When the decision is to hold, stops the horse and resets the cached follow point and refresh
     * counter. Otherwise it keeps steering to the cached point until there is none, the counter is
     * at or below zero, or targetReversed reports the new target against it. Only then does it
     * adopt the new target and reset the counter. This method sets the counter but never lowers
     * it.
     */
    static void tickMounted(
            MedievalSoldierEntity soldier,
            Horse horse,
            MedievalSoldierMountedNavigation navigation,
            MedievalSoldierMountedState state,
            ServerPlayer owner,
            double horizontalSpeed) {
        Decision decision = decision(soldier, owner);
        if (!decision.move()) {
            navigation.stop();
            state.clearMovementRecovery();
            state.cachedFollowPoint = null;
            state.followRefreshTicks = 0;
            return;
        }
        if (state.cachedFollowPoint == null
                || state.followRefreshTicks <= 0
                || MedievalSoldierFollowPolicy.targetReversed(
                horse.position(), state.cachedFollowPoint, decision.target())) {
            state.cachedFollowPoint = decision.target();
            state.followRefreshTicks = MedievalSoldierMountedPolicy.followRefreshTicks(owner);
        }
        // Speed is chosen from the horse's distance to the cached point, not to the newest target.
        double distance = horse.position().distanceTo(state.cachedFollowPoint);
        navigation.moveTo(
                state.cachedFollowPoint,
                MedievalSoldierMountedPolicy.mountedFollowSpeed(soldier, distance, horizontalSpeed));
    }

    /**
     * Every condition must hold. Any soldier with another order, an assembly target, bodyguard
     * duty, an open inventory, a supply override, a pending mount command, a machine assignment or
     * an active castle transfer stays out of the shared plan. So does one whose movement is owned
     * by something other than the follow order.
     */
    private static boolean eligible(MedievalSoldierEntity s, UUID owner) {
        return s.isAlive()
                && !s.isRemoved()
                && owner.equals(s.getNpcIdentity().getOwnerId())
                && s.getOrderType() == NpcOrderType.FOLLOW
                && s.goalFormationState().getAssemblyTarget() == null
                && !s.isGeneralBodyguard()
                && !s.isInventoryGuiOpen()
                && !s.hasSupplyMovementOverride()
                && !s.hasPendingMountCommand()
                && !s.brireRio$hasMachineAssignment()
                && !s.brireRio$getCastleTransferData().isActive()
                && MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(s, s.getTarget());
    }

    /**
     * A mounted soldier is planned at its horse's position and marked as mounted.
     */
    private static LooseFollowGeometry.Member member(MedievalSoldierEntity soldier) {
        Horse horse = MedievalSoldierMountedPolicy.horse(soldier);
        return new LooseFollowGeometry.Member(
                soldier.getUUID(),
                point(horse != null ? horse.position() : soldier.position()),
                horse != null);
    }

    private static LooseFollowGeometry.Point point(Vec3 v) {
        return new LooseFollowGeometry.Point(v.x, v.y, v.z);
    }

    private static Vec3 vec(LooseFollowGeometry.Point p) {
        return new Vec3(p.x(), p.y(), p.z());
    }
}
