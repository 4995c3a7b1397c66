/*
 * Declares the mod's items as static final fields. Each field's initializer passes a new item to
 * ContentRegistration.item under a path id, so all of them are registered when the class is
 * initialized, in declaration order. Cannonballs, payloads, the smelter and the bundle are tied to
 * blocks read from ModBlocks, and reading one of those fields loads ModBlocks first if it is not
 * loaded yet. Spears, armor pieces, sigils and shields come in families built from enums, and
 * lookup helpers map an OrderStyle back to its sigil or shield field. The no-argument register()
 * adds further plain block items that have no field, and calling it is what first loads the class
 * and runs the field registrations before them.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.item.CannonballBlockItem;
import com.brirerio.mod.item.CatapultItem;
import com.brirerio.mod.item.CatapultSpecialPayloadItem;
import com.brirerio.mod.item.FieldCannonItem;
import com.brirerio.mod.item.MachineSpannerItem;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.MedievalArmorMaterials;
import com.brirerio.mod.item.OrderShieldItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.item.StationaryCannonItem;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.item.spear.SpearMaterial;
import com.brirerio.mod.item.spear.SpearType;
import com.brirerio.mod.item.workshop.RoyalSmelterBlockItem;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.platform.ContentRegistration;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static members and has a private constructor, so it is never instantiated and serves
 * only as a holder for registered items.
 */
public final class ModItems {
    /**
     * Each cannonball is a CannonballBlockItem bound to its own pile block from ModBlocks, with a
     * translation key as the third argument and a stack limit of 64.
     */
    public static final Item STONE_CANNONBALL = register(
            "stone_cannonball",
            new CannonballBlockItem(
                    ModBlocks.STONE_CANNONBALL_PILE,
                    new Item.Properties().stacksTo(64),
                    "item.medieval-machinery.stone_cannonball"
            )
    );

    public static final Item IRON_CANNONBALL = register(
            "iron_cannonball",
            new CannonballBlockItem(
                    ModBlocks.IRON_CANNONBALL_PILE,
                    new Item.Properties().stacksTo(64),
                    "item.medieval-machinery.iron_cannonball"
            )
    );

    /**
     * isCannonball lists this field by identity along with the other three cannonballs, so a new
     * cannonball field is not recognized there unless it is added to that method too.
     */
    public static final Item TNT_CANNONBALL =
            register("tnt_cannonball",
                    new CannonballBlockItem(
                            ModBlocks.TNT_CANNONBALL_PILE,
                            new Item.Properties().stacksTo(64),
                            "item.medieval-machinery.tnt_cannonball"));

    public static final Item HEAVY_IRON_CANNONBALL = register(
            "heavy_iron_cannonball",
            new CannonballBlockItem(
                    ModBlocks.HEAVY_IRON_CANNONBALL_PILE,
                    new Item.Properties().stacksTo(64),
                    "item.medieval-machinery.heavy_iron_cannonball"
            )
    );

    /**
     * The placeable machine items (both cannons and the catapult) stack only to 16, instead of the
     * 64 used by the ammunition and payload items.
     */
    public static final Item STATIONARY_CANNON = register(
            "stationary_cannon",
            new StationaryCannonItem(new Item.Properties().stacksTo(16))
    );

    public static final Item FIELD_CANNON = register(
            "field_cannon",
            new FieldCannonItem(new Item.Properties().stacksTo(16))
    );

    /**
     * A plain BlockItem with no subclass, so it gets no custom item behavior, and isCannonball
     * returns false for it even though it sits among the ammunition.
     */
    public static final Item COBBLESTONE_BUNDLE =
            register("cobblestone_bundle", new BlockItem(ModBlocks.COBBLESTONE_BUNDLE, new Item.Properties().stacksTo(64)));

    public static final Item POTION_PAYLOAD = register(
            "potion_payload",
            new PotionPayloadItem(new Item.Properties().stacksTo(16))
    );

    /**
     * Both special payloads share one class and differ only in their block and in the tooltip key
     * passed as the third argument.
     */
    public static final Item EXPLOSIVE_PAYLOAD = register(
            "explosive_payload",
            new CatapultSpecialPayloadItem(
                    ModBlocks.EXPLOSIVE_PAYLOAD,
                    new Item.Properties().stacksTo(64),
                    "tooltip.medieval-machinery.explosive_payload"
            )
    );

    public static final Item FIRE_PAYLOAD = register(
            "fire_payload",
            new CatapultSpecialPayloadItem(
                    ModBlocks.FIRE_PAYLOAD,
                    new Item.Properties().stacksTo(64),
                    "tooltip.medieval-machinery.fire_payload"
            )
    );

