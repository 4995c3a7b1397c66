/*
 * Implements the loader adapter on NeoForge, creating the mod's block entities, opening its menus
 * and forwarding UI and machine-control events to the networking and sync classes. install is the
 * entry point: it registers the single instance with LoaderHooks and sets up a content adapter
 * that writes blocks and items into the built-in registries. Menu methods wrap a block entity or
 * cannon in a MenuProvider and pass openMenu a writer for the extra data sent with the open
 * packet. install must run once, before anything calls LoaderHooks.
 */
package com.brirerio.mod.platform;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.block.workshop.MachineWorkshopBlockEntity;
import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.entity.cannon.CannonMenuAccess;
import com.brirerio.mod.machine.control.MachineControlSync;
import com.brirerio.mod.network.ForgeAdminGuiNetworking;
import com.brirerio.mod.network.ForgeKingdomNetworking;
import com.brirerio.mod.network.ForgeRaidSetupNetworking;
import com.brirerio.mod.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

public final class ForgeLoaderHooks implements LoaderHooks.Adapter {
    /**
     * Must be called exactly once, because LoaderHooks.install throws on a second call, and that
     * happens before content registration is set up.
     */
    public static void install(IEventBus modBus) {
        LoaderHooks.install(new ForgeLoaderHooks());
        ContentRegistration.install(new ContentRegistration.Adapter() {
            @Override
            public void registerBlock(String id, Block block) {
                // Blocks and items go straight into the built-in registries under the mod's
                // namespace via BrireRioCore.id.
                Registry.register(BuiltInRegistries.BLOCK, BrireRioCore.id(id), block);
            }

            @Override
            public void registerItem(String id, Item item) {
                Registry.register(BuiltInRegistries.ITEM, BrireRioCore.id(id), item);
            }
        });
    }

    /**
     * Private so that install is the only place an instance is created.
     */
    private ForgeLoaderHooks() {}

    @Override
    public BlockEntity createWatchpost(BlockPos pos, BlockState state) {
        return new WatchpostBlockEntity(pos, state);
    }

    @Override
    public BlockEntity createMachineWorkshop(BlockPos pos, BlockState state) {
        return new MachineWorkshopBlockEntity(pos, state);
    }

    @Override
    public BlockEntity createGuillotine(BlockPos pos, BlockState state) {
        return new GuillotineBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> guillotineTicker(BlockEntityType<T> type) {
        // Compares by reference with the registered guillotine type; for any other type it returns
        // null, which in Minecraft means the block entity gets no ticker.
        if (type != ModBlockEntities.GUILLOTINE) {
            return null;
        }
        // The cast relies on the type check above, which ties this ticker to guillotine block
        // entities.
        return (world, pos, state, blockEntity) -> GuillotineBlockEntity.tick(world, pos, state,
                (GuillotineBlockEntity) blockEntity);
    }

    @Override
    public void openWatchpost(ServerPlayer player, BlockEntity blockEntity, boolean captureMode) {
        // A block entity of any other class is ignored without opening anything.
        if (!(blockEntity instanceof WatchpostBlockEntity watchpost)) {
            return;
        }
        // captureMode picks the title, the menu and the opening data together; changing one branch
        // without the others would pair a menu with the other mode's buffer contents.
        MenuProvider factory = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return captureMode
                        ? Component.translatable("gui.medieval-machinery.watchpost.capture_title")
                        : watchpost.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player playerEntity) {
                return captureMode
                        ? watchpost.createCaptureMenu(syncId, inventory, playerEntity)
                        : watchpost.createMenu(syncId, inventory, playerEntity);
            }
        };
        // The consumer fills the extra buffer sent to the client with the menu open, written by
        // the same watchpost that built the menu.
        player.openMenu(factory, buf -> {
            if (captureMode) {
                watchpost.writeCaptureScreenOpeningData(player, buf);
            } else {
                watchpost.writeScreenOpeningData(player, buf);
            }
        });
    }

    @Override
    public void openKingdomOnboarding(ServerPlayer player, boolean fromWatchpost) {
        ForgeKingdomNetworking.sendOnboardingSnapshot(player, fromWatchpost);
    }

    @Override
    public void openMachineWorkshop(ServerPlayer player, BlockEntity blockEntity) {
        if (blockEntity instanceof MachineWorkshopBlockEntity workshop) {
            // The BlockPos overload sends the workshop's position as the extra open data, and the
            // workshop itself serves as the MenuProvider.
            player.openMenu(workshop, workshop.getBlockPos());
        }
    }

    @Override
    public void openGuillotineAdmin(ServerPlayer player, BlockPos pos) {
        ForgeAdminGuiNetworking.openFor(player, pos);
    }

    @Override
    public void openRaidSetup(ServerPlayer player, UUID kingdomId, boolean firstVictory) {
        ForgeRaidSetupNetworking.openFor(player, kingdomId, firstVictory);
    }

    @Override
    public void openCannon(ServerPlayer player, AbstractCannonEntity cannon) {
        // The cannon is used through its menu interface; the provider only delegates title, menu
        // creation and opening data to it.
        CannonMenuAccess menu = cannon;
        MenuProvider factory = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return menu.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player playerEntity) {
                return menu.createMenu(syncId, inventory, playerEntity);
            }
        };
        player.openMenu(factory, buf -> menu.writeScreenOpeningData(player, buf));
    }

    @Override
    public void machineControlStarted(ServerPlayer player, AbstractCannonEntity cannon) {
        MachineControlSync.notifyStarted(player, cannon);
    }

    @Override
    public void machineControlStopped(ServerPlayer player, AbstractCannonEntity cannon) {
        MachineControlSync.notifyStopped(player, cannon);
    }

    @Override
    public boolean isModLoaded(String modId) {
        // Asks the loader's mod list directly.
        return ModList.get().isLoaded(modId);
    }
}
