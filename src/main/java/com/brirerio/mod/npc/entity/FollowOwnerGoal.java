/*
 * Walks the soldier on foot after its owner player. canUse looks the owner up by UUID in the
 * server level and stores it in owner, which validOwner, tick and canContinueToUse reuse until
 * stop clears it. On each tick the loose-follow coordinator decides whether to move and where.
 * While a ladder route is active that decision is ignored, and the soldier heads straight for the
 * owner. The chosen point is cached and is only replaced on a timer or when the requested point
 * flips behind the soldier.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * NPC 在地面跟随主人。 更新主人目标和朝向，再交给自适应导航移动。
 */
final class FollowOwnerGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    private Player owner;
    private Vec3 cachedFollowPoint;
    private int followPointRefreshTicks;

    FollowOwnerGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!MedievalSoldierMovementPriorityPolicy.mayRunFootOrder(soldier, NpcOrderType.FOLLOW)
                || !(soldier.level() instanceof ServerLevel world)) return false;
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId == null) return false;
        // This is null when the owner is not a player in this server level, and validOwner then
        // rejects it.
        owner = world.getPlayerByUUID(ownerId);
        return validOwner()
                && MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(soldier, soldier.getTarget())
                && MedievalSoldierLooseFollowCoordinator.decision(soldier, owner).move();
    }

    private boolean validOwner() {
        return owner != null && owner.level() == soldier.level() && owner.isAlive() && !owner.isSpectator();
    }

    @Override
    public boolean canContinueToUse() {
        // An active ladder route keeps the goal running even if the coordinator says stop, so a
        // climb is not abandoned midway.
        return MedievalSoldierMovementPriorityPolicy.mayRunFootOrder(soldier, NpcOrderType.FOLLOW)
                && validOwner()
                && MedievalSoldierMovementPriorityPolicy.followOrderOwnsMovement(soldier, soldier.getTarget())
                && (soldier.adaptiveNavigation().isLadderRouteActive()
                        || MedievalSoldierLooseFollowCoordinator.decision(soldier, owner).move());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        soldier.adaptiveNavigation().reset();
        cachedFollowPoint = null;
        followPointRefreshTicks = 0;
    }

    @Override
    public void tick() {
        if (!validOwner()) return;
        MedievalSoldierFollowPolicy.updateLook(soldier, owner);
        boolean ladder = soldier.adaptiveNavigation().isLadderRouteActive();
        MedievalSoldierLooseFollowCoordinator.Decision decision =
                MedievalSoldierLooseFollowCoordinator.decision(soldier, owner);
        // Clearing the cache here makes the next move start from a fresh point instead of a stale
        // one.
        if (!ladder && !decision.move()) {
            cachedFollowPoint = null;
            followPointRefreshTicks = 0;
            soldier.adaptiveNavigation().stop();
            return;
        }
        Vec3 requested = ladder ? owner.position() : decision.target();
        // Because of short-circuiting, the countdown only decrements once a point is cached. If
        // repathTicks returned 10, a point would be kept for 11 ticks unless the reversal check
        // replaced it sooner. The reversal check is skipped on ladders.
        if (cachedFollowPoint == null
                || followPointRefreshTicks-- <= 0
                || !ladder && MedievalSoldierFollowPolicy.targetReversed(
                        soldier.position(), cachedFollowPoint, requested)) {
            cachedFollowPoint = requested;
            followPointRefreshTicks = MedievalSoldierFollowPolicy.repathTicks(soldier);
        }
        soldier.adaptiveNavigation().tickToPoint(cachedFollowPoint, speed);
        MedievalSoldierMovementPriorityPolicy.tickJumpAssist(soldier);
    }

    @Override
    public void stop() {
        owner = null;
        cachedFollowPoint = null;
        followPointRefreshTicks = 0;
        soldier.adaptiveNavigation().stop();
    }
}
