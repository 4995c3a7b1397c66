/*
 * Wires the mod's chat commands into the game: register() adds a listener on the NeoForge game
 * bus, and when RegisterCommandsEvent fires, the listener hands the same dispatcher to five
 * registrars in turn, with the development test commands added last. register() has to run before
 * commands are built, or the listener misses the event.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.command.KingdomCommands;
import com.brirerio.mod.command.ModCommands;
import com.brirerio.mod.command.NpcAdminCommands;
import com.brirerio.mod.npc.organization.DragonKnightRaidCommands;
import com.brirerio.mod.registry.ModEntities;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ForgeCommandEvents {
    private ForgeCommandEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ForgeCommandEvents::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
        KingdomCommands.register(event.getDispatcher());
        NpcAdminCommands.register(event.getDispatcher());
        DragonKnightRaidCommands.register(event.getDispatcher(), ModEntities.SOLDIER);
        ForgeDevelopmentFeatures.registerCommands(event.getDispatcher());
    }
}
