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
                Commands.m_82127_("brirerio")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("test")
                                .then(Commands.m_82127_("disableSlimes")
                                        .executes(context -> setSlimes(context.getSource(), true)))
                                .then(Commands.m_82127_("enableSlimes")
                                        .executes(context -> setSlimes(context.getSource(), false)))
                                .then(Commands.m_82127_("slimeStatus")
                                        .executes(context -> showStatus(context.getSource())))
                        )
        );
    }

    private static int setSlimes(CommandSourceStack source, boolean disabled) {
        ServerLevel world = source.m_81372_();
        SlimeSpawnTestState.get(world).setSlimesDisabled(disabled);
        source.m_288197_(() -> Component.m_237113_(disabled
                ? "Slimes sind für diese Dimension deaktiviert."
                : "Slimes sind für diese Dimension wieder aktiviert."), true);
        return 1;
    }

    private static int showStatus(CommandSourceStack source) {
        boolean disabled = SlimeSpawnTestState.get(source.m_81372_()).areSlimesDisabled();
        source.m_288197_(() -> Component.m_237113_("Slime-Sperre: " + (disabled ? "AKTIV" : "AUS")), false);
        return 1;
    }
}
