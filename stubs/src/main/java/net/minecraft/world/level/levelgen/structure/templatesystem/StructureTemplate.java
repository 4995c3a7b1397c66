// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stored blocks (relative positions, states, block-entity data) placed into a level on request. */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    /** Reads the game's structure NBT: size, palette (Name, Properties) and blocks (pos, state, nbt). */
    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        // Only the first palette list is read, while the game keeps every palette and picks one
        // for each placement.
        ListTag paletteTag = tag.contains("palettes", Tag.TAG_LIST)
            ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.getCompound(i)));
        // No entities list is read, so these templates never place entities, unlike the game's.
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag p = b.getList("pos", Tag.TAG_INT);
            int index = b.getInt("state");
            if (index < 0 || index >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(index),
                b.contains("nbt") ? b.getCompound("nbt") : null));
        }
    }

    private static BlockState readState(CompoundTag tag) {
        Block air = net.minecraft.world.level.block.Blocks.AIR; // also makes sure the game's blocks are registered
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        if (block == null) block = air; // unknown blocks become air
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties")) {
            CompoundTag props = tag.getCompound("Properties");
            for (String key : props.getAllKeys()) {
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property != null) state = withValue(state, property, props.getString(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** Sets every stored block at pos + its offset mirrored and rotated about the settings' (template-relative) pivot, then loads its block-entity data. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // An empty template succeeds here whenever every size axis is at least 1, and a non-empty
        // one places even at zero size; the game returns false and places nothing in both cases.
        if (blocks.isEmpty()) return size.getX() >= 1 && size.getY() >= 1 && size.getZ() >= 1;
        // No processors, box clipping, waterlogging or neighbour shape updates run here, and the
        // pivot argument goes unused, unlike the game's placement.
        for (StructureBlockInfo info : blocks) {
            BlockPos target = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(pos);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            if (level.isOutsideBuildHeight(target)) continue;
            level.setBlock(target, state, flags);
            if (info.nbt() != null) {
                BlockEntity be = level.getBlockEntity(target);
                if (be != null) {
                    CompoundTag data = info.nbt().copy();
                    data.putInt("x", target.getX());
                    data.putInt("y", target.getY());
                    data.putInt("z", target.getZ());
                    be.loadWithComponents(data, level.registryAccess());
                    be.setChanged();
                }
            }
        }
        return true;
    }
}
