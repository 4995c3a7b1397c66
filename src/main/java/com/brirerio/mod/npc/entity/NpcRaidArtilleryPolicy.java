/*
 * Decides whether a raiding soldier's cannon may switch from a defender to the wall block standing
 * in the way. breachTarget traces the direct shot at the defender and takes the first terrain
 * block it strikes. It keeps that block only if isAuthorizedBreachTarget accepts it and a fresh
 * aim at the block is valid, with a clear projectile path and fire corridor. Both entry points
 * re-check ammunition: a cannon, a raid castle whose kingdom still has raid ammo, and a breaching
 * round loaded.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineTargetCategory;
import com.brirerio.mod.npc.organization.CastleAreaService;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;
import com.brirerio.mod.npc.organization.DragonKnightRaidSettings;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Breach tactics: only an event raider operating a cannon loaded with breaching
 * rounds, while raid ammunition remains for the target castle's kingdom, may
 * aim at blocks of that castle.
 */
final class NpcRaidArtilleryPolicy {
    private NpcRaidArtilleryPolicy() {}

    static MachineCombatTarget breachTarget(ServerLevel world,
                                            MedievalSoldierEntity operator,
                                            BrireRioOperable machine,
                                            MachineCombatTarget defender) {
        // A missing target, a block target or a cannon without usable breaching ammunition gives
        // null.
        if (defender == null || !defender.isEntity() || !destructiveAmmunitionAvailable(world, operator, machine)) return null;
        MachineAimSolution direct = machine.brireRio$solveNpcAim(defender, 1.0F);
        if (direct == null || !direct.valid()) return null;
        BlockHitResult hit = NpcMachineTargetingService.firstProjectileTerrainHit(world, machine, defender, direct);
        // With no terrain hit the defender is already exposed, and a hit on a top face means the
        // shell would land on a floor or roof rather than a wall, so neither case yields a breach.
        if (hit == null || hit.getDirection() == Direction.UP) return null;
        BlockPos wall = hit.getBlockPos();
        MachineCombatTarget breach = MachineCombatTarget.block(
            wall,
            MachineTargetCategory.FORTIFICATIONS,
            Vec3.atCenterOf(wall)
        );
        if (!isAuthorizedBreachTarget(world, operator, machine, breach)) return null;
        // The aim is solved again for the block centre, because the defender's solution says
        // nothing about whether the wall itself can be hit.
        MachineAimSolution aim = machine.brireRio$solveNpcAim(breach, 1.0F);
        return aim != null && aim.valid()
            && NpcMachineTargetingService.isProjectilePathTerrainClear(world, machine, breach, aim)
            && NpcMachineTargetingService.isFireCorridorClear(world, operator, machine, breach, aim)
            ? breach : null;
    }

    static boolean isAuthorizedBreachTarget(ServerLevel world,
                                            MedievalSoldierEntity operator,
                                            BrireRioOperable machine,
                                            MachineCombatTarget target) {
        if (target == null || !target.isBlock() || !DragonKnightRaidService.isEventRaider(operator) || !destructiveAmmunitionAvailable(world, operator, machine)) return false;
        GarrisonData castle = targetCastle(world, operator);
        BlockPos pos = target.blockPos();
        // The block must be in a loaded chunk and no more than 3 blocks horizontally outside the
        // castle area, whose radius comes from the taxVillagerRadius config value.
        if (castle == null || pos == null || !world.hasChunkAt(pos)
            || CastleAreaService.horizontalDistanceOutside(castle, pos, BrireRioConfig.get().taxVillagerRadius) > 3.0) return false;
        BlockState state = world.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block, which is refused. For example,
        // hardness 1.5 with explosion resistance 6 passes, while hardness 50 fails the 4.0 cap.
        // Blocks that have a block entity or no collision shape are refused as well.
        float hardness = state.getDestroySpeed(world, pos);
        return !state.isAir()
            && !state.getCollisionShape(world, pos).isEmpty()
            && hardness >= 0.0F
            && hardness <= 4.0F
            && state.getBlock().getExplosionResistance() <= 12.0F
            && world.getBlockEntity(pos) == null;
    }

    private static GarrisonData targetCastle(ServerLevel world, MedievalSoldierEntity operator) {
        UUID castleId = DragonKnightRaidService.raidCastleIdOf(operator);
        return castleId == null ? null : GarrisonManager.get(world).get(castleId);
    }

    private static boolean destructiveAmmunitionAvailable(ServerLevel world, MedievalSoldierEntity operator, BrireRioOperable machine) {
        if (!(machine instanceof AbstractCannonEntity cannon)) return false;
        GarrisonData castle = targetCastle(world, operator);
        // Raid ammunition is counted per kingdom, so a castle with no kingdom id, or a kingdom
        // whose count is zero or less, blocks breaching.
        if (castle == null || castle.getKingdomId() == null || DragonKnightRaidSettings.get(world).ammo(castle.getKingdomId()) <= 0) return false;
        ItemStack loaded = cannon.getAmmunition();
        return !loaded.isEmpty() && isBreachAmmunition(loaded.getItem());
    }

    private static boolean isBreachAmmunition(Item item) {
        return item == ModItems.HEAVY_IRON_CANNONBALL || item == ModItems.TNT_CANNONBALL;
    }
}
