/*
 * Reports whether the mod with id "bettercombat" is loaded, using NeoForge's mod list.
 */
package com.brirerio.mod.client.compat;

import net.neoforged.fml.ModList;

public final class CombatModCompat {
    private CombatModCompat() {
    }

    public static boolean betterCombatLoaded() {
        return ModList.get().isLoaded("bettercombat");
    }
}
