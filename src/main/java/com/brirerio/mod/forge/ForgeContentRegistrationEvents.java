/*
 * Routes RegisterEvent, which NeoForge posts once for each registry, to the mod's registration
 * method for that registry. install() must be given the mod event bus, because RegisterEvent is
 * posted there. The else-if chain compares the event's registry key and calls at most one method
 * per event; registries that are not listed fall through and do nothing. Only one branch can
 * match, so the order of the branches does not set the order in which the registries are filled.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.item.MedievalArmorMaterials;
import com.brirerio.mod.recipe.ModRecipes;
import com.brirerio.mod.registry.ModBannerPatterns;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModEntities;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.registry.ModScreenHandlers;
import com.brirerio.mod.registry.ModStatusEffects;
import com.brirerio.mod.registry.ModVillagers;
import com.brirerio.mod.sound.ModSounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ForgeContentRegistrationEvents {
    private ForgeContentRegistrationEvents() {
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(ForgeContentRegistrationEvents::onRegister);
    }

    private static void onRegister(RegisterEvent event) {
        ResourceKey<? extends Registry<?>> key = event.getRegistryKey();
        if (key.equals(Registries.POINT_OF_INTEREST_TYPE)) {
            ModVillagers.registerPois();
        } else if (key.equals(Registries.VILLAGER_PROFESSION)) {
            ModVillagers.registerProfessions();
        } else if (key.equals(Registries.BLOCK)) {
            ModBlocks.register();
        } else if (key.equals(Registries.ARMOR_MATERIAL)) {
            MedievalArmorMaterials.register();
        } else if (key.equals(Registries.ITEM)) {
            ModItems.register();
        } else if (key.equals(Registries.MOB_EFFECT)) {
            ModStatusEffects.register();
        } else if (key.equals(Registries.ENTITY_TYPE)) {
            ModEntities.register();
        } else if (key.equals(Registries.MENU)) {
            ModScreenHandlers.register();
        } else if (key.equals(Registries.BANNER_PATTERN)) {
            ModBannerPatterns.register();
        } else if (key.equals(Registries.RECIPE_TYPE)) {
            // Recipe types and recipe serializers are separate registries, so ModRecipes is
            // entered twice, once for each event.
            ModRecipes.registerTypes();
        } else if (key.equals(Registries.RECIPE_SERIALIZER)) {
            ModRecipes.registerSerializers();
        } else if (key.equals(Registries.BLOCK_ENTITY_TYPE)) {
            ModBlockEntities.register();
        } else if (key.equals(Registries.SOUND_EVENT)) {
            ModSounds.register();
        }
    }
}
