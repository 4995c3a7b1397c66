/*
 * Moves a soldier under a patrol order along its route one waypoint at a time, with a patrol state
 * object holding waypoint order, progress and repath timing. canUse fires only when that state
 * reports a repath is ready and no combat blocks the patrol. Each tick then waits for the
 * waypoint's chunk, runs a scout's look-around dwell, or walks on and checks for arrival. Reaching
 * a waypoint marks it in the patrol state, flags the registry dirty and moves on at once, and stop
 * schedules the next repath.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the assigned patrol waypoint loop; scouts pause and look around at each waypoint.
 */
final class PatrolHomeGoal extends Goal {
    private static final double PATROL_WALK_SPEED = 0.9D;

    private final MedievalSoldierEntity soldier;
    @Nullable private BlockPos target;
    /**
     * This is set while the current waypoint's chunk is unloaded; navigation stays stopped and the
     * chunk is checked again only on staggered ticks.
     */
    private boolean waitingForWaypointChunk;
    /**
     * Holds the ticks left in a scout's look-around at a waypoint, and is zero when the scout is
     * not dwelling.
     */
    private int scoutDwellTicks;
    private float scoutLookBaseYaw;

    PatrolHomeGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !soldier.isGeneralBodyguard()
            && !soldier.hasSupplyMovementOverride()
            && !soldier.isInventoryGuiOpen()
            && soldier.getOrderType() == NpcOrderType.PATROL
            && soldier.hasPatrolRoute()
            && !combatBlocksPatrol()
            && soldier.goalPatrolState().consumeRepathReady();
    }

    @Override
    public boolean canContinueToUse() {
        return !soldier.hasSupplyMovementOverride()
            && !soldier.isInventoryGuiOpen()
            && soldier.getOrderType() == NpcOrderType.PATROL
            && soldier.hasPatrolRoute()
            && !combatBlocksPatrol()
            && target != null;
    }

    /**
     * For soldiers outside the castle ranged policy, any target blocks the patrol. Castle ranged
     * soldiers keep walking unless the target is alive and inside their patrol combat leash.
     */
    private boolean combatBlocksPatrol() {
        LivingEntity enemy = soldier.getTarget();
        return enemy != null
            && (!CastleGuardRangedPolicy.isCastleRanged(soldier)
            || enemy.isAlive() && soldier.isWithinPatrolCombatLeash(enemy));
    }

    @Override
    public void start() {
        target = soldier.goalPatrolState().nextWaypointPosition();
        waitingForWaypointChunk = false;
        scoutDwellTicks = 0;
        scoutLookBaseYaw = soldier.getYRot();
        soldier.adaptiveNavigation().reset();
        if (DevDiagnostics.npc()) {
            soldier.npcDebug().event("PATROL_START", target, "resume waypoint");
        }
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        if (waitingForWaypointChunk) {
            // Once the chunk is found loaded, navigation is reset so the route is built again from
            // scratch.
            if (!soldier.isStaggeredAiTick(20) || !soldier.level().hasChunkAt(target)) {
                return;
            }
            waitingForWaypointChunk = false;
            soldier.adaptiveNavigation().reset();
        } else if (!soldier.level().hasChunkAt(target)) {
            waitingForWaypointChunk = true;
            if (DevDiagnostics.npc()) {
                soldier.npcDebug().event("PATROL_WAIT_CHUNK", target, "waypoint chunk unloaded");
            }
            soldier.adaptiveNavigation().stop();
            return;
        }

        if (scoutDwellTicks > 0) {
            soldier.adaptiveNavigation().stop();
            scoutDwellTicks--;
            // The 40-tick dwell turns the soldier in phases of about 10 ticks: 70 degrees left,
            // straight, 70 degrees right, then behind. For example, with 25 ticks left the phase
            // is (40 - 25) / 10 = 1, so the soldier faces its base yaw.
            int phase = (40 - scoutDwellTicks) / 10;
            float yaw = switch (phase & 3) {
                case 0 -> scoutLookBaseYaw - 70.0F;
                case 1 -> scoutLookBaseYaw;
                case 2 -> scoutLookBaseYaw + 70.0F;
                default -> scoutLookBaseYaw + 180.0F;
            };
            soldier.setYRot(yaw);
            soldier.setYHeadRot(yaw);
            soldier.yBodyRot = yaw;
            if (scoutDwellTicks > 0) {
                return;
            }
            if (DevDiagnostics.npc()) {
                soldier.npcDebug().event("PATROL_WAYPOINT_REACHED", target, "scout dwell complete");
            }
            // When the dwell ends, the waypoint counts as reached exactly as it does for other
            // roles below.
            soldier.goalPatrolState().markWaypointReached();
            soldier.goalMarkRegistryDirty();
            target = soldier.goalPatrolState().nextWaypointPosition();
            waitingForWaypointChunk = false;
            if (target == null) {
                return;
            }
            if (!soldier.level().hasChunkAt(target)) {
                waitingForWaypointChunk = true;
                return;
            }
            soldier.adaptiveNavigation().tickToPoint(waypointFeet(target), PATROL_WALK_SPEED);
            return;
        }

        double targetX = target.getX() + 0.5D;
        double targetZ = target.getZ() + 0.5D;
        double dx = soldier.getX() - targetX;
        double dy = soldier.getY() - waypointFeet(target).y;
        double dz = soldier.getZ() - targetZ;
        double horizontalDistanceSq = dx * dx + dz * dz;
        double verticalDistance = Math.abs(dy);
        // The feet must be within 0.75 blocks vertically of the waypoint surface with no ladder
        // route in progress, so a soldier on another floor directly above or below is not counted
        // as arrived.
        boolean correctWaypointLevel = verticalDistance <= 0.75D
            && !soldier.adaptiveNavigation().isLadderRouteActive();
        boolean navigationArrived = soldier.getNavigation().isDone()
            && horizontalDistanceSq <= 1.8D * 1.8D
            && correctWaypointLevel;

        // There are two arrival tests: within 1.5 blocks horizontally, or within 1.8 blocks once
        // navigation reports done. A soldier 1.7 blocks away counts as arrived only after its path
        // finishes.
        if ((horizontalDistanceSq <= 1.5D * 1.5D && correctWaypointLevel) || navigationArrived) {
            // Scouts do not advance yet; they start a 40-tick dwell based on their current yaw,
            // and the waypoint is marked when the dwell ends.
            if (soldier.getNpcRole() == NpcRole.SCOUT) {
                scoutDwellTicks = 40;
                scoutLookBaseYaw = soldier.getYRot();
                soldier.adaptiveNavigation().stop();
                return;
            }
            if (DevDiagnostics.npc()) {
                soldier.npcDebug().event("PATROL_WAYPOINT_REACHED", target, "level and distance valid");
            }
            soldier.goalPatrolState().markWaypointReached();
            soldier.goalMarkRegistryDirty();
            target = soldier.goalPatrolState().nextWaypointPosition();
            waitingForWaypointChunk = false;
            soldier.adaptiveNavigation().stop();
            if (target == null) {
                return;
            }
            if (!soldier.level().hasChunkAt(target)) {
                waitingForWaypointChunk = true;
                return;
            }
            soldier.adaptiveNavigation().tickToPoint(waypointFeet(target), PATROL_WALK_SPEED);
            return;
        }
        soldier.adaptiveNavigation().tickToPoint(waypointFeet(target), PATROL_WALK_SPEED);
    }

    private Vec3 waypointFeet(BlockPos point) {
        // The soldier aims at the top of the waypoint block's collision shape, where feet would
        // stand. A shape topping out at 0.5 on y 64 gives 64.5, and an empty shape keeps 64.
        VoxelShape shape = soldier.level().getBlockState(point).getCollisionShape(soldier.level(), point);
        double y = point.getY() + (shape.isEmpty() ? 0.0D : shape.max(Direction.Axis.Y));
        return new Vec3(point.getX() + 0.5D, y, point.getZ() + 0.5D);
    }

    @Override
    public void stop() {
        if (DevDiagnostics.npc()) {
            soldier.npcDebug().event("PATROL_STOP", target,
                soldier.getTarget() == null ? "interrupted/owner changed" : "combat target=" + soldier.getTarget().getId());
        }
        // Clearing the per-run state means the next start does not inherit a stale dwell or chunk
        // wait.
        target = null;
        waitingForWaypointChunk = false;
        scoutDwellTicks = 0;
        soldier.adaptiveNavigation().stop();
        // Resume at once when still on patrol without a combat target;
        // otherwise wait a short random delay before repathing.
        soldier.goalPatrolState().scheduleRepath(
            soldier.getTarget() == null && soldier.getOrderType() == NpcOrderType.PATROL
                ? 0 : 4 + soldier.goalNextRandomInt(8));
    }
}
