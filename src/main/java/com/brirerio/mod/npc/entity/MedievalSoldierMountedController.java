/*
 * Runs the mounted side of a soldier: it spawns and boards a tamed, saddled horse for a recruit,
 * carries out player mount and dismount commands, and decides each server tick where the horse
 * goes and how the rider fights. The tick hands control to the first part that claims it: waiting
 * on a patrol chunk, getting unstuck, supply runs, formation assembly, the standing order, and
 * then archer or knight combat. Timers, latched points and cooldowns live in the soldier's mounted
 * state object, which every step here reads and writes. An instance also keeps the path driver
 * bound to one horse UUID and the one horse that carries the speed modifier.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.navigation.MedievalSoldierMountedNavigation;
import com.brirerio.mod.npc.organization.GeneralBodyguardService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class MedievalSoldierMountedController {
    /**
     * Archers only halt to shoot between this range and the fire range; squared, it is 64 against
     * 484.
     */
    private static final double ARCHER_MIN_RANGE = 8.0D;
    private static final double ARCHER_FIRE_RANGE = 22.0D;
    /**
     * Squared to 9.61, this is measured from the horse to the target, not from the rider.
     */
    private static final double KNIGHT_HIT_RANGE = 3.10D;
    /**
     * Bound to the horse whose UUID is in activeHorseId; navigationFor replaces both together when
     * the rider's horse changes.
     */
    private MedievalSoldierMountedNavigation activeNavigation;
    private UUID activeHorseId;

    /**
     * Null-safe; every other entry point here that checks the role goes through this test.
     */
    boolean isMountedRole(MedievalSoldierEntity soldier) {
        return soldier != null && MedievalSoldierMountedPolicy.isMountedRole(soldier.getNpcRole());
    }

    /**
     * True whenever the policy finds a horse under the soldier, whatever the soldier's role.
     */
    boolean isActivelyMounted(MedievalSoldierEntity soldier) {
        return MedievalSoldierMountedPolicy.horse(soldier) != null;
    }

    /**
     * Works only on the server, for a mounted-role soldier who is not already riding. The horse is
     * set up fully before it is added to the world, and the soldier boards only if the world
     * accepted it.
     */
    void createRecruitMount(MedievalSoldierEntity soldier) {
        if (soldier == null || !(soldier.level() instanceof ServerLevel world)) return;
        if (!isMountedRole(soldier) || soldier.isPassenger()) return;
        Horse horse = EntityType.HORSE.create(world);
        if (horse == null) return;
        // Spawns one block along +X from the soldier, facing the soldier's yaw with zero pitch.
        horse.moveTo(soldier.getX() + 1.0D, soldier.getY(), soldier.getZ(), soldier.getYRot(), 0.0F);
        horse.finalizeSpawn(world, world.getCurrentDifficultyAt(horse.blockPosition()), MobSpawnType.MOB_SUMMONED, null);

        // Reittiere bleiben namenlos und werden ueber den Tag medieval_machinery_mount erkannt.
        horse.setCustomName(null);
        horse.setCustomNameVisible(false);
        horse.setTamed(true);
        // The horse is tamed to the soldier's owner, not to the soldier.
        horse.setOwnerUUID(soldier.getNpcIdentity().getOwnerId());

        horse.equipSaddle(new ItemStack(Items.SADDLE), null);
        horse.addTag("medieval_machinery_mount");
        // The second tag carries the soldier's UUID, so a mount can be matched to its rider.
        horse.addTag("medieval_machinery_mount_" + soldier.getUUID());
        // Passes true to force the ride, so the soldier boards even where a normal mount check
        // might refuse.
        if (world.addFreshEntity(horse)) soldier.startRiding(horse, true);
    }

    /**
     * Clears ranged preparation, combat timers and stuck recovery, then stops whichever navigation
     * drives the horse. That is the bound path driver if it belongs to this horse, otherwise the
     * horse's own navigation.
     */
    void resetForSupplyHandoff(MedievalSoldierEntity soldier) {
        if (soldier == null || !isMountedRole(soldier)) return;
        MedievalSoldierMountedState state = soldier.mountedState();
        state.cancelRangedPreparation(soldier); state.resetCombat(); state.clearMovementRecovery();
        Horse horse = MedievalSoldierMountedPolicy.horse(soldier);
        if (horse != null) {
            if (activeNavigation != null && horse.getUUID().equals(activeHorseId)) activeNavigation.stop();
            else horse.getNavigation().stop();
        }
    }

    // Spielerbefehl: waehlt das beste Reittier im Umkreis von 32 Bloecken. Liegt es in
    // Reichweite, wird sofort aufgesessen, sonst wird es angelaufen.
    boolean commandMountNearby(MedievalSoldierEntity soldier) {
        // Returns false on the client, when no soldier is given, when the soldier is already
        // riding, or when nothing in range qualifies; otherwise it returns true.
        if (soldier == null || soldier.level().isClientSide || soldier.isPassenger()) return false;
        Entity candidate = selectMountCandidate(soldier, null);
        if (candidate == null) return false;
        // The soldier's own pathing is stopped before mounting or walking over, so it does not
        // keep steering toward an old goal.
        soldier.stopAdaptiveNavigation();
        // 2.6 blocks, squared to 6.76. If boarding fails even in range, the code falls through and
        // records the candidate as a walk-to target.
        if (soldier.distanceToSqr(candidate) <= 2.6D * 2.6D
                && soldier.startRiding(candidate, false)) {
            soldier.mountCommandState().clear();
            return true;
        }
        soldier.mountCommandState().begin(candidate.getUUID());
        return true;
    }

    /**
     * Looks in the soldier's box grown by 32 blocks on each horizontal side and 8 vertically,
     * keeps living entities the rideable policy accepts, and returns the one with the lowest
     * score, or null.
     */
    private Entity selectMountCandidate(MedievalSoldierEntity soldier, UUID excludedId) {
        AABB area = soldier.getBoundingBox().inflate(32.0D, 8.0D, 32.0D);
        List<Entity> candidates = new ArrayList<>();
        // Passing the soldier as the excluded entity keeps it out of its own candidate list.
        for (Entity candidate : soldier.level().getEntities(soldier, area, Entity::isAlive)) {
            if (excludedId != null && excludedId.equals(candidate.getUUID())) continue;
            if (MedievalSoldierRideablePolicy.isSupportedCandidate(soldier, candidate)) candidates.add(candidate);
        }
        // Sorts ascending, so a lower selection score wins; List.sort is stable, so equal scores
        // keep the world's listing order.
        candidates.sort(Comparator.comparingDouble(candidate -> MedievalSoldierRideablePolicy.selectionScore(soldier, candidate)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    // Spielerbefehl: waehlt einen anderen Kandidaten als das bisherige Ziel oder bricht den Befehl ab.
    void retryOrCancelMountCommand(MedievalSoldierEntity soldier) {
        // If no target was recorded, failedId is null and no candidate is excluded.
        UUID failedId = soldier.mountCommandState().targetVehicleId();
        Entity replacement = selectMountCandidate(soldier, failedId);
        // With nothing left to try, the command state and the soldier's pathing are both cleared;
        // otherwise the new candidate replaces the old target.
        if (replacement == null) {
            soldier.mountCommandState().clear();
            soldier.stopAdaptiveNavigation();
        } else {
            soldier.mountCommandState().begin(replacement.getUUID());
        }
    }

    // Spielerbefehl: Absteigen braucht kein Ziel.
    boolean commandDismount(MedievalSoldierEntity soldier) {
        // The command state and pathing are cleared even when the soldier is not riding, but then
        // it returns false.
        if (soldier == null || soldier.level().isClientSide) return false;
        soldier.mountCommandState().clear();
        soldier.stopAdaptiveNavigation();
        if (!soldier.isPassenger()) return false;
        // Ranged preparation and combat timers are reset before leaving the horse, so no
        // half-drawn shot or charge carries over to foot combat.
        soldier.mountedState().cancelRangedPreparation(soldier);
        soldier.mountedState().resetCombat();
        soldier.stopRiding();
        return true;
    }

    void tick(MedievalSoldierEntity soldier) {
        // Only server-side mounted-role soldiers are driven here; anyone else is left untouched.
        if (soldier == null || soldier.level().isClientSide || !isMountedRole(soldier)) return;
        MedievalSoldierMountedState state = soldier.mountedState();
        // The order stored from the last tick is read before onOrder records the current one; the
        // two order-change checks below depend on that.
        NpcOrderType previousOrder = state.lastOrder;
        state.tick();
        // Ein Orderwechsel bricht eine laufende Schussvorbereitung ab.
        if (previousOrder != null && previousOrder != soldier.getOrderType() && state.rangedPreparing) {
            state.cancelRangedPreparation(soldier);
        }
        state.onOrder(soldier.getOrderType());
        Horse horse = MedievalSoldierMountedPolicy.horse(soldier);
        // Without a horse the brace flag is dropped and the speed modifier comes off the last
        // boosted horse, so neither outlives the ride.
        if (horse == null) {
            soldier.setMountedSpearBraced(false);
            restoreMountedHorseSpeed();
            return;
        }
        // Erhoeht die Bodengeschwindigkeit des Pferdes ueber einen Attribut-Modifikator.
        applyComparisonMountedHorseSpeed(horse);
        // Reittiere bleiben namenlos; alte " - Pferd"-Namen werden entfernt.
        if (horse.getTags().contains("medieval_machinery_mount")) {
            if (horse.isCustomNameVisible()) horse.setCustomNameVisible(false);
            if (horse.getCustomName() != null && horse.getCustomName().getString().endsWith(" - Pferd")) horse.setCustomName(null);
        }
        // The soldier's own pathing is stopped every mounted tick, so only the horse's path driver
        // steers.
        soldier.stopAdaptiveNavigation();
        MedievalSoldierMountedNavigation navigation = navigationFor(horse);
        // The path driver advances once, before any moveTo or stop below changes its goal for the
        // next tick.
        navigation.tick();
        applyOrientation(soldier, horse, soldier.getTarget());
        LivingEntity braceTarget = soldier.getTarget();
        // The spear braces only when all of these hold: a live target within 9 blocks of the horse
        // (81 squared), a spear in the main hand, not an archer, enough charge speed, no
        // pass-through or turn delay, no supply run or formation assembly, and combat allowed to
        // own movement.
        boolean brace = braceTarget != null && braceTarget.isAlive()
                && soldier.getMainHandItem().getItem() instanceof SpearItem
                && !MedievalSoldierMountedPolicy.isMountedArcher(soldier)
                && horse.distanceToSqr(braceTarget) <= 81.0D
                && MedievalSoldierMountedPolicy.knightHasMeaningfulChargeSpeed(horse)
                && state.passThroughTicks == 0 && state.postPassTurnDelayTicks == 0
                && !soldier.goalSupplyState().ownsMovement()
                && soldier.goalFormationState().getAssemblyTarget() == null
                && mountedCombatMayOwnMovement(soldier, horse, braceTarget);
        soldier.setMountedSpearBraced(brace);
        // Ein Wechsel auf IDLE beendet den laufenden Pfad.
        if (previousOrder != null && previousOrder != soldier.getOrderType()
                && soldier.getOrderType() == NpcOrderType.IDLE) {
            navigation.stop();
        }
        // Die Patrouille wartet, bis der Chunk des naechsten Wegpunkts geladen ist.
        if (soldier.getOrderType() == NpcOrderType.PATROL && soldier.hasPatrolRoute()) {
            BlockPos patrolWaypoint = soldier.goalPatrolState().nextWaypointPosition();
            if (patrolWaypoint != null) {
                if (state.waitingForPatrolChunk) {
                    // Alle zwanzig Ticks wird die Chunkverfuegbarkeit neu
                    // abgefragt. Ohne erneute Bejahung bleibt die Route eingefroren.
                    if (!soldier.isStaggeredAiTick(20) || !soldier.level().hasChunkAt(patrolWaypoint)) {
                        navigation.stop(); state.clearMovementRecovery(); return;
                    }
                    state.waitingForPatrolChunk = false;
                } else if (!soldier.level().hasChunkAt(patrolWaypoint)) {
                    state.waitingForPatrolChunk = true;
                    navigation.stop(); state.clearMovementRecovery(); return;
                }
            }
        } else state.waitingForPatrolChunk = false;
        // A true result means the recovery step has taken the horse this tick, so nothing below
        // may issue a path.
        if (MedievalSoldierMountedPolicy.recoveryAllowed(state)
                && MedievalSoldierLooseFollowCoordinator.permitsMountedRecovery(soldier)
                && tickMountedRecovery(horse, navigation, state)) return;
        if (tickMountedSupply(soldier, horse, navigation)) return;
        Vec3 assemblyTarget = soldier.goalFormationState().getAssemblyTarget();
        // Formation assembly comes before combat. It finishes within 2.2 blocks in FREE formation
        // and 1.65 blocks otherwise; until then it approaches at a speed based on distance and
        // current horizontal speed.
        if (assemblyTarget != null && soldier.goalFormationState().getAssemblyTicks() > 0) {
            double d = horse.position().distanceToSqr(assemblyTarget);
            double arrival = soldier.getFormation() == NpcFormation.FREE ? 2.20D : 1.65D;
            if (d <= arrival * arrival) {
                navigation.stop();
                soldier.formationFinishAssembly(assemblyTarget);
            } else {
                double distance = Math.sqrt(d);
                navigation.moveTo(assemblyTarget, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, distance, horizontalSpeed(horse)));
            }
            return;
        }
        LivingEntity target = soldier.getTarget();
        if (target == null || !target.isAlive()) {
            // A charge that has already passed through keeps riding to its latched point even
            // after the target dies or is lost.
            if (state.passThroughTicks > 0 && state.latchedPassThroughPoint != null) {
                navigation.moveTo(state.latchedPassThroughPoint, MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(horse.position().distanceToSqr(state.latchedPassThroughPoint))));
            } else tickMountedOrder(soldier, horse, navigation, state);
            return;
        }
        // When combat may not own movement, the standing order moves the horse and any pending
        // shot is dropped.
        if (!mountedCombatMayOwnMovement(soldier, horse, target)) {
            // Darf der Kampf die Bewegung nicht uebernehmen, gilt der normale Befehl.
            state.cancelRangedPreparation(soldier);
            tickMountedOrder(soldier, horse, navigation, state);
            return;
        }
        if (MedievalSoldierMountedPolicy.isMountedArcher(soldier)) tickMountedArcher(soldier, horse, target, navigation, state);
        else tickMountedKnight(soldier, horse, target, navigation, state);
    }

    /**
     * Turns the rider toward the horse's yaw by at most 12 degrees per tick. With the horse at 90
     * and the rider at 60, delta 30 clamps to 12, giving 72. wrapDegrees takes the short way:
     * horse 10 and rider 350 give delta 20.
     */
    private void applyOrientation(MedievalSoldierEntity soldier, Horse horse, LivingEntity target) {
        float delta = Mth.wrapDegrees(horse.getYRot() - soldier.getYRot());
        soldier.setYRot(soldier.getYRot() + Mth.clamp(delta, -12.0F, 12.0F));
        soldier.yBodyRot = soldier.getYRot();
        // With a live target the head tracks it; otherwise the head is lined up with the body.
        if (target != null && target.isAlive()) soldier.getLookControl().setLookAt(target, 30.0F, 25.0F);
        else soldier.yHeadRot = soldier.getYRot();
    }

    /**
     * True only while this controller's path driver is bound to the soldier's current horse,
     * combat may own movement, and that driver reports pursuit with progress. Supply overrides and
     * formation assembly rule it out.
     */
    boolean isMakingCombatRouteProgress(MedievalSoldierEntity soldier, LivingEntity target) {
        if (soldier == null || target == null || !target.isAlive()
                || soldier.hasSupplyMovementOverride()
                || soldier.goalFormationState().getAssemblyTarget() != null) return false;
        Horse horse = MedievalSoldierMountedPolicy.horse(soldier);
        return horse != null && activeNavigation != null
                && activeHorseId != null && activeHorseId.equals(horse.getUUID())
                && mountedCombatMayOwnMovement(soldier, horse, target)
                && activeNavigation.isPursuingWithProgress();
    }

    /**
     * Checks run in a fixed order: a commanded target or a fixed castle guard always allows
     * combat, and a move order never does. A held formation then decides for knights and archers.
     * FOLLOW limits the target's distance from the owner, and every other case allows combat.
     */
    private boolean mountedCombatMayOwnMovement(MedievalSoldierEntity soldier,
            Horse horse, LivingEntity target) {
        if (soldier == null || horse == null || target == null) return false;
        if (soldier.isCommandedCombatTarget(target)) return true;
        NpcOrderType order = soldier.getOrderType();
        if (CastleGuardRangedPolicy.isFixed(soldier)) return true;
        // Ein Bewegungsauftrag hat Vorrang vor dem Kampf.
        if (order == NpcOrderType.MOVE_TO_POSITION) return false;
        if (MedievalSoldierFormationCombatPolicy.isHeldFormation(soldier)) {
            if (MedievalSoldierMountedPolicy.isMountedKnight(soldier)) {
                return MedievalSoldierFormationCombatPolicy.mayMeleeAdvance(soldier, target);
            }
            // Berittene Schuetzen entfernen sich hoechstens 4 Bloecke von ihrer Halteposition.
            if (MedievalSoldierMountedPolicy.isMountedArcher(soldier)) {
                Vec3 hold = soldier.mountedHoldPosition();
                // 16 is 4 squared: a held archer more than 4 blocks from the hold point may not
                // fight. If no hold point exists, the target test below passes.
                if (hold != null && horse.position().distanceToSqr(hold) > 16.0D) return false;
                double leash = MedievalSoldierMountedPolicy.followCombatLeash();
                return hold == null || hold.distanceToSqr(target.position()) <= leash * leash;
            }
        }
        if (order == NpcOrderType.FOLLOW) {
            // The anchor is the online owner's position. With no owner ID, a non-server level, or
            // an offline owner, the horse's own position is used.
            Vec3 anchor = soldier.getNpcIdentity().getOwnerId() != null
                    && soldier.level() instanceof ServerLevel serverWorld
                    && serverWorld.getServer().getPlayerList().getPlayer(soldier.getNpcIdentity().getOwnerId()) != null
                    ? serverWorld.getServer().getPlayerList().getPlayer(soldier.getNpcIdentity().getOwnerId()).position()
                    : horse.position();
            double leash = MedievalSoldierMountedPolicy.followCombatLeash();
            return anchor.distanceToSqr(target.position()) <= leash * leash;
        }
        return true;
    }

    private void tickMountedArcher(MedievalSoldierEntity soldier, Horse horse,
            LivingEntity target, MedievalSoldierMountedNavigation navigation, MedievalSoldierMountedState state) {
        // Squared distance from the horse to the target, compared against 64 for the minimum range
        // and 484 for the fire range.
        double distanceSq = horse.distanceToSqr(target);
        double minSq = ARCHER_MIN_RANGE * ARCHER_MIN_RANGE;
        double fireSq = ARCHER_FIRE_RANGE * ARCHER_FIRE_RANGE;
        boolean fixedHold = CastleGuardRangedPolicy.isFixed(soldier);
        // Feste Schuetzen gelten immer als gehaltene Formation.
        boolean heldFormation = fixedHold || MedievalSoldierFormationCombatPolicy.isHeldFormation(soldier);
        // Both fixed guards and held formations take their anchor from the formation policy; free
        // archers have none.
        Vec3 heldAnchor = heldFormation ? MedievalSoldierFormationCombatPolicy.tacticalAnchor(soldier) : null;
        if (fixedHold) {
            state.latchedOrbitPoint = null;
            state.clearMovementRecovery();
            // Feste Schuetzen bleiben innerhalb von 2.5 Bloecken an ihrem Anker.
            double dx = horse.getX() - heldAnchor.x;
            double dz = horse.getZ() - heldAnchor.z;
            // Vertical drift takes the smaller of the horse's and the rider's height offsets, so
            // either one lining up with the anchor height counts.
            double dy = Math.min(Math.abs(horse.getY() - heldAnchor.y), Math.abs(soldier.getY() - heldAnchor.y));
            // Allows 2.5 blocks horizontally (6.25 squared) and 0.75 vertically; outside that, any
            // shot is dropped and the order logic moves the horse instead.
            if (dx * dx + dz * dz > 6.25D || dy > 0.75D) {
                state.cancelRangedPreparation(soldier);
                tickMountedOrder(soldier, horse, navigation, state);
                return;
            }
            navigation.stop();
        } else if (heldAnchor != null) {
            double anchorSq = horse.position().distanceToSqr(heldAnchor);
            // A mobile held anchor allows 2.25 blocks of drift before the archer stops aiming and
            // rides back.
            if (anchorSq > 2.25D * 2.25D) {
                // Mobile Halteposition: zuerst zurueck zum Anker.
                state.cancelRangedPreparation(soldier);
                navigation.moveTo(heldAnchor, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, Math.sqrt(anchorSq), horizontalSpeed(horse)));
                return;
            }
        }
        // Ohne Sichtlinie reitet ein nicht gehaltener Schuetze auf das Ziel zu.
        if (!heldFormation && !soldier.mountedCanSee(target)) {
            state.cancelRangedPreparation(soldier);
            state.latchedOrbitPoint = null; state.repathCooldown = 0;
            navigation.moveTo(target.position(), 1.05D);
            return;
        }
        // Within 5.5 blocks, when melee is allowed and the switch to a close-combat weapon
        // succeeds, the pending shot is dropped.
        if (distanceSq < 5.5D * 5.5D
                && CastleGuardRangedPolicy.allowsMelee(soldier, target) && soldier.isHoldingRangedWeapon()
                && soldier.switchRangedUnitToCloseCombatWeapon()) {
            state.cancelRangedPreparation(soldier);
        }
        // With the close-combat weapon out, the archer does no ranged work this tick. The melee
        // reach is 3.2 blocks with a 16-tick cooldown. A free archer rides off after each hit,
        // while a fixed guard stays put and only strikes.
        if (soldier.goalCombatState().rangedCloseCombatWeaponActive) {
            state.cancelRangedPreparation(soldier);
            soldier.getLookControl().setLookAt(target, 35.0F, 35.0F);
            // Feste Schuetzen verteidigen im Nahkampf ihren Anker, statt dem Ziel zu folgen.
            if (fixedHold) {
                navigation.stop();
                if (CastleGuardRangedPolicy.allowsMelee(soldier, target) && distanceSq <= 3.2D * 3.2D && state.attackCooldown <= 0) {
                    soldier.doHurtTarget(target); state.attackCooldown = 16;
                }
            } else if (distanceSq <= 3.2D * 3.2D && state.attackCooldown <= 0) {
                soldier.doHurtTarget(target); state.attackCooldown = 16;
                navigation.moveTo(MedievalSoldierMountedPolicy.retreatPoint(horse, target), 1.05D);
            } else if (distanceSq > 3.2D * 3.2D)
                navigation.moveTo(target.position(), 1.05D);
            return;
        }
        // With no ranged weapon in hand there is nothing to prepare, so the tick ends here.
        if (!soldier.isHoldingRangedWeapon()) { state.cancelRangedPreparation(soldier); return; }
        // Movement choices in order: a held archer stands; a free archer retreats if too close,
        // rides in if beyond 22 blocks, keeps its latched orbit point while the repath cooldown
        // runs, and otherwise picks a new orbit point.
        if (heldFormation && heldAnchor != null) {
            // Gehaltene Schuetzen bleiben stehen und schiessen vom Anker aus.
            state.latchedOrbitPoint = null; navigation.stop();
        } else if (MedievalSoldierMountedPolicy.archerShouldRetreat(distanceSq)) {
            navigation.moveTo(MedievalSoldierMountedPolicy.retreatPoint(horse, target), 1.10D);
        } else if (distanceSq > fireSq) {
            navigation.moveTo(target.position(), 1.05D);
        } else if (state.repathCooldown > 0 && state.latchedOrbitPoint != null) {
            // A path to the latched orbit point is reissued only when the rider is not drawing, is
            // more than 2.5 blocks from it, and the driver is idle.
            if (!state.rangedPreparing && horse.position().distanceToSqr(state.latchedOrbitPoint) > 2.5D * 2.5D && navigation.isIdle()) navigation.moveTo(state.latchedOrbitPoint, 1.05D);
        } else {
            state.latchedOrbitPoint = MedievalSoldierMountedPolicy.archerOrbitPoint(horse, target, state.orbitSign);
            navigation.moveTo(state.latchedOrbitPoint, 1.05D);
            state.repathCooldown = MedievalSoldierMountedPolicy.archerOrbitRepathTicks();
        }
        soldier.getLookControl().setLookAt(target, 35.0F, 35.0F);
        if (state.rangedPreparing) {
            // Between 8 and 22 blocks the horse stops so the draw can finish in place.
            if (distanceSq >= minSq && distanceSq <= fireSq) navigation.stop();
            boolean canSee = soldier.mountedCanSee(target);
            if (!canSee) state.rangedSightLossTicks++; else state.rangedSightLossTicks = 0;
            // The shot is dropped if the target leaves fire range or has been unseen for longer
            // than the grace period, with a 6-tick wait before retrying.
            if (distanceSq > fireSq || state.rangedSightLossTicks > MedievalSoldierMountedPolicy.archerSightLossGraceTicks()) {
                state.cancelRangedPreparation(soldier); state.attackCooldown = 6; return;
            }
            // Ticks are counted before the phase checks, so the first counted tick is 1. For a
            // crossbow with load L, charge C and aim A, the item is raised at L, released to aim
            // at L+C, and the bolt fires at L+C+A. A bow fires once the count reaches its draw
            // ticks.
            state.rangedPreparationTicks++;
            int loadTicks = state.rangedCrossbow ? MedievalSoldierRangedFirePolicy.crossbowLoadTicks(true) : 0;
            int chargeTicks = state.rangedCrossbow ? MedievalSoldierRangedFirePolicy.crossbowChargeTicks(true)
                    : MedievalSoldierRangedFirePolicy.bowDrawTicks(true);
            int aimTicks = state.rangedCrossbow ? MedievalSoldierRangedFirePolicy.crossbowAimTicks(true) : 0;
            int required = loadTicks + chargeTicks + aimTicks;
            // Armbrust: erst laden, dann spannen, danach zielen.
            if (state.rangedCrossbow && state.rangedPreparationTicks == loadTicks) {
                soldier.markCrossbowBoltInsertedForVisual(); soldier.setRangedVisualState(NpcRangedVisualState.PREPARE);
                soldier.startUsingItem(InteractionHand.MAIN_HAND);
            }
            if (state.rangedCrossbow && state.rangedPreparationTicks == loadTicks + chargeTicks) {
                soldier.stopRangedWeaponUse(); soldier.setRangedVisualState(NpcRangedVisualState.AIM);
            }
            if (state.rangedPreparationTicks < required) return;
            // Friendly fire is checked only at the moment of release; a blocked lane cancels the
            // shot and waits for the policy's retry delay.
            if (soldier.hasFriendlyInLineOfFire(target)) {
                state.cancelRangedPreparation(soldier);
                state.attackCooldown = MedievalSoldierRangedFirePolicy.blockedLaneRetryTicks(soldier);
                return;
            }
            soldier.stopRangedWeaponUse();
            soldier.holdRangedReleaseVisual(state.rangedCrossbow, true);
            soldier.fireStandardArrowAt(target);
            if (state.rangedCrossbow) soldier.markCrossbowUnloadedAfterShot();
            state.finishRangedPreparation();
            state.attackCooldown = MedievalSoldierRangedFirePolicy.postShotCooldown(state.rangedCrossbow, true); return;
        }
        // A new shot starts only within fire range, off cooldown, with sight and a clear lane; if
        // the horse is not steady enough to aim, it is stopped and the start waits.
        if (distanceSq <= fireSq && state.attackCooldown <= 0 && soldier.mountedCanSee(target) && !soldier.hasFriendlyInLineOfFire(target)) {
            if (!MedievalSoldierMountedPolicy.archerStableToAim(horse, heldFormation)) {
                navigation.stop();
                return;
            }
            state.rangedPreparing = true; state.rangedPreparationTicks = 0;
            state.rangedCrossbow = soldier.getMainHandItem().getItem() instanceof CrossbowItem;
            // The visual lasts 12 ticks longer than the crossbow's three phases, or 10 ticks
            // longer than the bow's draw.
            int visualTicks = state.rangedCrossbow
                    ? MedievalSoldierRangedFirePolicy.crossbowLoadTicks(true)
                    + MedievalSoldierRangedFirePolicy.crossbowChargeTicks(true)
                    + MedievalSoldierRangedFirePolicy.crossbowAimTicks(true) + 12
                    : MedievalSoldierRangedFirePolicy.bowDrawTicks(true) + 10;
            soldier.beginRangedVisual(state.rangedCrossbow ? NpcRangedVisualState.LOAD : NpcRangedVisualState.PREPARE, visualTicks);
            // A bow is drawn at once; a crossbow raises the item only once the load phase is over.
            if (!state.rangedCrossbow) soldier.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * The knight cycles through staging, a committed charge, a hit, a pass-through ride past the
     * target, and a turn delay, using latched points and timers from the mounted state.
     */
    private void tickMountedKnight(MedievalSoldierEntity soldier, Horse horse,
            LivingEntity target, MedievalSoldierMountedNavigation navigation, MedievalSoldierMountedState state) {
        double distanceSq = horse.distanceToSqr(target);
        soldier.getLookControl().setLookAt(target, 35.0F, 35.0F);
        // During pass-through the rider keeps to the point latched at the hit, or one computed
        // now, until within the arrival radius; the turn delay then starts.
        if (state.passThroughTicks > 0) {
            if (state.latchedPassThroughPoint == null) state.latchedPassThroughPoint = MedievalSoldierMountedPolicy.knightPassThroughPoint(horse, target);
            double passDistanceSq = horse.position().distanceToSqr(state.latchedPassThroughPoint);
            double arrival = MedievalSoldierMountedPolicy.passThroughArrivalRadius();
            if (passDistanceSq <= arrival * arrival) {
                navigation.stop(); state.passThroughTicks = 0; state.latchedPassThroughPoint = null;
                state.postPassTurnDelayTicks = MedievalSoldierMountedPolicy.postPassTurnDelayTicks();
            } else navigation.moveTo(state.latchedPassThroughPoint, MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(passDistanceSq)));
            return;
        }
        state.latchedPassThroughPoint = null;
        if (state.postPassTurnDelayTicks > 0) {
            navigation.stop();
            // Each delay tick scales horizontal velocity by 0.82, so 0.5 falls to 0.41 and then to
            // about 0.336, while vertical motion is left alone.
            horse.setDeltaMovement(horse.getDeltaMovement().multiply(0.82D, 1.0D, 0.82D));
            return;
        }
        // Eine gehaltene Formation kehrt zwischen den Angriffen zur Halteposition zurueck.
        if (soldier.getOrderType() == NpcOrderType.HOLD_POSITION && soldier.getFormation() != NpcFormation.FREE) {
            Vec3 hold = soldier.mountedHoldPosition();
            if (hold != null && horse.position().distanceToSqr(hold) > 7.5D * 7.5D && distanceSq > 3.10D * 3.10D) {
                state.knightStagingPoint = null; state.knightStagingTicks = 0;
                navigation.moveTo(hold, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, Math.sqrt(horse.position().distanceToSqr(hold)), horizontalSpeed(horse)));
                return;
            }
        }
        // Without sight, all staging and charge commitment is dropped and the horse rides straight
        // at the target.
        if (!soldier.mountedCanSee(target)) {
            state.knightStagingPoint = null; state.knightStagingTicks = 0; state.knightChargeCommitTicks = 0;
            state.knightChargeTargetAnchor = null; state.knightChargeDirection = null;
            navigation.moveTo(target.position(), MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(distanceSq)));
            return;
        }
        if (MedievalSoldierMountedPolicy.needsKnightStaging(distanceSq, MedievalSoldierMountedPolicy.knightHasMeaningfulChargeSpeed(horse), state.knightStagingPoint != null, state.knightChargeCommitTicks, state.chargeCooldown)) {
            // A new staging point is chosen when none exists or the old one has timed out; a
            // timeout also flips the preferred side. The other side is tried if the first is
            // unusable, and with neither usable the knight charges directly.
            if (state.knightStagingPoint == null || state.knightStagingTicks > MedievalSoldierMountedPolicy.knightStagingTimeoutTicks()) {
                if (state.knightStagingTicks > MedievalSoldierMountedPolicy.knightStagingTimeoutTicks()) state.recoveryTurnSign *= -1;
                Vec3 candidate = MedievalSoldierMountedPolicy.knightStagingPoint(horse, target, state.recoveryTurnSign);
                if (MedievalSoldierMountedPolicy.stagingPointIsUsable(horse, candidate)) state.knightStagingPoint = candidate;
                else {
                    Vec3 alternate = MedievalSoldierMountedPolicy.knightStagingPoint(horse, target, -state.recoveryTurnSign);
                    state.knightStagingPoint = MedievalSoldierMountedPolicy.stagingPointIsUsable(horse, alternate) ? alternate : null;
                }
                state.knightStagingTicks = 0;
                if (state.knightStagingPoint == null) {
                    navigation.moveTo(target.position(), MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(distanceSq)));
                    return;
                }
            }
            if (state.knightStagingPoint != null) {
                double stagingDistanceSq = horse.position().distanceToSqr(state.knightStagingPoint);
                double arrival = MedievalSoldierMountedPolicy.knightStagingArrivalRadius();
                if (stagingDistanceSq > arrival * arrival) {
                    navigation.moveTo(state.knightStagingPoint, MedievalSoldierMountedPolicy.knightStagingSpeed(Math.sqrt(stagingDistanceSq)));
                    return;
                }
            }
            // Reaching the staging point commits the charge, fixing the target's position and the
            // charge direction for the corridor check.
            state.knightStagingPoint = null; state.knightStagingTicks = 0;
            state.knightChargeTargetAnchor = target.position();
            state.knightChargeDirection = MedievalSoldierMountedPolicy.chargeDirection(horse, target);
            state.knightChargeCommitTicks = MedievalSoldierMountedPolicy.knightChargeCommitTicks();
        } else if (state.knightChargeCommitTicks <= 0 && distanceSq <= MedievalSoldierMountedPolicy.knightReengageDistance() * MedievalSoldierMountedPolicy.knightReengageDistance()) {
            state.knightStagingPoint = null; state.knightStagingTicks = 0;
        }

        // If the committed corridor no longer holds, the knight stages on the opposite side and
        // flips its preferred side; if that point is unusable it rides straight at the target.
        if (state.knightChargeCommitTicks > 0 && !MedievalSoldierMountedPolicy.chargeCorridorStillValid(
                horse, target, state.knightChargeTargetAnchor, state.knightChargeDirection)) {
            // Anlaufkorridor ungueltig: auf der Gegenseite neu aufstellen.
            state.knightChargeCommitTicks = 0;
            state.knightChargeTargetAnchor = null; state.knightChargeDirection = null;
            state.knightStagingPoint = MedievalSoldierMountedPolicy.knightStagingPoint(horse, target, -state.recoveryTurnSign);
            state.recoveryTurnSign *= -1; state.knightStagingTicks = 0;
            if (MedievalSoldierMountedPolicy.stagingPointIsUsable(horse, state.knightStagingPoint)) navigation.moveTo(state.knightStagingPoint, 1.05D);
            else { state.knightStagingPoint = null; navigation.moveTo(target.position(), 1.05D); }
            return;
        }
        // An unbraced knight within 6.5 blocks, off cooldown and not already winding up, starts a
        // 10-tick spear windup visual.
        if (!soldier.isMountedSpearBraced() && distanceSq <= 6.5D * 6.5D && state.attackCooldown <= 0 && state.meleeWindupTicks <= 0) {
            soldier.beginMountedSpearWindupVisual(); state.meleeWindupTicks = 10;
        }
        // A hit needs range, cooldown, real charge speed and alignment. On a landed hit the brace
        // drops, cooldowns are set (attack 18, charge 28, pass-through 12 ticks) and the horse
        // rides through to a new pass point. A missed hit still returns, leaving the current path
        // as it is.
        if (distanceSq <= KNIGHT_HIT_RANGE * KNIGHT_HIT_RANGE && state.attackCooldown <= 0
                && MedievalSoldierMountedPolicy.knightHasMeaningfulChargeSpeed(horse)
                && MedievalSoldierMountedPolicy.knightChargeAligned(horse, target)) {
            if (soldier.doHurtTarget(target)) {
                soldier.setMountedSpearBraced(false);
                state.attackCooldown = 18; state.chargeCooldown = 28; state.passThroughTicks = 12;
                state.knightStagingPoint = null; state.knightStagingTicks = 0;
                state.knightChargeTargetAnchor = null; state.knightChargeDirection = null; state.knightChargeCommitTicks = 0;
                state.latchedPassThroughPoint = MedievalSoldierMountedPolicy.knightPassThroughPoint(horse, target);
                navigation.moveTo(state.latchedPassThroughPoint, MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(horse.position().distanceToSqr(state.latchedPassThroughPoint))));
            }
            return;
        }
        // While the charge cools down and the target is inside re-engage distance, the knight
        // opens distance instead of pressing in.
        if (state.chargeCooldown > 0 && distanceSq < MedievalSoldierMountedPolicy.knightReengageDistance() * MedievalSoldierMountedPolicy.knightReengageDistance()) {
            navigation.moveTo(MedievalSoldierMountedPolicy.retreatPoint(horse, target), 1.05D);
            return;
        }
        navigation.moveTo(MedievalSoldierMountedPolicy.chargeApproachPoint(horse, target), MedievalSoldierMountedPolicy.knightChargeSpeed(Math.sqrt(distanceSq)));
    }

    /**
     * Returns true while it is steering the horse. A latched side point is ridden at 0.78 until
     * within 2 blocks (4 squared).
     */
    private boolean tickMountedRecovery(Horse horse, MedievalSoldierMountedNavigation navigation, MedievalSoldierMountedState state) {
        if (state.recoveryTicks > 0 && state.latchedRecoveryPoint != null) {
            navigation.moveTo(state.latchedRecoveryPoint, 0.78D);
            if (horse.position().distanceToSqr(state.latchedRecoveryPoint) <= 4.0D) {
                state.recoveryTicks = 0; state.latchedRecoveryPoint = null; navigation.stop();
            }
            return true;
        }
        // When the progress counter has run down, the current position is compared with the anchor
        // from the last check. Under 0.22 blocks of horizontal movement (0.0484 squared) while a
        // path is active counts as stuck, so the side flips and a usable side point is latched for
        // 14 ticks.
        if (state.mountedNoProgressTicks <= 0) {
            Vec3 now = horse.position();
            if (state.mountedProgressAnchor != null && !navigation.isIdle()) {
                double dx = now.x - state.mountedProgressAnchor.x;
                double dz = now.z - state.mountedProgressAnchor.z;
                if (dx * dx + dz * dz < 0.0484D) {
                    navigation.stop();
                    state.recoveryTurnSign *= -1;
                    Vec3 candidate = MedievalSoldierMountedPolicy.mountedRecoveryPoint(horse, state.recoveryTurnSign);
                    if (MedievalSoldierMountedPolicy.stagingPointIsUsable(horse, candidate)) {
                        // Festgefahren: kurzzeitig einen seitlichen Ausweichpunkt anreiten.
                        state.latchedRecoveryPoint = candidate; state.recoveryTicks = 14;
                        navigation.moveTo(candidate, 0.78D);
                        state.mountedProgressAnchor = now; state.mountedNoProgressTicks = 10;
                        return true;
                    }
                }
            }
            // With no stuck detection, or no usable side point, the anchor and the 10-tick counter
            // reset and normal steering carries on this tick.
            state.mountedProgressAnchor = now; state.mountedNoProgressTicks = 10;
        }
        return false;
    }

    /**
     * Returns true when a supply run takes the horse. A run with a chest waits out its start delay
     * and then approaches the interaction point, stopping within 1.65 blocks or when no point is
     * found.
     */
    private boolean tickMountedSupply(MedievalSoldierEntity soldier, Horse horse, MedievalSoldierMountedNavigation navigation) {
        MedievalSoldierSupplyState supply = soldier.goalSupplyState();
        if (!supply.ownsMovement()) return false;
        if (supply.request.isRun() && supply.chest != null) {
            if (supply.startDelay <= 0) {
                Vec3 approach = soldier.findSupplyInteractionPoint(supply.chest);
                if (approach == null) navigation.stop();
                else {
                    double d = horse.position().distanceToSqr(approach);
                    if (d <= 1.65D * 1.65D) navigation.stop();
                    else navigation.moveTo(approach, MedievalSoldierMountedPolicy.supplyApproachSpeed(Math.sqrt(d)));
                }
            } else navigation.stop();
            return true;
        }
        if (supply.isReturningToOrigin() && supply.originPosition != null) {
            // The return trip gives way to combat while a live target exists.
            if (soldier.getTarget() != null && soldier.getTarget().isAlive()) return false;
            // Die gespeicherte Position gilt fuer den Soldaten; die Zielhoehe wird um den
            // aktuellen Versatz Soldat-zu-Pferd korrigiert, damit sie zur Pferdeposition passt.
            Vec3 destination = new Vec3(supply.originPosition.x,
                    supply.originPosition.y - (soldier.getY() - horse.getY()),
                    supply.originPosition.z);
            double d = horse.position().distanceToSqr(destination);
            // Within 2.4 blocks of the adjusted origin the horse stops; further out it approaches
            // at a speed based on distance.
            if (d <= 2.4D * 2.4D) navigation.stop();
            else navigation.moveTo(destination, MedievalSoldierMountedPolicy.supplyApproachSpeed(Math.sqrt(d)));
            return true;
        }
        return false;
    }

    private void tickMountedOrder(MedievalSoldierEntity soldier, Horse horse,
            MedievalSoldierMountedNavigation navigation, MedievalSoldierMountedState state) {
        // An active bodyguard escort takes over order movement entirely.
        if (GeneralBodyguardService.tickMountedEscort(soldier, navigation)) {
            return;
        }
        NpcOrderType order = soldier.getOrderType();
        if (order == NpcOrderType.IDLE && !soldier.goalUsesIdleRallyAnchor()) {
            MedievalSoldierMountedIdleWander.tick(soldier, horse, navigation, state);
            return;
        }
        if (order == NpcOrderType.IDLE && soldier.goalUsesIdleRallyAnchor() && soldier.getIdleRallyAnchor() != null) {
            // Ein aktiver Sammelpunkt hat Vorrang vor dem freien Umherstreifen.
            state.idleWanderDestination = null; state.idleWanderTravelTicks = 0;
            Vec3 rally = soldier.getIdleRallyAnchor();
            double d = horse.position().distanceToSqr(rally);
            // Movement starts beyond the start radius and stops inside the stop radius; between
            // the two, the current path or halt is kept.
            double start = MedievalSoldierMountedPolicy.idleRallyStartRadius();
            double stop = MedievalSoldierMountedPolicy.idleRallyStopRadius();
            if (d > start * start) {
                navigation.moveTo(rally, MedievalSoldierMountedPolicy.idleRallyApproachSpeed(Math.sqrt(d)));
            } else if (d <= stop * stop) {
                navigation.stop();
            }
            return;
        }
        if (order == NpcOrderType.FOLLOW) {
            UUID ownerId = soldier.getNpcIdentity().getOwnerId();
            ServerPlayer owner = null;
            if (ownerId != null && soldier.level() instanceof ServerLevel serverWorld) {
                owner = serverWorld.getServer().getPlayerList().getPlayer(ownerId);
            }
            // The owner must be online, alive, not a spectator, and in the soldier's level;
            // otherwise the rider halts and forgets its cached follow point.
            if (owner == null || owner.level() != soldier.level() || !owner.isAlive() || owner.isSpectator()) {
                navigation.stop(); state.clearMovementRecovery();
                // Ohne erreichbaren Besitzer bleibt kein alter Folgepunkt gespeichert.
                state.cachedFollowPoint = null; state.followRefreshTicks = 0;
                return;
            }
            MedievalSoldierFollowPolicy.updateLook(soldier, owner);
            MedievalSoldierLooseFollowCoordinator.tickMounted(
                    soldier, horse, navigation, state, owner, horizontalSpeed(horse));
            return;
        }
        if (order == NpcOrderType.MOVE_TO_POSITION) {
            BlockPos destination = soldier.getCommandDestination();
            if (destination == null) { navigation.stop(); return; }
            // Ein uebernommenes Ziel bleibt fest, bis sich der Befehl aendert.
            if (state.latchedMoveDestination == null || !state.latchedMoveDestination.equals(destination) || state.latchedMovePoint == null) {
                state.latchedMoveDestination = destination.immutable();
                state.latchedMovePoint = Vec3.atBottomCenterOf(destination.above());
            }
            Vec3 target = state.latchedMovePoint;
            double arrivalRadius = MedievalSoldierMountedPolicy.moveArrivalRadius(soldier);
            double targetDistanceSq = horse.position().distanceToSqr(target);
            // Inside the arrival radius the rider must wait the settle ticks before the move is
            // completed; leaving the radius resets the count.
            if (targetDistanceSq <= arrivalRadius * arrivalRadius) {
                navigation.stop();
                state.moveArrivalSettleTicks++;
                if (state.moveArrivalSettleTicks >= MedievalSoldierMountedPolicy.mountedMoveSettleTicks(soldier)) {
                    soldier.goalCompleteMoveAt(destination.above());
                    state.latchedMoveDestination = null; state.latchedMovePoint = null; state.moveArrivalSettleTicks = 0;
                }
            } else {
                state.moveArrivalSettleTicks = 0;
                navigation.moveTo(target, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, Math.sqrt(targetDistanceSq), horizontalSpeed(horse)));
            }
            return;
        }
        if (order == NpcOrderType.HOLD_POSITION) {
            Vec3 hold = soldier.mountedHoldPosition();
            double holdRadius = MedievalSoldierMountedPolicy.holdRadius(soldier);
            // A fixed castle guard uses the 2.5-block horizontal and 0.75-block vertical
            // tolerance, measured as in the archer code, instead of the hold radius.
            if (hold != null && CastleGuardRangedPolicy.isFixed(soldier)) {
                double dx = horse.getX() - hold.x;
                double dz = horse.getZ() - hold.z;
                double dy = Math.min(Math.abs(horse.getY() - hold.y), Math.abs(soldier.getY() - hold.y));
                if (dx * dx + dz * dz > 6.25D || dy > 0.75D) {
                    navigation.moveTo(hold, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier,
                            Math.sqrt(horse.position().distanceToSqr(hold)), horizontalSpeed(horse)));
                } else navigation.stop();
                return;
            }
            // With no hold point, or already inside the hold radius, the horse simply stops.
            if (hold != null && horse.position().distanceToSqr(hold) > holdRadius * holdRadius) {
                navigation.moveTo(hold, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, Math.sqrt(horse.position().distanceToSqr(hold)), horizontalSpeed(horse)));
            } else navigation.stop();
            return;
        }
        if (order == NpcOrderType.PATROL && soldier.hasPatrolRoute()) {
            BlockPos waypoint = soldier.goalPatrolState().nextWaypointPosition();
            if (waypoint == null) { navigation.stop(); return; }
            Vec3 target = Vec3.atBottomCenterOf(waypoint.above());
            double patrolDistanceSq = horse.position().distanceToSqr(target);
            // Within 3 blocks the rider waits the settle ticks, then advances the waypoint, marks
            // the registry dirty, and clears the repath cooldown so the next leg is pathed right
            // away.
            if (patrolDistanceSq <= 3.0D * 3.0D) {
                // Am Wegpunkt wird erst nach der Wartezeit weitergeschaltet; bis dahin bleibt
                // der Reiter stehen.
                navigation.stop();
                state.patrolArrivalSettleTicks++;
                if (state.patrolArrivalSettleTicks >= MedievalSoldierMountedPolicy.patrolSettleTicks()) {
                    soldier.goalPatrolState().markWaypointReached(); soldier.goalMarkRegistryDirty(); state.repathCooldown = 0;
                    state.patrolArrivalSettleTicks = 0;
                }
            }
            else if (state.repathCooldown <= 0) {
                // Away from the waypoint a new path is issued only when the repath cooldown has
                // expired, which keeps the route from being recomputed every tick.
                state.patrolArrivalSettleTicks = 0; navigation.moveTo(target, MedievalSoldierMountedPolicy.patrolSpeed(Math.sqrt(patrolDistanceSq))); state.repathCooldown = MedievalSoldierMountedPolicy.patrolRepathTicks();
            }
            return;
        }
        if (order == NpcOrderType.RETURN_TO_GARRISON) {
            Vec3 home = soldier.resolveReturnToGarrisonDestination();
            if (home == null) { navigation.stop(); return; }
            double homeDistanceSq = horse.position().distanceToSqr(home);
            // Within 3 blocks of home the rider stops and its order turns into HOLD_POSITION.
            if (homeDistanceSq > 3.0D * 3.0D) navigation.moveTo(home, MedievalSoldierMountedPolicy.formationApproachSpeed(soldier, Math.sqrt(homeDistanceSq), horizontalSpeed(horse)));
            else { navigation.stop(); soldier.setOrderType(NpcOrderType.HOLD_POSITION); }
        }
    }

    // Transienter Geschwindigkeitsbonus fuer Reittiere. Ein bereits im Basiswert enthaltener
    // Bonus wird vorher herausgerechnet, damit er sich nicht aufsummiert.
    private static final ResourceLocation MOUNTED_SPEED_BOOST_ID = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "0f977918-0e88-4fd6-bf72-736bf0d90ea1");
    /**
     * Added on top of the base speed; 0.3375 is the largest base treated as free of this bonus.
     */
    private static final double MOUNTED_SPEED_BOOST = 0.225D;
    /**
     * The one horse that currently carries the modifier, compared by object identity.
     */
    private Horse speedBoostHorse;

    /**
     * Runs only when the horse differs from the last boosted one. A base above 0.337501 has the
     * bonus subtracted until it is not; 0.5625 becomes 0.3375, is floored at 0.1125 and stored,
     * and the modifier brings the total back to 0.5625. A base of 0.3 stays and ends at 0.525.
     */
    private void applyComparisonMountedHorseSpeed(Horse horse) {
        if (horse == null) return;
        // Der Bonus gilt pro Pferdeobjekt; beim Wechsel wird er vom alten Pferd entfernt.
        if (speedBoostHorse != horse) {
            restoreMountedHorseSpeed();
            speedBoostHorse = horse;
            AttributeInstance speed = horse.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                double base = speed.getBaseValue();
                while (base > 0.337501D) {
                    base -= MOUNTED_SPEED_BOOST;
                }
                if (Math.abs(base - speed.getBaseValue()) > 1.0E-6D) {
                    speed.setBaseValue(Math.max(0.1125D, base));
                }
                if (speed.getModifier(MOUNTED_SPEED_BOOST_ID) == null) {
                    speed.addTransientModifier(new AttributeModifier(MOUNTED_SPEED_BOOST_ID,
                            MOUNTED_SPEED_BOOST, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    /**
     * Removes the modifier from the last boosted horse, if it still has it, and forgets that
     * horse.
     */
    private void restoreMountedHorseSpeed() {
        if (speedBoostHorse != null) {
            AttributeInstance speed = speedBoostHorse.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null && speed.getModifier(MOUNTED_SPEED_BOOST_ID) != null) {
                speed.removeModifier(MOUNTED_SPEED_BOOST_ID);
            }
        }
        speedBoostHorse = null;
    }

    /**
     * Keeps one path driver across ticks and builds a new one only when the horse's UUID changes,
     * so path state is not rebuilt every tick.
     */
    private MedievalSoldierMountedNavigation navigationFor(Horse horse) {
        if (activeNavigation == null || activeHorseId == null || !activeHorseId.equals(horse.getUUID())) {
            activeHorseId = horse.getUUID();
            activeNavigation = new MedievalSoldierMountedNavigation(horse);
        }
        return activeNavigation;
    }

    /**
     * Two soldiers match if they share a castle, else a kingdom, else an owner. A null ID on the
     * first soldier never matches.
     */
    private static boolean sameFriendlyMountedElement(MedievalSoldierEntity a, MedievalSoldierEntity b) {
        if (a == null || b == null) return false;
        UUID castleA = a.getNpcIdentity().getCastleId();
        UUID castleB = b.getNpcIdentity().getCastleId();
        if (castleA != null && castleA.equals(castleB)) return true;
        UUID kingdomA = a.getNpcIdentity().getKingdomId();
        UUID kingdomB = b.getNpcIdentity().getKingdomId();
        if (kingdomA != null && kingdomA.equals(kingdomB)) return true;
        UUID ownerA = a.getNpcIdentity().getOwnerId();
        return ownerA != null && ownerA.equals(b.getNpcIdentity().getOwnerId());
    }

    /**
     * Spreads periodic work across horses using the UUID hash. With interval 20 and hash mod 20
     * equal to 7, it is true on ticks 7, 27, 47 and so on. With no horse, or an interval of 1 or
     * less, it is always true.
     */
    private static boolean isPeriodicPhase(Horse horse, int interval) {
        if (horse == null || interval <= 1) return true;
        int phase = Math.floorMod(horse.getUUID().hashCode(), interval);
        return Math.floorMod(horse.tickCount, interval) == phase;
    }

    /**
     * Horizontal speed in blocks per tick from the current velocity, ignoring vertical motion; 0
     * without a horse.
     */
    private static double horizontalSpeed(Horse horse) {
        if (horse == null) return 0.0D;
        Vec3 v = horse.getDeltaMovement();
        return Math.sqrt(v.x * v.x + v.z * v.z);
    }
}
