// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under their vanilla ids when this class loads. */
public class Items {
    public static final Item AIR = register("air", new AirItem(Blocks.AIR, new Item.Properties()));

    // Blocks
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item IRON_BLOCK = block("iron_block", Blocks.IRON_BLOCK);
    public static final Item BLAST_FURNACE = block("blast_furnace", Blocks.BLAST_FURNACE);
    /**
     * This is a plain Item, unlike Minecraft's block item, which places its block. The same holds
     * for every entry in this file built with new Item, so using any of them places nothing.
     */
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item SPRUCE_LOG = register("spruce_log", new Item(new Item.Properties()));
    public static final Item BIRCH_LOG = register("birch_log", new Item(new Item.Properties()));
    public static final Item OAK_SLAB = register("oak_slab", new Item(new Item.Properties()));
    public static final Item OAK_FENCE = register("oak_fence", new Item(new Item.Properties()));
    public static final Item SPRUCE_FENCE = register("spruce_fence", new Item(new Item.Properties()));
    public static final Item IRON_BARS = register("iron_bars", new Item(new Item.Properties()));
    public static final Item CHAIN = register("chain", new Item(new Item.Properties()));
    public static final Item LANTERN = register("lantern", new Item(new Item.Properties()));
    public static final Item BELL = register("bell", new Item(new Item.Properties()));
    public static final Item ANVIL = register("anvil", new Item(new Item.Properties()));
    public static final Item PISTON = register("piston", new Item(new Item.Properties()));
    public static final Item WHITE_BANNER = register("white_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BLACK_BANNER = register("black_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));

    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item COAL_BLOCK = register("coal_block", new Item(new Item.Properties()));

    // Materials
    public static final Item STICK = simple("stick");
    public static final Item CHARCOAL = simple("charcoal");
    /**
     * This is a plain Item, not Minecraft's bucket item, so it cannot pick up fluids. The lava
     * bucket below likewise cannot place lava.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item COAL = simple("coal");
    public static final Item DIAMOND = simple("diamond");
    public static final Item EMERALD = simple("emerald");
    public static final Item LAPIS_LAZULI = simple("lapis_lazuli");
    public static final Item QUARTZ = simple("quartz");
    public static final Item AMETHYST_SHARD = simple("amethyst_shard");
    public static final Item RAW_IRON = simple("raw_iron");
    public static final Item IRON_INGOT = simple("iron_ingot");
    public static final Item COPPER_INGOT = simple("copper_ingot");
    public static final Item GOLD_INGOT = simple("gold_ingot");
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item REDSTONE = simple("redstone");
    public static final Item GUNPOWDER = simple("gunpowder");
    public static final Item LEATHER = simple("leather");
    public static final Item BOOK = simple("book");
    /**
     * This is a plain Item, so it does not grow crops the way Minecraft's bone meal does.
     */
    public static final Item BONE_MEAL = simple("bone_meal");
    /**
     * This is a plain Item, whereas Minecraft uses its own arrow item class to create the fired
     * arrow entity.
     */
    public static final Item ARROW = simple("arrow");
    public static final Item WHEAT = simple("wheat");
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = simple("netherite_upgrade_smithing_template");

    // Seeds and food
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item CARROT = register("carrot", new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F))));
    public static final Item POTATO = register("potato", new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F))));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(food(1, 0.6F))));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8F))));

    // Tools and weapons
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item WOODEN_AXE = register("wooden_axe", new AxeItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 6.0F, -3.2F))));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item WOODEN_HOE = register("wooden_hoe", new HoeItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 0.0F, -3.0F))));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().stacksTo(1).durability(465)
            .component(DataComponents.CHARGED_PROJECTILES, net.minecraft.world.item.component.ChargedProjectiles.EMPTY)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    /**
     * This is a plain Item, not Minecraft's flint and steel item, so it lights nothing.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));

    // Armor
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, 15);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, 15);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, 15);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, 33);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, 33);

    // Misc
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    /**
     * The potion above and the bottle, saddle, lead and name tag here are all plain items. They
     * lack the use behavior that Minecraft gives each of them, such as drinking or filling from
     * water.
     */
    public static final Item GLASS_BOTTLE = simple("glass_bottle");
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEAD = simple("lead");
    public static final Item NAME_TAG = simple("name_tag");
    public static final Item CLOCK = simple("clock");

    static {
        // Vanilla item tag contents for the items above.
        ItemTags.PLANKS.add(OAK_PLANKS);
        // These tags hold only the items added in this block. Minecraft loads tag contents from
        // data packs, where these tags list many more items.
        ItemTags.LOGS.add(OAK_LOG, SPRUCE_LOG, BIRCH_LOG);
        ItemTags.WOODEN_SLABS.add(OAK_SLAB);
        ItemTags.FENCES.add(OAK_FENCE, SPRUCE_FENCE);
        ItemTags.SWORDS.add(WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD);
        ItemTags.AXES.add(WOODEN_AXE, IRON_AXE);
        ItemTags.HOES.add(WOODEN_HOE);
        ItemTags.ARROWS.add(ARROW);
        ItemTags.BOWS.add(BOW);
        ItemTags.CROSSBOWS.add(CROSSBOW);
        ItemTags.BANNERS.add(WHITE_BANNER, BLACK_BANNER);
        ItemTags.COALS.add(COAL, CHARCOAL);
        ItemTags.STONE_TOOL_MATERIALS.add(COBBLESTONE);
        ItemTags.VILLAGER_PLANTABLE_SEEDS.add(WHEAT_SEEDS, BEETROOT_SEEDS, CARROT, POTATO);
        ItemTags.HEAD_ARMOR.add(CHAINMAIL_HELMET, DIAMOND_HELMET);
        ItemTags.CHEST_ARMOR.add(CHAINMAIL_CHESTPLATE, DIAMOND_CHESTPLATE);
        ItemTags.LEG_ARMOR.add(CHAINMAIL_LEGGINGS, DIAMOND_LEGGINGS);
        ItemTags.FOOT_ARMOR.add(CHAINMAIL_BOOTS, DIAMOND_BOOTS);
        ItemTags.TRIMMABLE_ARMOR.addTag(ItemTags.HEAD_ARMOR).addTag(ItemTags.CHEST_ARMOR).addTag(ItemTags.LEG_ARMOR).addTag(ItemTags.FOOT_ARMOR);
        ItemTags.ENCHANTABLE_SWORD.addTag(ItemTags.SWORDS);
        ItemTags.ENCHANTABLE_SHARP_WEAPON.addTag(ItemTags.SWORDS).addTag(ItemTags.AXES);
        ItemTags.ENCHANTABLE_WEAPON.addTag(ItemTags.ENCHANTABLE_SHARP_WEAPON);
        ItemTags.ENCHANTABLE_DURABILITY.addTag(ItemTags.TRIMMABLE_ARMOR).addTag(ItemTags.ENCHANTABLE_WEAPON)
                .addTag(ItemTags.HOES).add(BOW, CROSSBOW, SHIELD, FLINT_AND_STEEL);
    }

    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).build();
    }

    private static Item simple(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    private static Item block(String id, Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static Item armor(String id, net.minecraft.core.Holder<ArmorMaterial> material, ArmorItem.Type type, int durabilityMultiplier) {
        return register(id, new ArmorItem(material, type, new Item.Properties().durability(type.getDurability(durabilityMultiplier))));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    /** Loads this class (registering the items). */
    public static void bootstrap() {
    }

    private static final class AirItem extends BlockItem {
        AirItem(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public String getDescriptionId() {
            return "block.minecraft.air";
        }
    }
}
