// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Binds menu types to the screens the client opens for them. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {
    }

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        if (SCREENS.putIfAbsent(menuType, screenConstructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + menuType);
        }
    }

    /** The screen constructor registered for a menu type, or null (the client reads this). */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> MenuScreens.ScreenConstructor<M, ?> getScreenConstructor(MenuType<? extends M> menuType) {
        return (MenuScreens.ScreenConstructor<M, ?>) SCREENS.get(menuType);
    }
}
