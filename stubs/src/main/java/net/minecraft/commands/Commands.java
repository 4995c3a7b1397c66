// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The server's command tree; building it posts RegisterCommandsEvent so mods add their commands. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Say, ban, pardon and kill are registered whatever the selection, whereas the game
        // registers its whole command set and adds ban and pardon only when the selection includes
        // dedicated servers.
        registerVanillaCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    /** The few game commands this mod runs itself (through performPrefixedCommand). */
    private void registerVanillaCommands() {
        // The game takes a signed chat message argument and broadcasts it as chat of the say type;
        // here a plain string goes out as a system message.
        dispatcher.register(literal("say").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    Component text = Component.literal("[" + source.getTextName() + "] " + StringArgumentType.getString(ctx, "message"));
                    source.getServer().getPlayerList().broadcastSystemMessage(text, false);
                    return 1;
                })));
        // ban NAME [reason]: the named player is put on the ban list and disconnected when online.
        dispatcher.register(literal("ban").requires(s -> s.hasPermission(LEVEL_ADMINS))
                .then(argument("targets", StringArgumentType.word())
                        .executes(ctx -> ban(ctx.getSource(), StringArgumentType.getString(ctx, "targets"), null))
                        .then(argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> ban(ctx.getSource(), StringArgumentType.getString(ctx, "targets"),
                                        StringArgumentType.getString(ctx, "reason"))))));
        dispatcher.register(literal("pardon").requires(s -> s.hasPermission(LEVEL_ADMINS))
                .then(argument("targets", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "targets");
                    if (bannedNames.remove(name.toLowerCase(java.util.Locale.ROOT)) == null) {
                        ctx.getSource().sendFailure(Component.translatable("commands.pardon.failed"));
                        return 0;
                    }
                    ctx.getSource().sendSuccess(() -> Component.translatable("commands.pardon.success", name), true);
                    return 1;
                })));
        // kill TARGETS: each entity dies as from damage (LivingEntity.kill), so death handling runs.
        dispatcher.register(literal("kill").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.entities()).executes(ctx -> {
                    java.util.Collection<? extends net.minecraft.world.entity.Entity> targets =
                            net.minecraft.commands.arguments.EntityArgument.getEntities(ctx, "targets");
                    for (net.minecraft.world.entity.Entity target : targets) {
                        target.kill();
                    }
                    if (targets.size() == 1) {
                        Component name = targets.iterator().next().getDisplayName();
                        ctx.getSource().sendSuccess(() -> Component.translatable("commands.kill.success.single", name), true);
                    } else {
                        ctx.getSource().sendSuccess(() -> Component.translatable("commands.kill.success.multiple", targets.size()), true);
                    }
                    return targets.size();
                })));
    }

    /** Banned player names (lower case) with their reasons. */
    private final java.util.Map<String, String> bannedNames = new java.util.LinkedHashMap<>();

    private int ban(CommandSourceStack source, String name, String reason) {
        String why = reason == null ? "Banned by an operator." : reason;
        if (bannedNames.containsKey(name.toLowerCase(java.util.Locale.ROOT))) {
            source.sendFailure(Component.translatable("commands.ban.failed"));
            return 0;
        }
        // Bans live only in this map, keyed by lower-case name, whereas the game resolves game
        // profiles and writes them to the server's ban list.
        bannedNames.put(name.toLowerCase(java.util.Locale.ROOT), why);
        source.sendSuccess(() -> Component.translatable("commands.ban.success", name, why), true);
        net.minecraft.server.level.ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(name);
        if (online != null) {
            online.connection.disconnect(Component.translatable("multiplayer.disconnect.banned"));
        }
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (a leading '/' is dropped); errors are reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse;
        try {
            parse = dispatcher.parse(command, source);
        } catch (RuntimeException e) {
            // a failing requirement check; reported like a failing command
            e.printStackTrace();
            source.sendFailure(Component.translatable("command.failed"));
            return;
        }
        performCommand(parse, command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(fromMessage(e.getRawMessage()));
            // The input up to the error (last 10 characters), the rest of the input, then the marker.
            String input = e.getInput();
            if (input != null && e.getCursor() >= 0) {
                int cursor = Math.min(input.length(), e.getCursor());
                String shown = (cursor > CommandSyntaxException.CONTEXT_AMOUNT ? "..." : "")
                        + input.substring(Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT), cursor)
                        + input.substring(cursor) + "<--[HERE]";
                // The game styles the failing part red and underlined, suggests the command on
                // click and appends a translatable marker; here it is one plain literal.
                source.sendFailure(Component.literal(shown));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.translatable("command.failed"));
        }
    }

    static Component fromMessage(Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
        }
    }
}
