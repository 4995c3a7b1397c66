/*
 * Keeps a saved queue of catapult part cells that could not be checked because their chunk was
 * unloaded, and settles each one once both the part and its anchor are loaded.
 * DecorativeCatapultBlock adds cells through defer while dismantling or migrating. tick acts only
 * on server ticks that are a multiple of 20, and it hands removals back to
 * DecorativeCatapultBlock.removeDeferredHelper. The queue covers all dimensions, lives in the
 * overworld's data storage, and is written and read as NBT through save and fromNbt.
 */
package com.brirerio.mod.block.machine.catapult;

import com.brirerio.mod.registry.ModBlocks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class DecorativeCatapultCleanupState extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_decorative_catapult_cleanup";

    /**
     * Each dimension and part position has at most one entry. A later defer for the same cell
     * replaces the value but keeps the entry's original place in the LinkedHashMap order.
     */
    private final Map<String, DeferredCell> pending = new LinkedHashMap<>();

    /**
     * Always uses the overworld's storage, whatever dimension the given world is, and creates an
     * empty state on first use. A null data-fix type means stored data is loaded without
     * conversion.
     */
    private static DecorativeCatapultCleanupState get(ServerLevel world) {
        return world.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                DecorativeCatapultCleanupState::new,
                (nbt, registries) -> fromNbt(nbt),
                null
            ),
            SAVE_ID
        );
    }

    /**
     * Returns silently if any argument is null. Positions are stored as immutable copies. setDirty
     * runs only for a new entry or one whose owner or facing changed, because record equality
     * compares every component.
     */
    public static void defer(ServerLevel world, BlockPos part, BlockPos owner, Direction facing) {
        if (world == null || part == null || owner == null || facing == null) return;
        DeferredCell cell = new DeferredCell(world.dimension().location().toString(),
            part.immutable(), owner.immutable(), facing);
        DecorativeCatapultCleanupState state = get(world);
        DeferredCell previous = state.pending.put(cell.key(), cell);
        if (!cell.equals(previous)) state.setDirty();
    }

    public static void tick(MinecraftServer server) {
        if (server == null || server.getTickCount() % 20 != 0) return;
        DecorativeCatapultCleanupState state = get(server.overworld());
        if (state.pending.isEmpty()) return;

        boolean changed = false;
        Iterator<DeferredCell> iterator = state.pending.values().iterator();
        while (iterator.hasNext()) {
            DeferredCell cell = iterator.next();
            ServerLevel world;
            // An entry stays queued when resolving its dimension throws IllegalArgumentException,
            // when the server has no such level, or when the part's or the anchor's chunk is
            // unloaded.
            try {
                world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(cell.dimension())));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (world == null || !world.hasChunkAt(cell.part()) || !world.hasChunkAt(cell.owner())) {
                continue;
            }

            BlockState part = world.getBlockState(cell.part());
            // A part still owned by this anchor is kept only if the anchor is a catapult with the
            // same facing and the part's cell lies in the footprint, once its offsets are
            // unshifted. A leftover from a removed anchor or a legacy cell is removed.
            if (DecorativeCatapultPartBlock.isOwnedBy(part, cell.part(), cell.owner(), cell.facing())) {
                BlockState owner = world.getBlockState(cell.owner());
                boolean usesNewCollision = owner.is(ModBlocks.DECORATIVE_CATAPULT)
                    && owner.getValue(DecorativeCatapultBlock.FACING) == cell.facing()
                    && !DecorativeCatapultBlock.getCellShape(cell.facing(),
                        part.getValue(DecorativeCatapultPartBlock.OFFSET_X)
                            + DecorativeCatapultBlock.MIN_X,
                        part.getValue(DecorativeCatapultPartBlock.OFFSET_Y),
                        part.getValue(DecorativeCatapultPartBlock.OFFSET_Z)
                            + DecorativeCatapultBlock.MIN_Z).isEmpty();
                if (!usesNewCollision) {
                    DecorativeCatapultBlock.removeDeferredHelper(world, cell.part(), cell.owner(), part);
                }
            }
            // Once both chunks are loaded, the entry is dropped whether or not a block was
            // removed.
            iterator.remove();
            changed = true;
        }

        if (changed) state.setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (DeferredCell cell : pending.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", cell.dimension());
            tag.putLong("Part", cell.part().asLong());
            tag.putLong("Owner", cell.owner().asLong());
            tag.putString("Facing", cell.facing().getSerializedName());
            entries.add(tag);
        }
        nbt.put("Pending", entries);
        return nbt;
    }

    /**
     * Drops entries with a blank dimension or a facing name that is unknown or not horizontal;
     * positions are unpacked with BlockPos.of.
     */
    private static DecorativeCatapultCleanupState fromNbt(CompoundTag nbt) {
        DecorativeCatapultCleanupState result = new DecorativeCatapultCleanupState();
        ListTag entries = nbt.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag tag = entries.getCompound(i);
            String dimension = tag.getString("Dimension");
            Direction facing = Direction.byName(tag.getString("Facing"));
            if (dimension.isBlank() || facing == null || !facing.getAxis().isHorizontal()) continue;
            DeferredCell cell = new DeferredCell(dimension, BlockPos.of(tag.getLong("Part")),
                BlockPos.of(tag.getLong("Owner")), facing);
            result.pending.put(cell.key(), cell);
        }
        return result;
    }

    /**
     * key() joins the dimension name and the packed part position with a colon, so owner and
     * facing have no say in which entry a cell replaces.
     */
    private record DeferredCell(String dimension, BlockPos part, BlockPos owner, Direction facing) {
        String key() {
            return dimension + ":" + part.asLong();
        }
    }
}