    public static final Item ROYAL_SMELTER =
            register(
                    "royal_smelter",
                    new RoyalSmelterBlockItem(
                            ModBlocks.ROYAL_SMELTER,
                            new Item.Properties().stacksTo(64)
                    )
            );

    /**
     * durability(64) gives the spanner 64 points of wear and, in vanilla Item.Properties, also
     * limits its stack to a single item, so no stacksTo call is used here.
     */
    public static final Item MACHINE_SPANNER = register(
            "machine_spanner",
            new MachineSpannerItem(new Item.Properties().durability(64))
    );

    public static final Item CATAPULT = register(
            "catapult",
            new CatapultItem(new Item.Properties().stacksTo(16))
    );

    /**
     * Builds the registry path from the material and type ids and registers a new SpearItem with
     * default properties. The spear fields below call this static method during class
     * initialization, which works because methods are usable before the fields are assigned.
     */
    private static SpearItem registerSpear(SpearType type, SpearMaterial material) {
        // Material id comes first. If material.id() returned "iron" and type.id() returned "war",
        // the path would be iron_war_spear, so renaming either id changes the path of every spear
        // built from it.
        String itemPath = material.id() + "_" + type.id() + "_spear";
        // The cast relies on register returning a SpearItem, such as the instance it was given;
        // any other Item type would throw ClassCastException while the class is loading.
        return (SpearItem) register(itemPath, new SpearItem(type, material, new Item.Properties()));
    }

