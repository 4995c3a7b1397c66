/*
 * Manages formation movement around obstacles and assembly orders. Each tick, tickPassageState
 * briefly releases soldiers at chokepoints such as ladders, wooden doors, gates or one-block gaps,
 * and regroups them when the reassemble delay runs out. Assembly first sets an assembly target and
 * clears uncommanded targets, and finishing it clears the target. shouldUseLooseMovement and
 * getFormationCommandAnchor read the same formation state.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierFormationController {
    /**
     * Counts as a chokepoint when the soldier is on a climbable surface, when a wooden door or
     * fence gate is next to its feet within 3 blocks (9 = 3 squared), or when both sides are
     * solid.
     */
    boolean isInFormationChokepoint(MedievalSoldierEntity soldier) {
        BlockPos feet = soldier.blockPosition();
        if (soldier.isOnClimbableSurface()) {
            return true;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = feet.relative(direction);
            BlockState state = soldier.level().getBlockState(pos);
            // Only doors in the wooden-doors tag count, so other door types are ignored here.
            if ((state.getBlock() instanceof DoorBlock && state.is(BlockTags.WOODEN_DOORS)
                    || state.getBlock() instanceof FenceGateBlock)
                    && soldier.distanceToSqr(
                    pos.getX() + 0.5,
                    pos.getY() + 0.5,
                    pos.getZ() + 0.5) <= 9.0) {
                return true;
            }
        }
        // Left and right are relative to the soldier's facing, so a one-block-wide corridor in
        // either direction blocks both sides.
        Direction facing = soldier.getDirection();
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        BlockPos leftPos = feet.relative(left);
        BlockPos rightPos = feet.relative(right);
        boolean leftBlocked = !soldier.level().getBlockState(leftPos).getCollisionShape(soldier.level(), leftPos).isEmpty();
        boolean rightBlocked = !soldier.level().getBlockState(rightPos).getCollisionShape(soldier.level(), rightPos).isEmpty();
        return leftBlocked && rightBlocked;
    }

    void beginExplicitAssembly(MedievalSoldierEntity soldier, Vec3 target) {
        if (soldier == null || target == null) {
            return;
        }
        soldier.formationStateForController().clearTemporaryRelease();
        // Assembly uses a 240-tick duration and replaces any temporary chokepoint release.
        soldier.formationStateForController().assembleAt(target, 240);
        LivingEntity current = soldier.getTarget();
        // A target that was not commanded is dropped, and target acquisition is suppressed for 30
        // ticks so the soldier does not pick a new one at once.
        if (current != null && !soldier.isCommandedCombatTarget(current)) {
            soldier.setTarget(null);
            soldier.combatTargetStateForController().resetSight();
            soldier.combatTargetStateForController().suppressTargetAcquisition(30);
        }
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION) {
            soldier.formationTakeOverMove(target);
        } else if (soldier.getOrderType() == NpcOrderType.HOLD_POSITION) {
            soldier.formationSetHoldTarget(target);
        }
        // Current navigation is stopped so the new move or hold target takes effect.
        soldier.stopAdaptiveNavigation();
    }

    void finishExplicitAssembly(MedievalSoldierEntity soldier, Vec3 target) {
        if (soldier == null || target == null) {
            return;
        }
        // A hold order keeps the assembled position as its new hold target.
        if (soldier.getOrderType() == NpcOrderType.HOLD_POSITION) {
            soldier.formationSetHoldTarget(target);
        }
        soldier.formationStateForController().clearAssembly();
    }

    void onCombatFinished(MedievalSoldierEntity soldier) {
        if (soldier == null) {
            return;
        }
        soldier.formationStateForController().clearTemporaryRelease();
        soldier.stopAdaptiveNavigation();
        // After combat, a holding soldier is sent back to its saved hold position.
        if (soldier.getOrderType() == NpcOrderType.HOLD_POSITION) {
            Vec3 hold = soldier.goalHoldPosition();
            if (hold != null) {
                soldier.formationSetHoldTarget(hold);
            }
        }
    }

    /**
     * Free formations never stay released. At a chokepoint, the release is renewed for 25 ticks
     * and any assembly is cancelled. Once released with no reassemble delay left, the soldier
     * regroups and its navigation restarts.
     */
    void tickPassageState(MedievalSoldierEntity soldier) {
        if (soldier.getFormation() == NpcFormation.FREE) {
            soldier.formationStateForController().clearTemporaryRelease();
            return;
        }
        if (isInFormationChokepoint(soldier)) {
            soldier.formationStateForController().releaseTemporarily(25);
            soldier.formationStateForController().clearAssembly();
            return;
        }
        if (soldier.formationStateForController().isTemporarilyReleased()
                && soldier.formationStateForController().getReassembleDelay() <= 0) {
            soldier.formationStateForController().clearTemporaryRelease();
            soldier.stopAdaptiveNavigation();
        }
    }

    boolean shouldUseLooseMovement(MedievalSoldierEntity soldier) {
        return soldier.getFormation() == NpcFormation.FREE || soldier.formationStateForController().isTemporarilyReleased();
    }

    @Nullable
    Vec3 getFormationCommandAnchor(MedievalSoldierEntity soldier) {
        // A move order anchors to its destination first; hold and observation orders anchor to the
        // hold position. Move or hold orders without those fall back to the assembly target, which
        // may itself be null.
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION && soldier.getCommandDestination() != null) {
            return Vec3.atBottomCenterOf(soldier.getCommandDestination());
        }
        if ((soldier.getOrderType() == NpcOrderType.HOLD_POSITION
                || soldier.getOrderType() == NpcOrderType.OBSERVATION_POINT) && soldier.goalHoldPosition() != null) {
            return soldier.goalHoldPosition();
        }
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                || soldier.getOrderType() == NpcOrderType.HOLD_POSITION) {
            Vec3 assembly = soldier.formationStateForController().getAssemblyTarget();
            return assembly != null ? assembly : null;
        }
        return null;
    }
}
