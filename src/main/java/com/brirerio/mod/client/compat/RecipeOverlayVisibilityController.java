/*
 * Hides EMI's recipe overlay while a watchpost, command overlay or soldier inventory screen opens,
 * and restores the earlier setting when any other screen opens. EMI's config is reached by
 * reflection, so if EMI is missing or shaped differently, nothing changes.
 */
package com.brirerio.mod.client.compat;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.garrison.WatchpostScreen;
import com.brirerio.mod.client.npc.SoldierInventoryScreen;

import java.lang.reflect.Field;

import net.minecraft.client.gui.screens.Screen;

public final class RecipeOverlayVisibilityController {
    /**
     * Null means nothing is saved; otherwise it holds the enabled value seen before suppression
     * began.
     */
    private static Boolean savedEmiEnabled;

    private RecipeOverlayVisibilityController() {
    }

    public static void onScreenChanging(Screen nextScreen) {
        setEmiSuppressed(usesFullCommandLayout(nextScreen));
    }

    private static boolean usesFullCommandLayout(Screen screen) {
        return screen instanceof WatchpostScreen
                || screen instanceof CommandOverlayScreen
                || screen instanceof SoldierInventoryScreen;
    }

    private static void setEmiSuppressed(boolean suppress) {
        try {
            Class<?> configClass = Class.forName(
                    "dev.emi.emi.config.EmiConfig",
                    false,
                    RecipeOverlayVisibilityController.class.getClassLoader()
            );

            Field enabled = configClass.getField("enabled");

            if (suppress) {
                // Only the first of consecutive suppressions saves, so moving between two command
                // screens keeps the original value, not the false written here.
                if (savedEmiEnabled == null) {
                    savedEmiEnabled = enabled.getBoolean(null);
                }

                enabled.setBoolean(null, false);
            } else if (savedEmiEnabled != null) {
                enabled.setBoolean(null, savedEmiEnabled);
                savedEmiEnabled = null;
            }
        } catch (ClassNotFoundException ignored) {
            // EMI is not installed.
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // EMI's config does not have the expected shape; leave it untouched.
        }
    }
}
