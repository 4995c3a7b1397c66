/*
 * Registers an operator-only "/brirerio test" command group that turns a per-dimension slime block
 * on or off and reports it, keeping the flag in SlimeSpawnTestState. Each handler looks up that
 * state from the level of the command source, so one dimension's setting leaves the others
 * unchanged.
 */
package com.brirerio.mod.command;

import com.brirerio.mod.test.SlimeSpawnTestState;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class TestCommands {
    private TestCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("brirerio")
                        // The requirement sits on "test": the "brirerio" root merges with the other
                        // trees' root, which keeps that root's own requirement.
                        .then(Commands.literal("test")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("disableSlimes")
                                        .executes(context -> setSlimes(context.getSource(), true)))
                                .then(Commands.literal("enableSlimes")
                                        .executes(context -> setSlimes(context.getSource(), false)))
                                .then(Commands.literal("slimeStatus")
                                        .executes(context -> showStatus(context.getSource())))
                        )
        );
    }

    /**
     * The disabled argument is true for disableSlimes and false for enableSlimes. Passing true to
     * sendSuccess lets the change also be broadcast to other operators, so they see it.
     */
    private static int setSlimes(CommandSourceStack source, boolean disabled) {
        ServerLevel world = source.getLevel();
        SlimeSpawnTestState.get(world).setSlimesDisabled(disabled);
        source.sendSuccess(() -> Component.literal(disabled
                ? "Slimes sind für diese Dimension deaktiviert."
                : "Slimes sind für diese Dimension wieder aktiviert."), true);
        return 1;
    }

    /**
     * The status query passes false to sendSuccess, so only the caller sees the reply. It returns
     * 1, like setSlimes, as the Brigadier success count.
     */
    private static int showStatus(CommandSourceStack source) {
        boolean disabled = SlimeSpawnTestState.get(source.getLevel()).areSlimesDisabled();
        source.sendSuccess(() -> Component.literal("Slime-Sperre: " + (disabled ? "AKTIV" : "AUS")), false);
        return 1;
    }
}
