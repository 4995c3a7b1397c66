/*
 * Creates the mod's container menu types as static fields. Each one is registered straight into
 * the built-in menu registry while the class initializes. register() passes all six to
 * RegisteredContent.bindScreens, and reading them there also forces that initialization.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;
import com.brirerio.mod.screen.machine.cannon.FieldCannonScreenHandler;
import com.brirerio.mod.screen.machine.cannon.StationaryCannonScreenHandler;
import com.brirerio.mod.screen.npc.SoldierInventoryScreenHandler;
import com.brirerio.mod.screen.storage.WickerBasketScreenHandler;
import com.brirerio.mod.screen.workshop.MachineWorkshopScreenHandler;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;

public final class ModScreenHandlers {

    /**
     * The soldier factory ignores the network buffer and builds its handler from the id and player
     * inventory alone. The other fields use constructor references, which need a constructor
     * taking the same three factory arguments.
     */
    public static final MenuType<SoldierInventoryScreenHandler> SOLDIER_INVENTORY =
            reg("soldier_inventory",
                    (id, inv, buf) -> new SoldierInventoryScreenHandler(id, inv));

    public static final MenuType<WatchpostScreenHandler> WATCHPOST =
            reg("watchpost", WatchpostScreenHandler::new);

    public static final MenuType<MachineWorkshopScreenHandler> MACHINE_WORKSHOP =
            reg("machine_workshop", MachineWorkshopScreenHandler::new);

    public static final MenuType<StationaryCannonScreenHandler> STATIONARY_CANNON =
            reg("stationary_cannon", StationaryCannonScreenHandler::new);

    public static final MenuType<FieldCannonScreenHandler> FIELD_CANNON =
            reg("field_cannon", FieldCannonScreenHandler::new);

    public static final MenuType<WickerBasketScreenHandler> WICKER_BASKET =
            reg("wicker_basket", WickerBasketScreenHandler::new);

    private ModScreenHandlers() {
    }

    /**
     * Wraps the factory with NeoForge's IMenuTypeExtension.create, whose factory also receives an
     * extra data buffer when the menu is opened. The result is registered under the id path passed
     * through BrireRioCore.id.
     */
    private static <T extends AbstractContainerMenu> MenuType<T> reg(String id, IContainerFactory<T> factory) {
        return Registry.register(BuiltInRegistries.MENU, BrireRioCore.id(id),
                IMenuTypeExtension.create(factory));
    }

    /**
     * bindScreens receives the six fields in this order. A new menu field is not bound unless it
     * is also listed here.
     */
    public static void register() {
        RegisteredContent.bindScreens(
                SOLDIER_INVENTORY, WATCHPOST, MACHINE_WORKSHOP,
                STATIONARY_CANNON, FIELD_CANNON, WICKER_BASKET
        );
        BrireRioCore.LOGGER.info("Registering Forge screen handlers for Medieval Machinery");
    }
}
