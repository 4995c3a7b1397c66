// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Points of interest of a level: which POI type each registered position holds. */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    public PoiManager() {
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), type);
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public boolean existsAtPosition(ResourceKey<PoiType> type, BlockPos pos) {
        Holder<PoiType> holder = records.get(pos);
        return holder != null && holder.is(type);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos));
    }

    /** The registered POI type whose blocks include this state, if any. */
    public static Optional<Holder<PoiType>> typeForState(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders()
                .filter(h -> h.value().is(state)).<Holder<PoiType>>map(h -> h).findFirst();
    }

    /** Registers the POI blocks around center (within radius) and drops records whose block is gone. */
    public void scanAround(net.minecraft.world.level.BlockGetter level, BlockPos center, int radius) {
        records.entrySet().removeIf(e -> e.getKey().distSqr(center) <= (double) radius * radius
                && !e.getValue().value().is(level.getBlockState(e.getKey())));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius / 2; y <= radius / 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    var state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    BlockPos key = pos.immutable();
                    if (!records.containsKey(key)) typeForState(state).ifPresent(type -> records.put(key, type));
                }
            }
        }
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> filter, BlockPos center, int radius) {
        return records.entrySet().stream()
                .filter(e -> filter.test(e.getValue()) && e.getKey().distSqr(center) <= (double) radius * radius)
                .map(Map.Entry::getKey);
    }
}
