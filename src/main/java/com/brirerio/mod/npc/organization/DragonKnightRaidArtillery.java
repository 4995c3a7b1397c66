/*
 * Spawns crewed field cannons for a raid and later finds or removes them by the castle's raid tag.
 * spawn rolls a chance set by raid strength, places one or two cannons behind the raid origin,
 * pairs each with a cannoneer through NpcMachineAssignmentService, sends that soldier toward a
 * point near the castle area, and stocks ammunition chosen by the kingdom's raid settings.
 * loadedCannons and cleanup only see cannons among loaded entities.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

final class DragonKnightRaidArtillery {
    private DragonKnightRaidArtillery() {}

    static int spawn(
        ServerLevel world,
        GarrisonData castle,
        BlockPos raidOrigin,
        DragonKnightRaidService.Strength strength,
        EntityType<MedievalSoldierEntity> soldierType,
        double dirX,
        double dirZ
    ) {
        var cfg = BrireRioConfig.get();
        // Only STRONG and SIEGE raids roll; any other strength has chance 0 and never spawns. With
        // chance 30, nextInt(100) falls below 30 three times in ten.
        int chance = strength == DragonKnightRaidService.Strength.STRONG
            ? cfg.raidStrongCannonChance
            : strength == DragonKnightRaidService.Strength.SIEGE
                ? cfg.raidSiegeCannonChance : 0;
        if (world.random.nextInt(100) >= chance) return 0;
        int quantity = strength == DragonKnightRaidService.Strength.SIEGE
            ? 1 + world.random.nextInt(2) : 1;
        int ammo = DragonKnightRaidSettings.get(world).ammo(castle.getKingdomId());
        int count = 0;
        for (int index = 0; index < quantity; index++) {
            // Spreads cannons 7 blocks apart across the raid direction: two cannons get offsets
            // -3.5 and 3.5, a single one gets 0.
            double lateral = (index - (quantity - 1) * 0.5) * 7.0;
            // Offsets sideways along (-dirZ, dirX) and 10 back against the direction; for
            // direction (1, 0) and lateral 3.5 this gives x -10 and z 4.
            BlockPos column = raidOrigin.offset(
                (int) Math.round(-dirZ * lateral - dirX * 10.0),
                0,
                (int) Math.round(dirX * lateral - dirZ * 10.0));
            if (!world.hasChunkAt(column)) continue;
            BlockPos ground = world.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // The spot needs a solid block below and two air blocks, otherwise this cannon is
            // skipped.
            if (!world.getBlockState(ground.below()).isRedstoneConductor(
                world, ground.below())
                || !world.getBlockState(ground).isAir()
                || !world.getBlockState(ground.above()).isAir()) {
                continue;
            }
            FieldCannonEntity cannon = RegisteredContent.fieldCannon().create(world);
            MedievalSoldierEntity operator = soldierType.create(world);
            if (cannon == null || operator == null) continue;
            // Converts the direction to a yaw in degrees so the cannon faces along it; direction
            // (0, 1) gives 0.
            float yaw = (float) (Mth.atan2(-dirX, dirZ) * (180.0 / Math.PI));
            cannon.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, yaw, 0.0f);
            cannon.setBaseYaw(yaw);
            // Entities rejected before addFreshEntity were never added to the level, so skipping
            // them leaves nothing behind.
            if (!world.noCollision(cannon)) continue;
            operator.moveTo(ground.getX() + 2.5, ground.getY(), ground.getZ() + 2.5, yaw, 0.0f);
            if (!world.noCollision(operator)) continue;
            DragonKnightRaidService.equipRaider(operator, NpcRole.CANNONEER,
                Items.IRON_SWORD, castle);
            operator.setHomePosition(ground);
            cannon.addTag(DragonKnightRaidService.raidTag(castle.getId()));
            // If the operator cannot be added or assigned, what was already added is discarded, so
            // each counted cannon is added together with its assigned operator.
            if (!world.addFreshEntity(cannon)) continue;
            if (!world.addFreshEntity(operator)) {
                cannon.discard();
                continue;
            }
            if (!NpcMachineAssignmentService.assign(operator, cannon, MachineCrewRole.OPERATOR)) {
                operator.discard();
                cannon.discard();
                continue;
            }
            operator.setCommandDestination(batteryPosition(
                world, castle, raidOrigin, dirX, dirZ));
            // Ammo level 2 loads TNT cannonballs with 4 of each resource, any other positive level
            // loads heavy iron cannonballs with 8 each, and 0 adds nothing.
            if (ammo > 0) {
                Item heavy = ammo == 2 ? ModItems.TNT_CANNONBALL : ModItems.HEAVY_IRON_CANNONBALL;
                operator.getPersonalInventory().setItem(9, new ItemStack(heavy));
                operator.brireRio$storeMachineResource(heavy, ammo == 2 ? 4 : 8);
                operator.brireRio$storeMachineResource(Items.GUNPOWDER, ammo == 2 ? 4 : 8);
                operator.getPersonalInventory().setChanged();
            }
            count++;
        }
        return count;
    }

    /**
     * Walks out from the origin along the direction in 4-block steps up to 276 blocks, and stops
     * at the first point at most 16 blocks outside the castle area as measured with
     * taxVillagerRadius.
     */
    private static BlockPos batteryPosition(
        ServerLevel world,
        GarrisonData castle,
        BlockPos origin,
        double dirX,
        double dirZ
    ) {
        int radius = BrireRioConfig.get().taxVillagerRadius;
        for (int travelled = 4; travelled < 280; travelled += 4) {
            BlockPos candidate = origin.offset(
                (int) Math.round(dirX * travelled),
                0,
                (int) Math.round(dirZ * travelled));
            double toBoundary = CastleAreaService.horizontalDistanceOutside(
                castle, candidate, radius);
            if (toBoundary > 16.0) continue;
            // When the chunk is loaded the surface height is used; otherwise the point takes the
            // castle center's Y.
            if (world.hasChunkAt(candidate)) {
                return world.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
            }
            return new BlockPos(candidate.getX(), castle.getCenter().getY(), candidate.getZ());
        }
        // No step came close enough, so the soldier is sent to the castle center.
        return castle.getCenter();
    }

    static List<FieldCannonEntity> loadedCannons(ServerLevel world, GarrisonData castle) {
        if (castle == null || castle.getCenter() == null) return List.of();
        String tag = DragonKnightRaidService.raidTag(castle.getId());
        // Searches a box reaching 900 blocks each way from the castle center and returns only
        // loaded entities carrying the tag.
        return world.getEntitiesOfClass(FieldCannonEntity.class,
            new AABB(castle.getCenter()).inflate(900.0),
            entity -> entity.getTags().contains(tag));
    }

    static void cleanup(ServerLevel world, UUID castleId) {
        // An unknown id gives a null castle, so nothing is removed.
        GarrisonData castle = GarrisonManager.get(world).get(castleId);
        for (FieldCannonEntity cannon : loadedCannons(world, castle)) {
            cannon.discard();
        }
    }
}
