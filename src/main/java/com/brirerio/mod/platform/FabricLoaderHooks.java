/*
 * Fabric side of the mod's loader abstraction. install registers this instance with LoaderHooks
 * and adds a ContentRegistration adapter that puts blocks and items into the vanilla registries
 * under BrireRioCore ids. The hook methods create block entities and open screens through
 * FabricOpeningData factories, whose extra opening data the watchpost or cannon writes itself.
 * Raid setup, onboarding, guillotine admin and machine-control notices are passed straight to the
 * matching networking classes.
 */
package com.brirerio.mod.platform;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.block.workshop.MachineWorkshopBlockEntity;
import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.entity.cannon.CannonMenuAccess;
import com.brirerio.mod.network.AdminGuiNetworking;
import com.brirerio.mod.network.FabricOpeningData;
import com.brirerio.mod.network.KingdomNetworking;
import com.brirerio.mod.network.MachineControlNetworking;
import com.brirerio.mod.network.RaidSetupNetworking;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;

import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_5558;
import net.minecraft.class_7923;

public final class FabricLoaderHooks implements LoaderHooks.Adapter {
    /**
     * Installs two adapters: this instance for the loader hooks, and an anonymous one for content
     * registration.
     */
    public static void install() {
        LoaderHooks.install(new FabricLoaderHooks());
        ContentRegistration.install(new ContentRegistration.Adapter() {
            @Override
            public void registerBlock(String path, class_2248 block) {
                // Each path is namespaced by BrireRioCore.id. Registering the same path
                // twice in one registry is not allowed.
                class_2378.method_10230(class_7923.field_41175, BrireRioCore.id(path), block);
            }

            @Override
            public void registerItem(String path, class_1792 item) {
                // Items use the same namespacing as blocks. A block and its item may share a path
                // because they live in different registries.
                class_2378.method_10230(class_7923.field_41178, BrireRioCore.id(path), item);
            }
        });
    }

    /**
     * Private, so the only instance is the one install creates.
     */
    private FabricLoaderHooks() {}

    @Override
    public class_2586 createWatchpost(class_2338 pos, class_2680 state) {
        return new WatchpostBlockEntity(pos, state);
    }

    @Override
    public class_2586 createMachineWorkshop(class_2338 pos, class_2680 state) {
        return new MachineWorkshopBlockEntity(pos, state);
    }

    @Override
    public class_2586 createGuillotine(class_2338 pos, class_2680 state) {
        return new GuillotineBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> guillotineTicker(class_2591<T> type) {
        // Any block entity type other than GUILLOTINE gets no ticker. The cast in the returned
        // lambda relies on this check.
        if (type != ModBlockEntities.GUILLOTINE) {
            return null;
        }
        return (world, pos, state, blockEntity) ->
                GuillotineBlockEntity.tick(world, pos, state, (GuillotineBlockEntity) blockEntity);
    }

    @Override
    public void openWatchpost(class_3222 player, class_2586 blockEntity, boolean captureMode) {
        // Any other block entity is ignored and no screen opens.
        if (!(blockEntity instanceof WatchpostBlockEntity watchpost)) {
            return;
        }
        player.method_17355(new FabricOpeningData() {
            public class_2561 method_5476() {
                // In capture mode the title is a fixed translated key. Otherwise it is the
                // watchpost's own display name.
                return captureMode
                        ? class_2561.method_43471("gui.medieval-machinery.watchpost.capture_title")
                        : watchpost.method_5476();
            }

            public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 playerEntity) {
                // The same captureMode goes to the menu, so the server menu agrees with the title
                // and the opening data.
                return new WatchpostScreenHandler(syncId, playerInventory, watchpost, captureMode);
            }

            @Override
            public void writeScreenOpeningData(class_3222 serverPlayer, class_2540 buf) {
                // The client reads whatever this writer produced, so the capture screen factory
                // and the watchpost must each match the client screen for their mode.
                if (captureMode) {
                    watchpost.captureScreenFactory().writeScreenOpeningData(serverPlayer, buf);
                } else {
                    watchpost.writeScreenOpeningData(serverPlayer, buf);
                }
            }
        });
    }

    @Override
    public void openKingdomOnboarding(class_3222 player, boolean fromWatchpost) {
        KingdomNetworking.sendOnboardingSnapshot(player, fromWatchpost);
    }

    @Override
    public void openMachineWorkshop(class_3222 player, class_2586 blockEntity) {
        // The workshop block entity itself acts as the screen factory. Any other type is ignored.
        if (blockEntity instanceof MachineWorkshopBlockEntity workshop) {
            player.method_17355(workshop);
        }
    }

    @Override
    public void openGuillotineAdmin(class_3222 player, class_2338 blockPos) {
        AdminGuiNetworking.openFor(player, blockPos);
    }

    @Override
    public void openRaidSetup(class_3222 player, UUID startingKingdomId, boolean firstVictory) {
        RaidSetupNetworking.openFor(player, startingKingdomId, firstVictory);
    }

    @Override
    public void openCannon(class_3222 player, AbstractCannonEntity cannon) {
        // Seen through CannonMenuAccess, the cannon supplies the name, the menu and the opening
        // data to the anonymous factory below.
        CannonMenuAccess menu = cannon;
        player.method_17355(new FabricOpeningData() {
            public class_2561 method_5476() {
                return menu.method_5476();
            }

            public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 playerEntity) {
                return menu.createMenu(syncId, playerInventory, playerEntity);
            }

            @Override
            public void writeScreenOpeningData(class_3222 serverPlayer, class_2540 buf) {
                menu.writeScreenOpeningData(serverPlayer, buf);
            }
        });
    }

    @Override
    public void machineControlStarted(class_3222 player, AbstractCannonEntity cannon) {
        MachineControlNetworking.notifyStarted(player, cannon);
    }

    @Override
    public void machineControlStopped(class_3222 player, AbstractCannonEntity cannon) {
        MachineControlNetworking.notifyStopped(player, cannon);
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
