// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
        ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, SoundEvent workSound) {
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = holder -> holder.unwrapKey().isPresent()
            && !holder.is(PoiTypes.HOME) && !holder.is(PoiTypes.MEETING);
    public static final VillagerProfession NONE = register("none", PoiType.NONE, ALL_ACQUIRABLE_JOBS, null);
    public static final VillagerProfession ARMORER = register("armorer", PoiTypes.ARMORER, null);
    public static final VillagerProfession FARMER = register("farmer", PoiTypes.FARMER, null);
    public static final VillagerProfession NITWIT = register("nitwit", PoiType.NONE, PoiType.NONE, null);

    @Override
    public String toString() { return name; }

    private static VillagerProfession register(String name, net.minecraft.resources.ResourceKey<PoiType> jobSite, SoundEvent sound) {
        Predicate<Holder<PoiType>> matches = holder -> holder.is(jobSite);
        return register(name, matches, matches, sound);
    }

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite, SoundEvent sound) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, heldJobSite, acquirableJobSite, ImmutableSet.of(), ImmutableSet.of(), sound));
    }
}
