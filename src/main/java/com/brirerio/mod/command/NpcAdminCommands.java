/*
 * Adds an operator-only npc rank command under the same brirerio root, turning a typed rank word
 * into an NpcRank and writing it to a targeted soldier entity. Brigadier merges this root literal
 * with the one registered by ModCommands, so the guillotine and npc subtrees sit side by side.
 * setRank checks the target type first, then parses the word, and changes the rank and broadcasts
 * the result only when both pass.
 */
package com.brirerio.mod.command;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class NpcAdminCommands {
    private NpcAdminCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("brirerio")
                .then(Commands.literal("npc")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("rank")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("rank", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    builder.suggest("none");
                                                    builder.suggest("captain");
                                                    builder.suggest("general");
                                                    builder.suggest("hauptmann");
                                                    builder.suggest("keiner");
                                                    return builder.buildFuture();
                                                })
                                                .executes(context -> setRank(
                                                        context.getSource(),
                                                        EntityArgument.getEntity(context, "target"),
                                                        StringArgumentType.getString(context, "rank")
                                                )))))));
    }

    private static int setRank(CommandSourceStack source, Entity target, String rankName) {
        // Checked before parsing, so a wrong target gets its own message even when the rank word
        // is also invalid.
        if (!(target instanceof MedievalSoldierEntity soldier)) {
            source.sendFailure(Component.literal("Das Ziel ist kein Medieval-Machinery-Soldat."));
            return 0;
        }

        NpcRank rank = parseRank(rankName);
        if (rank == null) {
            source.sendFailure(Component.literal("Ung\u00fcltiger Rang. Erlaubt: none/keiner, captain/hauptmann, general."));
            return 0;
        }

        soldier.setNpcRank(rank);
        // Broadcast true, so other operators see the change as well.
        source.sendSuccess(() -> Component.literal("NPC-Rang gesetzt: " + soldier.getName().getString() + " -> " + displayName(rank)), true);
        return 1;
    }

    /**
     * Lowercases with Locale.ROOT so matching ignores case and does not depend on the server
     * locale; Hauptmann becomes hauptmann and maps to CAPTAIN. Unknown words and null give null,
     * which setRank reports as a failure.
     */
    private static NpcRank parseRank(String value) {
        if (value == null) {
            return null;
        }

        return switch (value.toLowerCase(Locale.ROOT)) {
            case "none", "keiner", "kein", "normal" -> NpcRank.NONE;
            case "captain", "hauptmann" -> NpcRank.CAPTAIN;
            case "general" -> NpcRank.GENERAL;
            default -> null;
        };
    }

    /**
     * The switch expression has no default, so it must cover every NpcRank constant; adding a rank
     * breaks compilation until a case is added here.
     */
    private static String displayName(NpcRank rank) {
        return switch (rank) {
            case NONE -> "Kein Rang";
            case CAPTAIN -> "Hauptmann";
            case GENERAL -> "General";
        };
    }
}