    /**
     * Four spear types times six materials give 24 fields. Each type and material pair must appear
     * only once, or two registrations would ask for the same path.
     */
    public static final SpearItem WOOD_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.WOOD);
    public static final SpearItem STONE_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.STONE);
    public static final SpearItem COPPER_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.COPPER);
    public static final SpearItem IRON_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.IRON);
    public static final SpearItem DIAMOND_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.DIAMOND);
    public static final SpearItem NETHERITE_WINGED_SPEAR = registerSpear(SpearType.WINGED, SpearMaterial.NETHERITE);

    public static final SpearItem WOOD_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.WOOD);
    public static final SpearItem STONE_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.STONE);
    public static final SpearItem COPPER_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.COPPER);
    public static final SpearItem IRON_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.IRON);
    public static final SpearItem DIAMOND_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.DIAMOND);
    public static final SpearItem NETHERITE_WAR_SPEAR = registerSpear(SpearType.WAR, SpearMaterial.NETHERITE);

    public static final SpearItem WOOD_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.WOOD);
    public static final SpearItem STONE_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.STONE);
    public static final SpearItem COPPER_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.COPPER);
    public static final SpearItem IRON_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.IRON);
    public static final SpearItem DIAMOND_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.DIAMOND);
    public static final SpearItem NETHERITE_GUARD_SPEAR = registerSpear(SpearType.GUARD, SpearMaterial.NETHERITE);

    public static final SpearItem WOOD_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.WOOD);
    public static final SpearItem STONE_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.STONE);
    public static final SpearItem COPPER_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.COPPER);
    public static final SpearItem IRON_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.IRON);
    public static final SpearItem DIAMOND_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.DIAMOND);
    public static final SpearItem NETHERITE_LONG_SPEAR = registerSpear(SpearType.LONG, SpearMaterial.NETHERITE);

    /**
     * Returns false for null. An empty stack also gives false, because its item is air and not a
     * SpearItem.
     */
    public static boolean isSpear(ItemStack stack) {
        return stack != null && stack.getItem() instanceof SpearItem;
    }

    /**
     * Each armor piece pairs a MedievalArmorMaterials entry with the ArmorTier constant of the
     * same name and one ArmorItem slot type. As with the spears, the cast needs register to return
     * a MedievalArmorItem.
     */
    public static final MedievalArmorItem ORDER_HELMET = (MedievalArmorItem) register(
            "order_helmet",
            new MedievalArmorItem(MedievalArmorMaterials.ORDER,
                    ArmorItem.Type.HELMET, ArmorTier.ORDER, new Item.Properties())
    );
    public static final MedievalArmorItem ORDER_CHESTPLATE = (MedievalArmorItem) register(
            "order_chestplate",
            new MedievalArmorItem(MedievalArmorMaterials.ORDER,
                    ArmorItem.Type.CHESTPLATE, ArmorTier.ORDER, new Item.Properties())
    );
    public static final MedievalArmorItem ORDER_LEGGINGS = (MedievalArmorItem) register(
            "order_leggings",
            new MedievalArmorItem(MedievalArmorMaterials.ORDER,
                    ArmorItem.Type.LEGGINGS, ArmorTier.ORDER, new Item.Properties())
    );
    public static final MedievalArmorItem ORDER_BOOTS = (MedievalArmorItem) register(
            "order_boots",
            new MedievalArmorItem(MedievalArmorMaterials.ORDER,
                    ArmorItem.Type.BOOTS, ArmorTier.ORDER, new Item.Properties())
    );

    /**
     * The GENERAL set mirrors the ORDER set, with one field per slot, all using GENERAL for both
     * the material and the tier.
     */
    public static final MedievalArmorItem GENERAL_HELMET = (MedievalArmorItem) register(
            "general_helmet",
            new MedievalArmorItem(MedievalArmorMaterials.GENERAL,
                    ArmorItem.Type.HELMET, ArmorTier.GENERAL, new Item.Properties())
    );
    public static final MedievalArmorItem GENERAL_CHESTPLATE = (MedievalArmorItem) register(
            "general_chestplate",
            new MedievalArmorItem(MedievalArmorMaterials.GENERAL,
                    ArmorItem.Type.CHESTPLATE, ArmorTier.GENERAL, new Item.Properties())
    );
    public static final MedievalArmorItem GENERAL_LEGGINGS = (MedievalArmorItem) register(
            "general_leggings",
            new MedievalArmorItem(MedievalArmorMaterials.GENERAL,
                    ArmorItem.Type.LEGGINGS, ArmorTier.GENERAL, new Item.Properties())
    );
    public static final MedievalArmorItem GENERAL_BOOTS = (MedievalArmorItem) register(
            "general_boots",
            new MedievalArmorItem(MedievalArmorMaterials.GENERAL,
                    ArmorItem.Type.BOOTS, ArmorTier.GENERAL, new Item.Properties())
    );

    /**
     * There is one sigil per OrderStyle except NONE, each stacking to 64. getOrderSigil must gain
     * a case whenever a sigil for a new style is added here.
     */
    public static final Item ORDER_SIGIL_GOLD = register(
            "order_sigil_gold",
            new OrderSigilItem(OrderStyle.GOLD, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_COPPER = register(
            "order_sigil_copper",
            new OrderSigilItem(OrderStyle.COPPER, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_IRON = register(
            "order_sigil_iron",
            new OrderSigilItem(OrderStyle.IRON, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_DIAMOND = register(
            "order_sigil_diamond",
            new OrderSigilItem(OrderStyle.DIAMOND, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_REDSTONE = register(
            "order_sigil_redstone",
            new OrderSigilItem(OrderStyle.REDSTONE, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_AMETHYST = register(
            "order_sigil_amethyst",
            new OrderSigilItem(OrderStyle.AMETHYST, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_LAPIS = register(
            "order_sigil_lapis",
            new OrderSigilItem(OrderStyle.LAPIS, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_EMERALD = register(
            "order_sigil_emerald",
            new OrderSigilItem(OrderStyle.EMERALD, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_QUARTZ = register(
            "order_sigil_quartz",
            new OrderSigilItem(OrderStyle.QUARTZ, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_COAL = register(
            "order_sigil_coal",
            new OrderSigilItem(OrderStyle.COAL, new Item.Properties().stacksTo(64))
    );

    public static final Item ORDER_SIGIL_NETHERITE = register(
            "order_sigil_netherite",
            new OrderSigilItem(OrderStyle.NETHERITE, new Item.Properties().stacksTo(64))
    );

    /**
     * Maps a style to its sigil field. A style without its own case, such as NONE, reaches default
     * and throws IllegalArgumentException at runtime, so a newly added OrderStyle constant still
     * compiles here but fails when it is looked up. A null style makes the switch throw
     * NullPointerException.
     */
    public static Item getOrderSigil(OrderStyle style) {
        return switch (style) {
            case GOLD -> ORDER_SIGIL_GOLD;
            case COPPER -> ORDER_SIGIL_COPPER;
            case IRON -> ORDER_SIGIL_IRON;
            case DIAMOND -> ORDER_SIGIL_DIAMOND;
            case REDSTONE -> ORDER_SIGIL_REDSTONE;
            case AMETHYST -> ORDER_SIGIL_AMETHYST;
            case LAPIS -> ORDER_SIGIL_LAPIS;
            case EMERALD -> ORDER_SIGIL_EMERALD;
            case QUARTZ -> ORDER_SIGIL_QUARTZ;
            case COAL -> ORDER_SIGIL_COAL;
            case NETHERITE -> ORDER_SIGIL_NETHERITE;
            default -> throw new IllegalArgumentException("NONE has no order sigil item");
        };
    }

    /**
     * Shields use durability(500) instead of a stack size, so each one takes 500 points of damage
     * before it breaks and does not stack.
     */
    public static final Item ORDER_SHIELD_GOLD = register(
            "order_shield_gold",
            new OrderShieldItem(OrderStyle.GOLD, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_COPPER = register(
            "order_shield_copper",
            new OrderShieldItem(OrderStyle.COPPER, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_IRON = register(
            "order_shield_iron",
            new OrderShieldItem(OrderStyle.IRON, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_DIAMOND = register(
            "order_shield_diamond",
            new OrderShieldItem(OrderStyle.DIAMOND, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_REDSTONE = register(
            "order_shield_redstone",
            new OrderShieldItem(OrderStyle.REDSTONE, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_AMETHYST = register(
            "order_shield_amethyst",
            new OrderShieldItem(OrderStyle.AMETHYST, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_LAPIS = register(
            "order_shield_lapis",
            new OrderShieldItem(OrderStyle.LAPIS, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_EMERALD = register(
            "order_shield_emerald",
            new OrderShieldItem(OrderStyle.EMERALD, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_QUARTZ = register(
            "order_shield_quartz",
            new OrderShieldItem(OrderStyle.QUARTZ, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_COAL = register(
            "order_shield_coal",
            new OrderShieldItem(OrderStyle.COAL, new Item.Properties().durability(500))
    );
    public static final Item ORDER_SHIELD_NETHERITE = register(
            "order_shield_netherite",
            new OrderShieldItem(OrderStyle.NETHERITE, new Item.Properties().durability(500))
    );

    /**
     * Unlike getOrderSigil, this switch expression has no default, so it must cover every
     * OrderStyle constant, and adding a constant stops compilation until a case is added. NONE
     * still throws IllegalArgumentException, and a null style throws NullPointerException.
     */
    public static Item getOrderShield(OrderStyle style) {
        return switch (style) {
            case GOLD -> ORDER_SHIELD_GOLD;
            case COPPER -> ORDER_SHIELD_COPPER;
            case IRON -> ORDER_SHIELD_IRON;
            case DIAMOND -> ORDER_SHIELD_DIAMOND;
            case REDSTONE -> ORDER_SHIELD_REDSTONE;
            case AMETHYST -> ORDER_SHIELD_AMETHYST;
            case LAPIS -> ORDER_SHIELD_LAPIS;
            case EMERALD -> ORDER_SHIELD_EMERALD;
            case QUARTZ -> ORDER_SHIELD_QUARTZ;
            case COAL -> ORDER_SHIELD_COAL;
            case NETHERITE -> ORDER_SHIELD_NETHERITE;
            case NONE -> throw new IllegalArgumentException("NONE has no order shield item");
        };
    }

    private ModItems() {
    }

    /**
     * Every field initializer and register() go through this one call, so all item path handling
     * lives in ContentRegistration.item. The fields store whatever Item that call returns.
     */
    private static Item register(String path, Item item) {
        return ContentRegistration.item(path, item);
    }

    /**
     * Compares by identity against the four cannonball fields. Null and any other item, including
     * COBBLESTONE_BUNDLE and the payloads, give false.
     */
    public static boolean isCannonball(Item item) {
        return item == STONE_CANNONBALL
                || item == IRON_CANNONBALL
                || item == HEAVY_IRON_CANNONBALL
                || item == TNT_CANNONBALL;
    }

    /**
     * Registers the block items that have no field. Calling this static method first initializes
     * the class, so every field above is registered before these eleven lines run. A second call
     * repeats these eleven registrations with the same paths.
     */
    public static void register() {
        register("stone_brick_quader", new BlockItem(ModBlocks.STONE_BRICK_QUADER, new Item.Properties()));
        register("mossy_stone_brick_quader", new BlockItem(ModBlocks.MOSSY_STONE_BRICK_QUADER, new Item.Properties()));
        register("watchpost", new BlockItem(ModBlocks.WATCHPOST, new Item.Properties()));
        register("machine_workshop", new BlockItem(ModBlocks.MACHINE_WORKSHOP, new Item.Properties()));
        register("guillotine", new BlockItem(ModBlocks.GUILLOTINE, new Item.Properties()));
        register("royal_guillotine", new BlockItem(ModBlocks.ROYAL_GUILLOTINE, new Item.Properties()));
        register("decorative_fortress_cannon", new BlockItem(ModBlocks.DECORATIVE_FORTRESS_CANNON, new Item.Properties()));
        register("decorative_field_cannon", new BlockItem(ModBlocks.DECORATIVE_FIELD_CANNON, new Item.Properties()));
        register("decorative_catapult", new BlockItem(ModBlocks.DECORATIVE_CATAPULT, new Item.Properties()));
        register("wheel", new BlockItem(ModBlocks.WHEEL, new Item.Properties()));
        register("wicker_basket", new BlockItem(ModBlocks.WICKER_BASKET, new Item.Properties()));

        // Written only after every registration above has returned, so it is not reached if any
        // register call throws.
        BrireRioCore.LOGGER.info("Registering items for Medieval Machinery");
    }
}
