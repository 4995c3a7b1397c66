package com.brirerio.mod.forge;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Both hooks have empty bodies here. Calling them registers no listeners and no commands.
 */
public final class ForgeDevelopmentFeatures {
    private ForgeDevelopmentFeatures() {
    }

    public static void register() {
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    }
}
