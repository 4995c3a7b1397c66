/*
 * Defines how a machine entity can be driven by one operator at a time, whether a player or an
 * NPC. Implementers supply the entity, the BrireRioOperator that holds the claim, and aim and move
 * handling. The defaults cover NPC targeting ranges, straight-line aim solving, crew station
 * placement and crew action timing. npcTick ties these together: it claims the machine for the NPC
 * if needed, sets the aim, and moves only mobile machines.
 */
package com.brirerio.mod.machine.control;

import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.machine.core.MachineTargetCategory;
import com.brirerio.mod.machine.core.MachineTargetProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface BrireRioOperable {
    Entity asEntity();

    /**
     * The claim, release and isOperatedBy defaults all delegate to this holder.
     */
    BrireRioOperator brireRio$getOperator();

    void brireRio$setAim(UUID operatorId, float yaw, float pitch);

    void brireRio$move(UUID operatorId, float forward, float sideways);

    /**
     * When false, npcTick sets the aim but skips movement.
     */
    default boolean brireRio$isMobile() {
        return true;
    }

    default float brireRio$getNpcForwardInputSign() {
        return 1.0F;
    }

    default ItemStack brireRio$getNpcHeldVisual(Entity npc) {
        return ItemStack.EMPTY;
    }

    default boolean brireRio$canPlayerTakeMachineSlot(int slotId) {
        return true;
    }

    default void brireRio$onNpcAssignmentCleared(Entity npc) {
    }

    @Nullable
    default UUID brireRio$getKingdomId() {
        return null;
    }

    @Nullable
    default UUID brireRio$getCastleId() {
        return null;
    }

    default void brireRio$bindPoliticalIdentity(@Nullable UUID kingdomId, @Nullable UUID castleId) {
    }

    default MachineTargetProfile brireRio$getTargetProfile() {
        return MachineTargetProfile.NONE;
    }

    default double brireRio$getNpcTargetingRange() {
        return 48.0D;
    }

    default double brireRio$getNpcMinimumTargetingRange() {
        return 0.0D;
    }

    default double brireRio$getNpcImpactSafetyRadius(MachineCombatTarget target) {
        return 0.0D;
    }

    default boolean brireRio$requiresDirectNpcLineOfSight() {
        return true;
    }

    default double brireRio$getNpcTargetCategoryBias(MachineTargetCategory category) {
        return 0.0D;
    }

    default Vec3 brireRio$getNpcAimOrigin() {
        Entity entity = asEntity();
        // Aims from 55% of the entity's height above its feet, matching the target point used for
        // living targets.
        return entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
    }

    /**
     * Aims at 55% of the target's height. The key XORs both halves of the target's UUID, so the
     * same entity always yields the same key.
     */
    default MachineAimSolution brireRio$solveNpcAim(LivingEntity target, float spreadMultiplier) {
        if (target == null || !target.isAlive()) {
            return MachineAimSolution.INVALID;
        }
        UUID targetId = target.getUUID();
        long targetKey = targetId.getMostSignificantBits() ^ targetId.getLeastSignificantBits();
        return brireRio$solveNpcAimAt(
            target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D),
            targetKey,
            spreadMultiplier
        );
    }

    default MachineAimSolution brireRio$solveNpcAim(MachineCombatTarget target, float spreadMultiplier) {
        if (target == null || target.aimPoint() == null) {
            return MachineAimSolution.INVALID;
        }
        return brireRio$solveNpcAimAt(target.aimPoint(), target.stableKey(), spreadMultiplier);
    }

    /**
     * Yaw comes from atan2(−dx, dz) and is wrapped to −180..180. Pitch comes from atan2(dy,
     * horizontal distance) and is positive when the target is above the origin. For example, a
     * delta of (0, 3, 4) gives yaw 0 and pitch about 36.9. A target almost straight above or
     * below, with horizontal distance under 0.0001, gives INVALID because the yaw is undefined
     * there.
     */
    default MachineAimSolution brireRio$solveNpcAimAt(Vec3 targetCenter, long targetKey, float spreadMultiplier) {
        if (targetCenter == null) {
            return MachineAimSolution.INVALID;
        }
        Vec3 origin = brireRio$getNpcAimOrigin();
        Vec3 delta = targetCenter.subtract(origin);
        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontalDistance < 0.0001D) {
            return MachineAimSolution.INVALID;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) Math.toDegrees(Math.atan2(delta.y, horizontalDistance));
        return new MachineAimSolution(Mth.wrapDegrees(yaw), pitch, true);
    }

    /**
     * By default the path is a straight segment from the aim origin to the aim point. An invalid
     * solution or a missing point gives an empty list.
     */
    default List<Vec3> brireRio$getNpcProjectilePath(MachineCombatTarget target, MachineAimSolution solution) {
        if (target == null || target.aimPoint() == null || solution == null || !solution.valid()) {
            return List.of();
        }
        return List.of(brireRio$getNpcAimOrigin(), target.aimPoint());
    }

    /**
     * Only yaw is compared, after wrapping. For example, an entity yaw of 178 against a solution
     * yaw of −179 differs by 357, which wraps to −3, so it counts as aligned.
     */
    default boolean brireRio$isNpcAimAligned(MachineAimSolution solution) {
        if (solution == null || !solution.valid()) {
            return false;
        }
        return Math.abs(Mth.wrapDegrees(asEntity().getYRot() - solution.yaw())) <= 4.0F;
    }

    /**
     * By default a machine accepts only the operator role.
     */
    default boolean brireRio$supportsCrewRole(MachineCrewRole role) {
        return role == MachineCrewRole.OPERATOR;
    }

    default double brireRio$operatorRearDistance() {
        return 1.45D;
    }

    default double brireRio$operatorSideOffset() {
        return -0.55D;
    }

    default float brireRio$getCrewStationYaw() {
        return asEntity().getYRot();
    }

    default float brireRio$operatorLookYaw() {
        return asEntity().getYRot();
    }

    default float brireRio$getNpcFiringLookYaw(MachineAimSolution solution) {
        return solution != null && solution.valid() ? solution.yaw() : brireRio$operatorLookYaw();
    }

    default Vec3 brireRio$getOperatorPosition() {
        return brireRio$getCrewPosition(MachineCrewRole.OPERATOR, null);
    }

    /**
     * The rear offset places the station behind the station yaw, and the side offset moves it
     * across that heading. At yaw 0 the operator ends up at x+0.55, z−1.45. The loader and
     * maintenance roles scale the rear distance with a floor and use fixed side offsets. With the
     * default rear of 1.45, that gives 0.7975 and 1.16. Height always equals the entity's Y.
     */
    default Vec3 brireRio$getCrewPosition(MachineCrewRole role, @Nullable UUID crewMember) {
        Entity entity = asEntity();
        double crewYaw = Math.toRadians(brireRio$getCrewStationYaw());
        double rear = brireRio$operatorRearDistance();
        double side = brireRio$operatorSideOffset();
        if (role == MachineCrewRole.LOADER) {
            rear = Math.max(0.55D, rear * 0.55D);
            side = 0.85D;
        } else if (role == MachineCrewRole.MAINTENANCE) {
            rear = Math.max(0.85D, rear * 0.80D);
            side = -1.05D;
        }
        // Non-operator crew are spread by −0.22, 0 or +0.22 from the hash of their UUID. floorMod
        // keeps negative hashes in the range 0–2.
        if (crewMember != null && role != MachineCrewRole.OPERATOR) {
            side += (Math.floorMod(crewMember.hashCode(), 3) - 1) * 0.22D;
        }
        return new Vec3(
            entity.getX() + Math.sin(crewYaw) * rear - Math.cos(crewYaw) * side,
            entity.getY(),
            entity.getZ() - Math.cos(crewYaw) * rear - Math.sin(crewYaw) * side
        );
    }

    default boolean brireRio$claim(Entity operator) {
        return brireRio$getOperator().tryClaim(operator);
    }

    default boolean brireRio$release(UUID operatorId) {
        return brireRio$getOperator().release(operatorId);
    }

    default boolean brireRio$isOperatedBy(UUID operatorId) {
        return brireRio$getOperator().isOperatedBy(operatorId);
    }

    default MachineCrewAction brireRio$getNpcCrewAction(Entity crewMember, MachineCrewRole role, MachineCrewWorkContext context) {
        return MachineCrewAction.IDLE;
    }

    default List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyNeeds(Entity crewMember, MachineCrewRole role, MachineCrewWorkContext context) {
        return List.of();
    }

    /**
     * Unless overridden, stock needs are the same as current supply needs.
     */
    default List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyStockNeeds(Entity crewMember, MachineCrewRole role, MachineCrewWorkContext context) {
        return brireRio$getNpcCrewSupplyNeeds(crewMember, role, context);
    }

    /**
     * Duration in ticks per action. The role does not affect the defaults, and IDLE or any action
     * not listed takes 0.
     */
    default int brireRio$getNpcCrewActionTicks(MachineCrewAction action, MachineCrewRole role) {
        return switch (action) {
            case LOAD -> 30;
            case AIM -> 8;
            case IGNITE -> 12;
            case FIRE -> 6;
            case MAINTAIN -> 40;
            default -> 0;
        };
    }

    /**
     * By default only IDLE reports success, so a machine must override this to support real crew
     * work.
     */
    default boolean brireRio$performNpcCrewAction(Entity crewMember, MachineCrewRole role, MachineCrewAction action, MachineCrewWorkContext context) {
        return action == MachineCrewAction.IDLE;
    }

    /**
     * An NPC that does not already hold the machine tries to claim it first. The tick stops if
     * another operator holds it. The aim is always applied, while movement applies only to mobile
     * machines.
     */
    default void brireRio$npcTick(Entity npc, float yaw, float pitch, float forward, float sideways) {
        if (!brireRio$isOperatedBy(npc.getUUID()) && !brireRio$claim(npc)) {
            return;
        }
        brireRio$setAim(npc.getUUID(), yaw, pitch);
        if (brireRio$isMobile()) {
            brireRio$move(npc.getUUID(), forward, sideways);
        }
    }
}
