package com.brirerio.mod.forge;

import com.brirerio.mod.command.TestCommands;
import com.brirerio.mod.test.TestWorldSpawnControl;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Development features: the slime removal on entity join and the /brirerio test commands.
 */
public final class ForgeDevelopmentFeatures {
    private ForgeDevelopmentFeatures() {
    }

    public static void register() {
        TestWorldSpawnControl.register();
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        TestCommands.register(dispatcher);
    }
}
