/*
 * Starts the mod on NeoForge. The constructor receives the mod event bus, installs the loader
 * hooks, registers config, content registration and creative tabs, then attaches two listeners
 * that run later when the bus posts their events. One listener registers every network payload
 * family on a registrar with protocol version "1". The other, at common setup, queues the
 * registration of commands, punishment and carry managers and the server, castle, tax, screen and
 * guillotine integrations as deferred work. Within each method, calls run in the order written.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.execution.DeferredExecutionCommands;
import com.brirerio.mod.execution.GuillotinePunishmentManager;
import com.brirerio.mod.integration.ForgeCastleCaptureIntegration;
import com.brirerio.mod.integration.ForgeGuillotineInteractionIntegration;
import com.brirerio.mod.integration.ForgeScreenOpeningIntegration;
import com.brirerio.mod.integration.ForgeServerIntegration;
import com.brirerio.mod.integration.ForgeTaxSystemIntegration;
import com.brirerio.mod.network.ForgeAdminGuiNetworking;
import com.brirerio.mod.network.ForgeKingdomNetworking;
import com.brirerio.mod.network.ForgeMachineControlNetworking;
import com.brirerio.mod.network.ForgeRaidSetupNetworking;
import com.brirerio.mod.network.ForgeSoldierCommandNetworking;
import com.brirerio.mod.network.ForgeSoldierNetworking;
import com.brirerio.mod.network.ForgeSpearCombatNetworking;
import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.network.ForgeWickerBasketCarryNetworking;
import com.brirerio.mod.platform.ForgeLoaderHooks;
import com.brirerio.mod.storage.ForgeWickerBasketCarryManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BrireRioForge.MOD_ID)
public final class BrireRioForge {
    public static final String MOD_ID = "medieval_machinery";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public BrireRioForge(IEventBus modBus) {
        LOGGER.info("Initializing Medieval Machinery (NeoForge bootstrap)");
        ForgeLoaderHooks.install(modBus);
        BrireRioConfig.register();
        ForgeContentRegistrationEvents.install(modBus);
        ForgeCreativeTabs.register(modBus);
        // Only the listener is attached here; onCommonSetup and registerPayloads run later, when
        // the loader posts their events on this bus.
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::registerPayloads);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the payload protocol version, so client and server must report the same
        // value to exchange these payloads; every networking class below registers on this one
        // registrar.
        PayloadRegistrar registrar = event.registrar("1");
        ForgeMachineControlNetworking.register(registrar);
        ForgeSpearCombatNetworking.register(registrar);
        ForgeKingdomNetworking.register(registrar);
        ForgeAdminGuiNetworking.register(registrar);
        ForgeRaidSetupNetworking.register(registrar);
        ForgeSoldierCommandNetworking.register(registrar);
        ForgeSoldierNetworking.register(registrar);
        ForgeWatchpostNetworking.register(registrar);
        ForgeWickerBasketCarryNetworking.register(registrar);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the block, so these registrations run as queued setup work rather
        // than directly in the setup event handler.
        event.enqueueWork(() -> {
            LOGGER.info("Completing Medieval Machinery NeoForge runtime bootstrap");
            DeferredExecutionCommands.register();
            GuillotinePunishmentManager.register();
            ForgeCommandEvents.register();
            ForgeDevelopmentFeatures.register();
            ForgeServerIntegration.register();
            ForgeCastleCaptureIntegration.register();
            ForgeTaxSystemIntegration.register();
            ForgeScreenOpeningIntegration.register();
            ForgeGuillotineInteractionIntegration.register();
            ForgeWickerBasketCarryManager.register();
        });
    }
}
