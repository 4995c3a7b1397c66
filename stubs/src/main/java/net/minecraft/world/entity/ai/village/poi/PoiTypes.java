// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> ARMORER = key("armorer");
    public static final ResourceKey<PoiType> FARMER = key("farmer");
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");

    // The vanilla job sites the mod looks up, registered when this class is first used.
    static {
        // Only ARMORER and FARMER get a type in this stub; vanilla also registers HOME for beds
        // and MEETING for the bell.
        register(ARMORER, Blocks.BLAST_FURNACE, 1, 1);
        register(FARMER, Blocks.COMPOSTER, 1, 1);
    }

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    private static void register(ResourceKey<PoiType> key, Block block, int maxTickets, int validRange) {
        if (!BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(key)) {
            BuiltInRegistries.POINT_OF_INTEREST_TYPE.register(key,
                    new PoiType(Set.copyOf(block.getStateDefinition().getPossibleStates()), maxTickets, validRange));
        }
    }
}
