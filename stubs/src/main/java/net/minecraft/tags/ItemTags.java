// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

// Vanilla tag names; their contents are put in by the owner of the Item content.
public final class ItemTags {
    /**
     * Each of these keys is empty until code fills it through TagKey.add, addId or addTag; in
     * Minecraft the game fills tag contents from data pack files.
     */
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> BOWS = create("bows");
    public static final TagKey<Item> CROSSBOWS = create("crossbows");
    public static final TagKey<Item> BANNERS = create("banners");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<Item> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Item> FENCES = create("fences");
    public static final TagKey<Item> VILLAGER_PLANTABLE_SEEDS = create("villager_plantable_seeds");
    public static final TagKey<Item> HEAD_ARMOR = create("head_armor");
    public static final TagKey<Item> CHEST_ARMOR = create("chest_armor");
    public static final TagKey<Item> LEG_ARMOR = create("leg_armor");
    public static final TagKey<Item> FOOT_ARMOR = create("foot_armor");
    public static final TagKey<Item> TRIMMABLE_ARMOR = create("trimmable_armor");
    public static final TagKey<Item> ENCHANTABLE_DURABILITY = create("enchantable_durability");
    public static final TagKey<Item> ENCHANTABLE_WEAPON = create("enchantable_weapon");
    public static final TagKey<Item> ENCHANTABLE_SHARP_WEAPON = create("enchantable_sharp_weapon");
    public static final TagKey<Item> ENCHANTABLE_SWORD = create("enchantable_sword");

    private ItemTags() {}

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
