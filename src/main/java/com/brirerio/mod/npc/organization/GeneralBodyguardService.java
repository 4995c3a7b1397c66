/*
 * Manages bodyguard duty for soldier entities on the server, with GeneralBodyguardManager as the
 * record of who guards whom. Assignment methods validate the general and the guard, update the
 * manager, then clear the guard's order, target and navigation. Removal and clearing undo the
 * manager entry and the entity's duty flag. Each guard's periodic tick re-syncs its flag with the
 * manager, drops assignments whose general is gone or no longer valid, and picks up threats to the
 * general. escortDirective turns the guard's slot into a point behind and beside the general,
 * which tickMountedEscort and isAtEscortSlot use to steer or stop.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.navigation.MedievalSoldierMountedNavigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GeneralBodyguardService {
    /**
     * Inflates the general's bounding box on every axis, so the search area is a box and soldiers
     * near its corners can be farther than 32 blocks away.
     */
    private static final double ASSIGN_RADIUS = 32.0;
    /**
     * 0.81 is 0.9 squared, so a guard within 0.9 blocks of its slot counts as arrived.
     */
    private static final double FOLLOW_DISTANCE_SQ = 0.81;
    /**
     * Squared form of 14 blocks, compared with the guard's squared distance to the general to
     * choose the faster catch-up speed.
     */
    private static final double CATCHUP_DISTANCE_SQ = 14.0 * 14.0;
    /**
     * Default offsets behind and to the side of the general, used when the general's order is not
     * FOLLOW.
     */
    private static final double SLOT_BACK = 0.50;
    private static final double SLOT_SIDE = 1.25;

    private GeneralBodyguardService() {
    }

    public static int assignNearest(ServerLevel world, MedievalSoldierEntity general) {
        if (!validGeneral(general)) return 0;

        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        Set<UUID> current = manager.getGuards(general.getUUID());
        // Counts the free slots. A general with one guard can take at most one more, and one with
        // two returns 0 before any search.
        int free = Math.max(0, 2 - current.size());
        if (free == 0) return 0;

        List<MedievalSoldierEntity> candidates = new ArrayList<>(world.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                general.getBoundingBox().inflate(ASSIGN_RADIUS),
                guard -> eligibleGuard(general, guard) && manager.getGeneralForGuard(guard.getUUID()) == null
        ));
        // Sorts nearest first, so when there are more candidates than free slots, the closest ones
        // are chosen.
        candidates.sort(Comparator.comparingDouble(general::distanceToSqr));

        int assigned = 0;
        for (MedievalSoldierEntity guard : candidates) {
            if (assigned >= free) break;
            if (manager.assign(general.getUUID(), guard.getUUID())) {
                // Setting the duty flag, an idle order, a dropped target and stopped navigation
                // together clear the soldier's current activity so the escort logic takes over.
                guard.setGeneralBodyguardDuty(true);
                guard.setOrderType(NpcOrderType.IDLE);
                guard.forgetCurrentTarget();
                guard.stopAdaptiveNavigation();
                assigned++;
            }
        }
        return assigned;
    }

    public static boolean assignSelected(ServerLevel world, MedievalSoldierEntity general, MedievalSoldierEntity guard) {
        if (!validGeneral(general) || !eligibleGuard(general, guard)) return false;
        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        UUID existingGeneral = manager.getGeneralForGuard(guard.getUUID());
        // A guard already serving this general counts as success, with no change.
        if (general.getUUID().equals(existingGeneral)) return true;
        if (manager.getGuards(general.getUUID()).size() >= 2) return false;
        // If the guard serves another general, assign moves it here and removes it from that
        // general's set.
        if (!manager.assign(general.getUUID(), guard.getUUID())) return false;

        guard.setGeneralBodyguardDuty(true);
        guard.setOrderType(NpcOrderType.IDLE);
        guard.forgetCurrentTarget();
        guard.stopAdaptiveNavigation();
        return true;
    }

    public static boolean removeSelected(ServerLevel world, MedievalSoldierEntity general, MedievalSoldierEntity guard) {
        if (world == null || general == null || guard == null) return false;
        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        UUID assignedGeneral = manager.getGeneralForGuard(guard.getUUID());
        // Only the guard's own general can release it; a null or different recorded general
        // returns false.
        if (!general.getUUID().equals(assignedGeneral)) return false;
        boolean removed = manager.removeGuard(guard.getUUID());
        if (removed) {
            guard.setGeneralBodyguardDuty(false);
            // Unlike assignment, release keeps the guard's current target.
            guard.setOrderType(NpcOrderType.IDLE);
            guard.stopAdaptiveNavigation();
        }
        return removed;
    }

    public static int clear(ServerLevel world, MedievalSoldierEntity general) {
        if (general == null) return 0;
        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        // Taken before clearing, because afterwards the manager no longer lists these guards.
        Set<UUID> guardIds = manager.getGuards(general.getUUID());
        int count = guardIds.size();
        manager.clearGeneral(general.getUUID());
        for (UUID guardId : guardIds) {
            // Guards that are not loaded keep their duty flag for now. tickGuard clears it once
            // they load and the manager has no general for them.
            Entity entity = world.getEntity(guardId);
            if (entity instanceof MedievalSoldierEntity guard) {
                guard.setGeneralBodyguardDuty(false);
                guard.setOrderType(NpcOrderType.IDLE);
                guard.stopAdaptiveNavigation();
            }
        }
        // The count includes unloaded guards whose entries were removed.
        return count;
    }

    public static void onSoldierDeath(ServerLevel world, MedievalSoldierEntity soldier) {
        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        // A dying general releases all its guards. The removeGuard below also drops any assignment
        // the soldier holds as a guard, so both roles are covered.
        if (soldier.getNpcRank() == NpcRank.GENERAL) {
            clear(world, soldier);
        }
        manager.removeGuard(soldier.getUUID());
        soldier.setGeneralBodyguardDuty(false);
    }

    /**
     * Server-side guard tick; the work only runs on staggered AI ticks.
     */
    public static void tickGuard(ServerLevel world, MedievalSoldierEntity guard) {
        if (!guard.isStaggeredAiTick(10)) return;

        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        UUID generalId = manager.getGeneralForGuard(guard.getUUID());
        if (generalId == null) {
            guard.setGeneralBodyguardDuty(false);
            return;
        }

        // Setting the flag on every pass keeps the entity's flag in step with the manager's
        // record.
        guard.setGeneralBodyguardDuty(true);
        Entity entity = world.getEntity(generalId);

        // A general that is unloaded but still alive in the army or soldier registry keeps its guards.
        if (entity == null && livingUnloadedGeneral(world, guard, generalId)) return;

        // A null entity reaching this point also failed the unloaded check, so its assignment is
        // dropped along with invalid or ineligible pairs.
        if (!(entity instanceof MedievalSoldierEntity general) || !validGeneral(general) || !eligibleGuard(general, guard)) {
            manager.removeGuard(guard.getUUID());
            guard.setGeneralBodyguardDuty(false);
            return;
        }

        // Unless the guard has a commanded target, it adopts the general's attacker or target.
        if (!guard.hasCommandedCombatTarget()) {
            LivingEntity threat = general.getLastHurtByMob();
            // The general's last attacker wins; its current target is used only when there is no
            // living attacker.
            if (threat == null || !threat.isAlive()) threat = general.getTarget();
            // Excluding the guard itself stops it from targeting itself, for example when it was
            // the one that hurt the general.
            if (threat != null && threat.isAlive() && threat != guard && guard.canBodyguardTarget(threat)) {
                guard.setTarget(threat);
            }
        }
    }


    /**
     * Escort target position and movement speed for a bodyguard.
     */
    public record EscortDirective(Vec3 target, double speed) {
    }

    /**
     * Returns null, meaning no escort movement, in four cases: the guard has no general, the
     * general is unloaded but alive, the guard has a living target, or the pair or slot is
     * invalid. An invalid pair or slot also removes the assignment. Unlike tickGuard, this method
     * leaves the duty flag alone.
     */
    @Nullable
    public static EscortDirective escortDirective(ServerLevel world, MedievalSoldierEntity guard) {
        GeneralBodyguardManager manager = GeneralBodyguardManager.get(world);
        UUID generalId = manager.getGeneralForGuard(guard.getUUID());
        if (generalId == null) return null;
        Entity entity = world.getEntity(generalId);
        if (entity == null && livingUnloadedGeneral(world, guard, generalId)) return null;
        if (!(entity instanceof MedievalSoldierEntity general) || !validGeneral(general) || !eligibleGuard(general, guard)) {
            manager.removeGuard(guard.getUUID());
            return null;
        }
        // Combat takes priority, so a guard with a living target gets no escort point.
        if (guard.getTarget() != null && guard.getTarget().isAlive()) return null;

        int slot = manager.getGuardSlot(generalId, guard.getUUID());
        // Only slots 0 and 1 have a position, so any other slot drops the assignment.
        if (slot < 0 || slot > 1) {
            manager.removeGuard(guard.getUUID());
            return null;
        }

        double yaw = Math.toRadians(general.getYRot());
        // Forward unit vector for Minecraft yaw in degrees. The second vector is forward turned a
        // quarter turn in the horizontal plane.
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = forwardZ;
        double rightZ = -forwardX;
        // A FOLLOW order widens the formation to 1.75 back and 1.40 to the side.
        double back = general.getOrderType() == NpcOrderType.FOLLOW ? 1.75 : SLOT_BACK;
        double side = general.getOrderType() == NpcOrderType.FOLLOW ? 1.40 : SLOT_SIDE;
        // Mounted bodyguards keep more distance from the general.
        if (guard.getVehicle() != null) {
            // Both base values are smaller than these minimums, so a mounted guard always uses
            // 2.00 back and 2.50 to the side, whatever the order.
            back = Math.max(back, 2.00);
            side = Math.max(side, 2.50);
        }
        // Slot 0 goes on the negative side of the perpendicular and slot 1 on the positive side.
        // Example: a general at (0, 64, 0) with yaw 0, on foot and not following, has forward (0,
        // 1) and perpendicular (1, 0). Slot 0 then targets (-1.25, 64, -0.5) and slot 1 targets
        // (1.25, 64, -0.5).
        double lateral = slot == 0 ? -side : side;
        Vec3 target = new Vec3(
                general.getX() - forwardX * back + rightX * lateral,
                general.getVehicle() != null ? general.getVehicle().getY() : general.getY(),
                general.getZ() - forwardZ * back + rightZ * lateral
        );
        double distance = guard.distanceToSqr(general);
        // Measured to the general, not to the slot: beyond 14 blocks the guard moves at 1.18,
        // otherwise at 1.05.
        double speed = distance > CATCHUP_DISTANCE_SQ ? 1.18 : 1.05;
        return new EscortDirective(target, speed);
    }

    public static boolean isAtEscortSlot(MedievalSoldierEntity guard, EscortDirective directive) {
        if (directive == null) return false;
        // Uses the mount's position when the guard is riding.
        Vec3 current = guard.getVehicle() != null ? guard.getVehicle().position() : guard.position();
        return current.distanceToSqr(directive.target()) <= FOLLOW_DISTANCE_SQ;
    }

    /**
     * Steers a bodyguard's mounted navigation toward its escort slot; returns false if the guard is not a bodyguard.
     */
    public static boolean tickMountedEscort(MedievalSoldierEntity guard, MedievalSoldierMountedNavigation navigation) {
        if (!guard.isGeneralBodyguard() || !(guard.level() instanceof ServerLevel world)) return false;
        EscortDirective directive = escortDirective(world, guard);
        // A null directive also stops the navigation while the guard fights or while its general
        // is unloaded.
        if (directive == null || isAtEscortSlot(guard, directive)) {
            navigation.stop();
        } else {
            navigation.moveTo(directive.target(), directive.speed());
        }
        // Returns true whenever the guard is flagged as a bodyguard, even if the navigation was
        // only stopped.
        return true;
    }


    /**
     * Returns true only when the missing general is known to be alive elsewhere, which lets the
     * guard keep its assignment while that general is unloaded.
     */
    private static boolean livingUnloadedGeneral(ServerLevel world, MedievalSoldierEntity guard, UUID generalId) {
        if (DragonKnightArmyService.isArmy(guard)) {
            DragonKnightArmyService.ArmyLocation found = DragonKnightArmyService.findArmy(world, DragonKnightArmyService.armyId(guard));
            DragonKnightArmyState.Army army = found == null ? null : found.army();
            // Army guards rely on the army record: the general must be that army's general and be
            // listed among its living members.
            return army != null && army.general.equals(generalId) && army.alive.contains(generalId);
        }
        // Other guards use the soldier registry instead. The record needs positive health, rank
        // text "general", and the same castle as the guard.
        SoldierRegistryData record = SoldierRegistryManager.get(world).get(generalId);
        return record != null
                && record.getHealth() > 0.0f
                && "general".equals(record.getRank())
                && guard.getNpcIdentity().getCastleId() != null
                && guard.getNpcIdentity().getCastleId().equals(record.getCastleId());
    }

    private static boolean validGeneral(MedievalSoldierEntity general) {
        return general != null
                && general.isAlive()
                && general.getNpcRank() == NpcRank.GENERAL
                && (general.getNpcIdentity().getCastleId() != null || DragonKnightArmyService.isArmy(general));
    }

    private static boolean eligibleGuard(MedievalSoldierEntity general, MedievalSoldierEntity guard) {
        if (guard == null || !guard.isAlive() || guard == general) return false;
        // Knights qualify only when the general's kingdom is SystemKingdoms.DRAGON_KNIGHTS_ID,
        // while swordsmen qualify under any general.
        boolean dragonCastleKnight = guard.getNpcRole() == NpcRole.KNIGHT
                && SystemKingdoms.DRAGON_KNIGHTS_ID.equals(general.getNpcIdentity().getKingdomId());
        // Designated mounted knights of the same army may also guard its general.
        boolean mountedArmyGuard = guard.getNpcRole() == NpcRole.MOUNTED_KNIGHT
                && DragonKnightArmyService.sameArmy(general, guard)
                && DragonKnightArmyService.isDesignatedGuard(guard);
        if (guard.getNpcRole() != NpcRole.SWORDSMAN && !dragonCastleKnight && !mountedArmyGuard) return false;
        // Any soldier whose rank is not NONE is refused.
        if (guard.getNpcRank() != NpcRank.NONE) return false;
        // If either side is an army member, sharing an army decides the result and owner, kingdom
        // and castle are not compared.
        if (DragonKnightArmyService.isArmy(general) || DragonKnightArmyService.isArmy(guard)) {
            return DragonKnightArmyService.sameArmy(general, guard);
        }
        // Otherwise owner, kingdom and castle must all match; with Objects.equals, two null values
        // count as a match.
        return Objects.equals(general.getNpcIdentity().getOwnerId(), guard.getNpcIdentity().getOwnerId())
                && Objects.equals(general.getNpcIdentity().getKingdomId(), guard.getNpcIdentity().getKingdomId())
                && Objects.equals(general.getNpcIdentity().getCastleId(), guard.getNpcIdentity().getCastleId());
    }
}
