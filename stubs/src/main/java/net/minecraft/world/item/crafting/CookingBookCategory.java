// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

public enum CookingBookCategory implements StringRepresentable {
    FOOD("food"),
    BLOCKS("blocks"),
    MISC("misc");

    public static final Codec<CookingBookCategory> CODEC = Codec.STRING.xmap(CookingBookCategory::byName, CookingBookCategory::getSerializedName);

    private final String name;

    CookingBookCategory(String name) {
        this.name = name;
    }

    /**
     * An unknown name gives MISC here, whereas Minecraft's enum codec fails on it.
     */
    private static CookingBookCategory byName(String name) {
        for (CookingBookCategory category : values()) {
            if (category.name.equals(name)) return category;
        }
        return MISC;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
