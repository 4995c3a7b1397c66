/*
 * Builds and registers the mod's only creative tab. The static initializer registers the group
 * under the medieval_machinery id, with a translated title, a guillotine icon and an entries
 * callback. The callback adds fixed items and blocks in display order, then generated armor
 * stacks, the sigils and shields, one banner per order style except NONE, and finally payloads and
 * cannon ammunition. register only logs, but calling it loads the class, and loading runs the
 * registration.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.recipe.OrderBannerCraftingRecipe;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

public final class ModItemGroups {
    /**
     * Registration runs in the static initializer, on first use of ModItemGroups.
     */
    public static final class_1761 MEDIEVAL_MACHINERY = class_2378.method_10230(
            class_7923.field_44687,
            BrireRio.id("medieval_machinery"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.medieval-machinery.medieval_machinery"))
                    .method_47320(() -> new class_1799(ModBlocks.GUILLOTINE))
                    .method_47317((displayContext, entries) -> {
                        entries.method_45421(ModBlocks.GUILLOTINE);
                        entries.method_45421(ModBlocks.ROYAL_GUILLOTINE);
                        entries.method_45421(ModBlocks.MACHINE_WORKSHOP);
                        entries.method_45421(ModItems.ROYAL_SMELTER);
                        entries.method_45421(ModBlocks.WATCHPOST);
                        entries.method_45421(ModBlocks.STONE_BRICK_QUADER);
                        entries.method_45421(ModBlocks.MOSSY_STONE_BRICK_QUADER);
                        entries.method_45421(ModItems.STATIONARY_CANNON);
                        entries.method_45421(ModBlocks.DECORATIVE_FORTRESS_CANNON);
                        entries.method_45421(ModBlocks.DECORATIVE_FIELD_CANNON);
                        entries.method_45421(ModItems.FIELD_CANNON);
                        entries.method_45421(ModItems.CATAPULT);
                        entries.method_45421(ModBlocks.DECORATIVE_CATAPULT);
                        entries.method_45421(ModItems.MACHINE_SPANNER);
                        entries.method_45421(ModItems.WOOD_WINGED_SPEAR);
                        entries.method_45421(ModItems.STONE_WINGED_SPEAR);
                        entries.method_45421(ModItems.COPPER_WINGED_SPEAR);
                        entries.method_45421(ModItems.IRON_WINGED_SPEAR);
                        entries.method_45421(ModItems.DIAMOND_WINGED_SPEAR);
                        entries.method_45421(ModItems.NETHERITE_WINGED_SPEAR);
                        entries.method_45421(ModItems.WOOD_WAR_SPEAR);
                        entries.method_45421(ModItems.STONE_WAR_SPEAR);
                        entries.method_45421(ModItems.COPPER_WAR_SPEAR);
                        entries.method_45421(ModItems.IRON_WAR_SPEAR);
                        entries.method_45421(ModItems.DIAMOND_WAR_SPEAR);
                        entries.method_45421(ModItems.NETHERITE_WAR_SPEAR);
                        entries.method_45421(ModItems.WOOD_GUARD_SPEAR);
                        entries.method_45421(ModItems.STONE_GUARD_SPEAR);
                        entries.method_45421(ModItems.COPPER_GUARD_SPEAR);
                        entries.method_45421(ModItems.IRON_GUARD_SPEAR);
                        entries.method_45421(ModItems.DIAMOND_GUARD_SPEAR);
                        entries.method_45421(ModItems.NETHERITE_GUARD_SPEAR);
                        entries.method_45421(ModItems.WOOD_LONG_SPEAR);
                        entries.method_45421(ModItems.STONE_LONG_SPEAR);
                        entries.method_45421(ModItems.COPPER_LONG_SPEAR);
                        entries.method_45421(ModItems.IRON_LONG_SPEAR);
                        entries.method_45421(ModItems.DIAMOND_LONG_SPEAR);
                        entries.method_45421(ModItems.NETHERITE_LONG_SPEAR);
                        // Armor goes in four blocks: order armor, order armor upgraded to
                        // netherite, general armor, then general armor upgraded. Each call adds up
                        // to 11 sigils times 4 pieces, which is 44 stacks, so at most 176 armor
                        // stacks in all.
                        addOrderArmorVariants(entries, false);
                        addOrderArmorVariants(entries, true);
                        addGeneralArmorVariants(entries, false);
                        addGeneralArmorVariants(entries, true);
                        entries.method_45421(ModItems.ORDER_SIGIL_GOLD);
                        entries.method_45421(ModItems.ORDER_SIGIL_COPPER);
                        entries.method_45421(ModItems.ORDER_SIGIL_IRON);
                        entries.method_45421(ModItems.ORDER_SIGIL_DIAMOND);
                        entries.method_45421(ModItems.ORDER_SIGIL_REDSTONE);
                        entries.method_45421(ModItems.ORDER_SIGIL_AMETHYST);
                        entries.method_45421(ModItems.ORDER_SIGIL_LAPIS);
                        entries.method_45421(ModItems.ORDER_SIGIL_EMERALD);
                        entries.method_45421(ModItems.ORDER_SIGIL_QUARTZ);
                        entries.method_45421(ModItems.ORDER_SIGIL_COAL);
                        entries.method_45421(ModItems.ORDER_SIGIL_NETHERITE);
                        entries.method_45421(ModItems.ORDER_SHIELD_GOLD);
                        entries.method_45421(ModItems.ORDER_SHIELD_COPPER);
                        entries.method_45421(ModItems.ORDER_SHIELD_IRON);
                        entries.method_45421(ModItems.ORDER_SHIELD_DIAMOND);
                        entries.method_45421(ModItems.ORDER_SHIELD_REDSTONE);
                        entries.method_45421(ModItems.ORDER_SHIELD_AMETHYST);
                        entries.method_45421(ModItems.ORDER_SHIELD_LAPIS);
                        entries.method_45421(ModItems.ORDER_SHIELD_EMERALD);
                        entries.method_45421(ModItems.ORDER_SHIELD_QUARTZ);
                        entries.method_45421(ModItems.ORDER_SHIELD_COAL);
                        entries.method_45421(ModItems.ORDER_SHIELD_NETHERITE);
                        // Every OrderStyle except NONE yields one banner with count 1, built by
                        // OrderBannerCraftingRecipe from a value taken from the display context.
                        for (OrderStyle style : OrderStyle.values()) {
                            if (style != OrderStyle.NONE) {
                                // method_45420 adds a ready-made stack, whereas method_45421 above
                                // is handed an item or block.
                                entries.method_45420(OrderBannerCraftingRecipe.createBanner(style, 1, displayContext.comp_1253()));
                            }
                        }
                        entries.method_45421(ModItems.POTION_PAYLOAD);
                        entries.method_45421(ModItems.COBBLESTONE_BUNDLE);
                        entries.method_45421(ModItems.EXPLOSIVE_PAYLOAD);
                        entries.method_45421(ModItems.FIRE_PAYLOAD);
                        entries.method_45421(ModBlocks.WHEEL);
                        entries.method_45421(ModBlocks.WICKER_BASKET);
                        entries.method_45421(ModItems.STONE_CANNONBALL);
                        entries.method_45421(ModItems.IRON_CANNONBALL);
                        entries.method_45421(ModItems.HEAVY_IRON_CANNONBALL);
                        entries.method_45421(ModItems.TNT_CANNONBALL);
                    })
                    .method_47324()
    );

    /**
     * Adds one order-armor stack for each sigil and piece, optionally upgraded to netherite. The
     * outer loop runs over sigils, so stacks are grouped by sigil: gold helmet, gold chestplate,
     * gold leggings, gold boots, then the copper set, and so on.
     */
    private static void addOrderArmorVariants(class_1761.class_7704 entries, boolean useNetheriteUpgrade) {
        // Same eleven sigils, in the same order as the sigil entries listed in the tab.
        class_1792[] sigils = new class_1792[] {
                ModItems.ORDER_SIGIL_GOLD,
                ModItems.ORDER_SIGIL_COPPER,
                ModItems.ORDER_SIGIL_IRON,
                ModItems.ORDER_SIGIL_DIAMOND,
                ModItems.ORDER_SIGIL_REDSTONE,
                ModItems.ORDER_SIGIL_AMETHYST,
                ModItems.ORDER_SIGIL_LAPIS,
                ModItems.ORDER_SIGIL_EMERALD,
                ModItems.ORDER_SIGIL_QUARTZ,
                ModItems.ORDER_SIGIL_COAL,
                ModItems.ORDER_SIGIL_NETHERITE
        };
        MedievalArmorItem[] armorItems = new MedievalArmorItem[] {
                ModItems.ORDER_HELMET,
                ModItems.ORDER_CHESTPLATE,
                ModItems.ORDER_LEGGINGS,
                ModItems.ORDER_BOOTS
        };
        for (class_1792 sigilItem : sigils) {
            class_1799 sigilStack = new class_1799(sigilItem);
            for (MedievalArmorItem armorItem : armorItems) {
                class_1799 result = MedievalArmorItem.createFromSigil(armorItem, sigilStack);
                // The upgrade is applied to the stack built from the sigil, so an upgraded piece
                // keeps its sigil-based form.
                if (useNetheriteUpgrade) {
                    result = MedievalArmorItem.upgradeToNetherite(result);
                }
                // An empty result is left out, so any combination that createFromSigil or the
                // upgrade turns into an empty stack adds no entry.
                if (!result.method_7960()) {
                    entries.method_45420(result);
                }
            }
        }
    }

    /**
     * Works the same way as addOrderArmorVariants, but with the GENERAL armor pieces in place of
     * the ORDER ones.
     */
    private static void addGeneralArmorVariants(class_1761.class_7704 entries, boolean useNetheriteUpgrade) {
        class_1792[] sigils = new class_1792[] {
                ModItems.ORDER_SIGIL_GOLD,
                ModItems.ORDER_SIGIL_COPPER,
                ModItems.ORDER_SIGIL_IRON,
                ModItems.ORDER_SIGIL_DIAMOND,
                ModItems.ORDER_SIGIL_REDSTONE,
                ModItems.ORDER_SIGIL_AMETHYST,
                ModItems.ORDER_SIGIL_LAPIS,
                ModItems.ORDER_SIGIL_EMERALD,
                ModItems.ORDER_SIGIL_QUARTZ,
                ModItems.ORDER_SIGIL_COAL,
                ModItems.ORDER_SIGIL_NETHERITE
        };
        MedievalArmorItem[] armorItems = new MedievalArmorItem[] {
                ModItems.GENERAL_HELMET,
                ModItems.GENERAL_CHESTPLATE,
                ModItems.GENERAL_LEGGINGS,
                ModItems.GENERAL_BOOTS
        };
        for (class_1792 sigilItem : sigils) {
            class_1799 sigilStack = new class_1799(sigilItem);
            for (MedievalArmorItem armorItem : armorItems) {
                class_1799 result = MedievalArmorItem.createFromSigil(armorItem, sigilStack);
                if (useNetheriteUpgrade) {
                    result = MedievalArmorItem.upgradeToNetherite(result);
                }
                if (!result.method_7960()) {
                    entries.method_45420(result);
                }
            }
        }
    }

    private ModItemGroups() {
    }

    /**
     * Calling this initializes the class first, so MEDIEVAL_MACHINERY is registered before the log
     * line runs.
     */
    public static void register() {
        BrireRio.LOGGER.info("Registering creative item group for Medieval Machinery");
    }
}
