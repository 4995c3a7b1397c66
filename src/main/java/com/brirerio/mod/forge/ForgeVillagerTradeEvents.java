/*
 * Adds trades for three mod professions when NeoForge builds villager trades. Events for any other
 * profession return early. Otherwise ModVillagerTradeDefinitions.register is handed a callback
 * that fills the event's per-level trade list only for the profession that matches the event.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.registry.ModVillagerTradeDefinitions;
import com.brirerio.mod.registry.ModVillagers;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

@EventBusSubscriber(modid = BrireRioForge.MOD_ID)
public final class ForgeVillagerTradeEvents {
    private ForgeVillagerTradeEvents() {
    }

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (event.getType() != ModVillagers.EXECUTIONER
                && event.getType() != ModVillagers.MACHINE_ENGINEER
                && event.getType() != ModVillagers.ROYAL_ARMORER) {
            return;
        }
        ModVillagerTradeDefinitions.register(ModVillagers.EXECUTIONER, ModVillagers.MACHINE_ENGINEER, ModVillagers.ROYAL_ARMORER, (profession, level, setup) -> {
            // Trades go into the list for that villager level, and only when the callback's
            // profession matches this event.
            if (event.getType() == profession) setup.accept(event.getTrades().get(level));
        });
    }
}
