/*
 * Turns a soldier's follow or move-to-position order into steering input for a machine it
 * operates: whether it is active, whether it has arrived, the yaw to face, and forward and
 * sideways amounts. resolve computes these from the horizontal gap between the machine and the
 * target that resolveTarget supplies.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class NpcMachineCommandMovementPolicy {
    /**
     * Horizontal distances within which the machine counts as arrived; a follow order stops
     * farther from the owner than a move order stops from its destination.
     */
    private static final double MOVE_ARRIVAL_DISTANCE = 2.5;
    private static final double FOLLOW_ARRIVAL_DISTANCE = 6.0;

    private NpcMachineCommandMovementPolicy() {}

    static Command resolve(MedievalSoldierEntity soldier, BrireRioOperable machine) {
        // Any other order, or a missing target, gives the inactive NONE command.
        if (soldier == null || machine == null) return Command.NONE;
        NpcOrderType order = soldier.getOrderType();
        if (order != NpcOrderType.FOLLOW && order != NpcOrderType.MOVE_TO_POSITION) return Command.NONE;
        Vec3 target = resolveTarget(soldier, order);
        if (target == null) return Command.NONE;
        Vec3 machinePos = machine.asEntity().position();
        double dx = target.x - machinePos.x;
        double dz = target.z - machinePos.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double arrival = order == NpcOrderType.FOLLOW ? FOLLOW_ARRIVAL_DISTANCE : MOVE_ARRIVAL_DISTANCE;
        if (horizontal <= arrival) {
            // Arrived but still active: the machine keeps its current yaw and gets zero input.
            return new Command(true, true, machine.asEntity().getYRot(), 0.0F, 0.0F);
        }

        // Yaw follows Minecraft's convention, where 0 faces +Z. Example: a target 10 blocks toward
        // +X gives atan2(-10, 0) = -90 degrees. From yaw 0 the error is -90, so sideways clamps to
        // -1, and forward is 0.62 because the error is above 35 but within 90.
        float desiredYaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
        float yawError = Mth.wrapDegrees(desiredYaw - machine.asEntity().getYRot());
        float sideways = Mth.clamp(yawError / 35.0F, -1.0F, 1.0F);
        float absError = Math.abs(yawError);
        float semanticForward = absError <= 35.0F ? 1.0F : absError <= 90.0F ? 0.62F : 0.28F;
        // Multiplying by the machine's own sign turns this forward amount into that machine's
        // input direction.
        float operatorForward = semanticForward * machine.brireRio$getNpcForwardInputSign();
        return new Command(true, false, desiredYaw, operatorForward, sideways);
    }

    /**
     * Move orders use the bottom centre of the destination. Follow orders use the owner's
     * position, but only on the server and only while the owner is online, alive and not a
     * spectator.
     */
    private static @Nullable Vec3 resolveTarget(MedievalSoldierEntity soldier, NpcOrderType order) {
        if (order == NpcOrderType.MOVE_TO_POSITION) {
            return soldier.goalCommandDestination() == null ? null : Vec3.atBottomCenterOf(soldier.goalCommandDestination());
        }
        if (!(soldier.level() instanceof ServerLevel world)) return null;
        java.util.UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        if (ownerId == null) return null;
        Player owner = world.getPlayerByUUID(ownerId);
        return owner == null || !owner.isAlive() || owner.isSpectator() ? null : owner.position();
    }

    record Command(boolean active, boolean arrived, float yaw, float forward, float sideways) {
        private static final Command NONE = new Command(false, false, 0.0F, 0.0F, 0.0F);
    }
}
