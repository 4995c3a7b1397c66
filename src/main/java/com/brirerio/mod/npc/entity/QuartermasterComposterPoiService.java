/*
 * Switches a composter's farmer point of interest off and back on, which controls whether
 * villagers can find it as a farmer workstation. suppress removes the farmer entry at the position
 * if one exists. restore adds it back only when the block is still a composter and no farmer entry
 * is present. Both do nothing for null input or an unloaded chunk.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Blocks;

final class QuartermasterComposterPoiService {
    private QuartermasterComposterPoiService() {}

    static void suppress(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null || !world.hasChunkAt(pos)) return;
        PoiManager poi = world.getPoiManager();
        if (poi.existsAtPosition(PoiTypes.FARMER, pos)) {
            poi.remove(pos);
        }
    }

    static void restore(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null || !world.hasChunkAt(pos)) return;
        if (!world.getBlockState(pos).is(Blocks.COMPOSTER)) return;
        PoiManager poi = world.getPoiManager();
        if (poi.existsAtPosition(PoiTypes.FARMER, pos)) return;
        Registry<PoiType> registry = world.registryAccess().registryOrThrow(Registries.POINT_OF_INTEREST_TYPE);
        poi.add(pos, registry.getHolderOrThrow(PoiTypes.FARMER));
    }
}
