/*
 * Defines the mod's single creative-mode tab through a DeferredRegister and fills it with the
 * mod's blocks and items. register() must be given the mod event bus so the deferred entry is
 * created during registration; MEDIEVAL_MACHINERY can be resolved only after that. When the tab's
 * contents are built, fill() adds the entries in display order: machines and blocks, spear sets by
 * material, generated armor stacks, sigils, shields, banners, payloads and ammunition. The armor
 * entries are stacks derived from each sigil and armor piece, first plain and then upgraded to
 * netherite.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.recipe.OrderBannerCraftingRecipe;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ForgeCreativeTabs {
    /**
     * Entries are created under the medieval_machinery namespace, which is also the modid used by
     * the event subscribers in this package.
     */
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "medieval_machinery");

    /**
     * The builder lambda runs only when the registry entry is created, not when the class loads,
     * and the icon supplier defers building the guillotine stack until the icon is first needed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MEDIEVAL_MACHINERY = TABS.register("medieval_machinery", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.medieval-machinery.medieval_machinery"))
            .icon(() -> new ItemStack(ModBlocks.GUILLOTINE))
            .displayItems(ForgeCreativeTabs::fill)
            .build());

    private ForgeCreativeTabs() {
    }

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    /**
     * The tab shows entries in the order accept is called, so reordering these lines reorders the
     * tab; displayContext is used only for the holders lookup that the banner builder receives.
     */
    private static void fill(CreativeModeTab.ItemDisplayParameters displayContext, CreativeModeTab.Output entries) {
        entries.accept(ModBlocks.GUILLOTINE);
        entries.accept(ModBlocks.ROYAL_GUILLOTINE);
        entries.accept(ModBlocks.MACHINE_WORKSHOP);
        entries.accept(ModItems.ROYAL_SMELTER);
        entries.accept(ModBlocks.WATCHPOST);
        entries.accept(ModBlocks.STONE_BRICK_QUADER);
        entries.accept(ModBlocks.MOSSY_STONE_BRICK_QUADER);
        entries.accept(ModItems.STATIONARY_CANNON);
        entries.accept(ModBlocks.DECORATIVE_FORTRESS_CANNON);
        entries.accept(ModBlocks.DECORATIVE_FIELD_CANNON);
        entries.accept(ModItems.FIELD_CANNON);
        entries.accept(ModItems.CATAPULT);
        entries.accept(ModBlocks.DECORATIVE_CATAPULT);
        entries.accept(ModItems.MACHINE_SPANNER);
        entries.accept(ModItems.WOOD_WINGED_SPEAR);
        entries.accept(ModItems.STONE_WINGED_SPEAR);
        entries.accept(ModItems.COPPER_WINGED_SPEAR);
        entries.accept(ModItems.IRON_WINGED_SPEAR);
        entries.accept(ModItems.DIAMOND_WINGED_SPEAR);
        entries.accept(ModItems.NETHERITE_WINGED_SPEAR);
        entries.accept(ModItems.WOOD_WAR_SPEAR);
        entries.accept(ModItems.STONE_WAR_SPEAR);
        entries.accept(ModItems.COPPER_WAR_SPEAR);
        entries.accept(ModItems.IRON_WAR_SPEAR);
        entries.accept(ModItems.DIAMOND_WAR_SPEAR);
        entries.accept(ModItems.NETHERITE_WAR_SPEAR);
        entries.accept(ModItems.WOOD_GUARD_SPEAR);
        entries.accept(ModItems.STONE_GUARD_SPEAR);
        entries.accept(ModItems.COPPER_GUARD_SPEAR);
        entries.accept(ModItems.IRON_GUARD_SPEAR);
        entries.accept(ModItems.DIAMOND_GUARD_SPEAR);
        entries.accept(ModItems.NETHERITE_GUARD_SPEAR);
        entries.accept(ModItems.WOOD_LONG_SPEAR);
        entries.accept(ModItems.STONE_LONG_SPEAR);
        entries.accept(ModItems.COPPER_LONG_SPEAR);
        entries.accept(ModItems.IRON_LONG_SPEAR);
        entries.accept(ModItems.DIAMOND_LONG_SPEAR);
        entries.accept(ModItems.NETHERITE_LONG_SPEAR);
        // Order armor comes before general armor, and within each, the plain variants come before
        // the netherite ones; with 11 sigils and 4 pieces, each call adds up to 44 stacks, 176 in
        // all.
        addOrderArmorVariants(entries, false);
        addOrderArmorVariants(entries, true);
        addGeneralArmorVariants(entries, false);
        addGeneralArmorVariants(entries, true);
        entries.accept(ModItems.ORDER_SIGIL_GOLD);
        entries.accept(ModItems.ORDER_SIGIL_COPPER);
        entries.accept(ModItems.ORDER_SIGIL_IRON);
        entries.accept(ModItems.ORDER_SIGIL_DIAMOND);
        entries.accept(ModItems.ORDER_SIGIL_REDSTONE);
        entries.accept(ModItems.ORDER_SIGIL_AMETHYST);
        entries.accept(ModItems.ORDER_SIGIL_LAPIS);
        entries.accept(ModItems.ORDER_SIGIL_EMERALD);
        entries.accept(ModItems.ORDER_SIGIL_QUARTZ);
        entries.accept(ModItems.ORDER_SIGIL_COAL);
        entries.accept(ModItems.ORDER_SIGIL_NETHERITE);
        entries.accept(ModItems.ORDER_SHIELD_GOLD);
        entries.accept(ModItems.ORDER_SHIELD_COPPER);
        entries.accept(ModItems.ORDER_SHIELD_IRON);
        entries.accept(ModItems.ORDER_SHIELD_DIAMOND);
        entries.accept(ModItems.ORDER_SHIELD_REDSTONE);
        entries.accept(ModItems.ORDER_SHIELD_AMETHYST);
        entries.accept(ModItems.ORDER_SHIELD_LAPIS);
        entries.accept(ModItems.ORDER_SHIELD_EMERALD);
        entries.accept(ModItems.ORDER_SHIELD_QUARTZ);
        entries.accept(ModItems.ORDER_SHIELD_COAL);
        entries.accept(ModItems.ORDER_SHIELD_NETHERITE);
        // OrderStyle.NONE is skipped, so the tab gets one banner stack for each of the other
        // styles, in enum order.
        for (OrderStyle style : OrderStyle.values()) {
            if (style != OrderStyle.NONE) {
                entries.accept(OrderBannerCraftingRecipe.createBanner(style, 1, displayContext.holders()));
            }
        }
        entries.accept(ModItems.POTION_PAYLOAD);
        entries.accept(ModItems.COBBLESTONE_BUNDLE);
        entries.accept(ModItems.EXPLOSIVE_PAYLOAD);
        entries.accept(ModItems.FIRE_PAYLOAD);
        entries.accept(ModBlocks.WHEEL);
        entries.accept(ModBlocks.WICKER_BASKET);
        entries.accept(ModItems.STONE_CANNONBALL);
        entries.accept(ModItems.IRON_CANNONBALL);
        entries.accept(ModItems.HEAVY_IRON_CANNONBALL);
        entries.accept(ModItems.TNT_CANNONBALL);
    }

    /**
     * Builds the piece array on each call and delegates the work; the order helmet, chestplate,
     * leggings, boots sets the order inside each sigil's group.
     */
    private static void addOrderArmorVariants(CreativeModeTab.Output entries, boolean netheriteUpgrade) {
        Item[] sigils = sigils();
        MedievalArmorItem[] armor = {
                ModItems.ORDER_HELMET,
                ModItems.ORDER_CHESTPLATE,
                ModItems.ORDER_LEGGINGS,
                ModItems.ORDER_BOOTS
        };
        addArmorVariants(entries, sigils, armor, netheriteUpgrade);
    }

    /**
     * Same as the order variant but with the general armor pieces, combined with the same eleven
     * sigils.
     */
    private static void addGeneralArmorVariants(CreativeModeTab.Output entries, boolean netheriteUpgrade) {
        Item[] sigils = sigils();
        MedievalArmorItem[] armor = {
                ModItems.GENERAL_HELMET,
                ModItems.GENERAL_CHESTPLATE,
                ModItems.GENERAL_LEGGINGS,
                ModItems.GENERAL_BOOTS
        };
        addArmorVariants(entries, sigils, armor, netheriteUpgrade);
    }

    /**
     * Returns a fresh array on each call, with the sigils in the same order as the standalone
     * sigil entries in fill(), so the armor groups line up with them.
     */
    private static Item[] sigils() {
        return new Item[]{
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
    }

    /**
     * The outer loop runs over sigils, so stacks are grouped by sigil: for 11 sigils and 4 pieces
     * the tab receives the gold helmet, chestplate, leggings and boots, then the same four for
     * copper, and so on.
     */
    private static void addArmorVariants(CreativeModeTab.Output entries, Item[] sigils, MedievalArmorItem[] armor, boolean netheriteUpgrade) {
        for (Item sigilItem : sigils) {
            // One sigil stack is built per sigil and passed to createFromSigil for every piece in
            // the array.
            ItemStack sigil = new ItemStack(sigilItem);
            for (MedievalArmorItem armorItem : armor) {
                ItemStack stack = MedievalArmorItem.createFromSigil(armorItem, sigil);
                if (netheriteUpgrade) {
                    // The upgrade is applied to the stack already built from the sigil, not to a
                    // fresh item.
                    stack = MedievalArmorItem.upgradeToNetherite(stack);
                }
                // Empty results are skipped, so a sigil and piece pair that yields nothing before
                // or after the upgrade adds no entry.
                if (!stack.isEmpty()) {
                    entries.accept(stack);
                }
            }
        }
    }
}
