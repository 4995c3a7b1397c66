// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum CraftingBookCategory implements StringRepresentable {
    BUILDING("building", 0),
    REDSTONE("redstone", 1),
    EQUIPMENT("equipment", 2),
    MISC("misc", 3);

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(CraftingBookCategory::byName, CraftingBookCategory::getSerializedName);
    public static final StreamCodec<ByteBuf, CraftingBookCategory> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(CraftingBookCategory::byId, CraftingBookCategory::id);

    private final String name;
    private final int id;

    CraftingBookCategory(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * An unknown name gives MISC here, whereas Minecraft's enum codec fails on it.
     */
    private static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory category : values()) {
            if (category.name.equals(name)) return category;
        }
        return MISC;
    }

    /**
     * An unknown id gives MISC here, whereas Minecraft's id lookup falls back to BUILDING, the
     * id-0 entry.
     */
    private static CraftingBookCategory byId(int id) {
        for (CraftingBookCategory category : values()) {
            if (category.id == id) return category;
        }
        return MISC;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    private int id() {
        return id;
    }
}
