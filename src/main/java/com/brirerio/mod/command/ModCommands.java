/*
 * Registers the guillotine chat commands under the brirerio root and runs them against guillotine
 * block entities near the command source. Each handler scans a box around the source position and
 * picks the guillotine block entity at the smallest squared distance. Seat and release repeat that
 * scan inline, adding their own checks, while the executioner branch uses the shared finder.
 * Handlers report through the source's success or failure messages and return 1 on success and 0
 * on failure, which Brigadier passes back as the command result.
 */
package com.brirerio.mod.command;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ModCommands {
    /**
     * Radius used when the optional radius argument is left out; typed radii are limited to 1
     * through 32 by the integer argument type, while the vertical search stays fixed at three
     * blocks up and down.
     */
    private static final int DEFAULT_RADIUS = 8;

    private ModCommands() {
    }

    /**
     * Each radius-taking command is built twice, once without the radius argument using
     * DEFAULT_RADIUS and once with it, so both the short and long form execute. The executioner
     * branch either toggles, passing null as the desired state, or sets an explicit boolean, each
     * with the same optional radius.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("brirerio")
                // Hilfe und Henker-Umschalter sind ohne Berechtigung nutzbar; seat/release erfordern Stufe 2.
                .then(Commands.literal("guillotine")
                        .then(Commands.literal("help")
                                .executes(context -> showHelp(context.getSource())))
                        .then(Commands.literal("seat")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> seatPlayer(context.getSource(), EntityArgument.getPlayer(context, "player"), DEFAULT_RADIUS))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(context -> seatPlayer(context.getSource(), EntityArgument.getPlayer(context, "player"), IntegerArgumentType.getInteger(context, "radius"))))))
                        .then(Commands.literal("release")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> releasePlayer(context.getSource(), EntityArgument.getPlayer(context, "player"), DEFAULT_RADIUS))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(context -> releasePlayer(context.getSource(), EntityArgument.getPlayer(context, "player"), IntegerArgumentType.getInteger(context, "radius"))))))
                        .then(Commands.literal("executioner")
                                .then(Commands.literal("toggle")
                                        .executes(context -> setExecutionerEnabled(context.getSource(), DEFAULT_RADIUS, null))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(context -> setExecutionerEnabled(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), null))))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> setExecutionerEnabled(context.getSource(), DEFAULT_RADIUS, BoolArgumentType.getBool(context, "enabled")))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(context -> setExecutionerEnabled(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), BoolArgumentType.getBool(context, "enabled"))))))));
    }

    /**
     * Always returns 1 and sends every line only to the caller with broadcast false, so nothing is
     * shared with other operators.
     */
    private static int showHelp(CommandSourceStack source) {
        // Uebersetzbarer Titel fuer echte Minecraft-Sprachen.
        source.sendSuccess(() -> Component.translatable("command.brirerio.help.title"), false);

        // Normale Chatzeilen bleiben direkt lesbar.
        source.sendSuccess(() -> Component.literal("Rechtsklick: In eine freie Guillotine legen."), false);
        source.sendSuccess(() -> Component.literal("Shift + Rechtsklick: Guillotine ausl\u00f6sen."), false);
        source.sendSuccess(() -> Component.literal("OP + Holzschwert + Shift + Rechtsklick: Admin-GUI \u00f6ffnen."), false);
        source.sendSuccess(() -> Component.literal("/brirerio guillotine seat <Spieler> [Radius] - Spieler gesperrt hineinsetzen."), false);
        source.sendSuccess(() -> Component.literal("/brirerio guillotine release <Spieler> [Radius] - Spieler durch einen Admin freigeben."), false);
        source.sendSuccess(() -> Component.literal("Eigene Befehle: %player%, %Player%, %player_uuid%, %world%, %x%, %y%, %z%."), false);

        return 1;
    }

    private static int setExecutionerEnabled(CommandSourceStack source, int radius, Boolean enabled) {
        GuillotineBlockEntity guillotine = findNearestGuillotine(source, radius);

        if (guillotine == null) {
            // Returns 0, and the radius is passed into the translated message so the caller sees
            // which range was searched.
            source.sendFailure(Component.translatable("command.brirerio.no_guillotine", radius));
            return 0;
        }

        // A null enabled means toggle; the reply uses the value returned by the guillotine call
        // rather than the argument.
        boolean newValue = enabled == null
                ? guillotine.toggleExecutionerEnabled()
                : guillotine.setExecutionerEnabled(enabled);

        // Sent to the caller only, unlike seat and release, which broadcast their success.
        source.sendSuccess(() -> Component.translatable(
                "command.brirerio.executioner.changed",
                newValue
                        ? Component.translatable("gui.brirerio.on")
                        : Component.translatable("gui.brirerio.off"),
                guillotine.getDisplayName()
        ), false);

        return 1;
    }

    /**
     * Scans every position in a box of (2·radius+1) by 7 by (2·radius+1) blocks centred on the
     * source; with the default radius of 8 that is 17·7·17 = 2023 lookups, and at 32 it is 65·7·65
     * = 29575. Returns null when no guillotine block entity lies in the box.
     */
    private static GuillotineBlockEntity findNearestGuillotine(CommandSourceStack source, int radius) {
        BlockPos center = BlockPos.containing(source.getPosition());
        GuillotineBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // checkPos is only read inside the loop and never stored, which matters because
        // betweenClosed hands out a reused mutable position.
        for (BlockPos checkPos : BlockPos.betweenClosed(
                center.offset(-radius, -3, -radius),
                center.offset(radius, 3, radius)
        )) {
            if (source.getLevel().getBlockEntity(checkPos) instanceof GuillotineBlockEntity guillotine) {
                // Squared distance is enough for comparing because it keeps the same order without
                // a square root; a guillotine 3 east and 4 north of the centre gives 9 + 16 = 25.
                double distance = checkPos.distSqr(center);

                // Strict less-than keeps the first one found when two guillotines are equally
                // distant, so ties follow the iteration order of the box.
                if (distance < nearestDistance) {
                    nearest = guillotine;
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }

    /**
     * Unlike seat, the search only counts guillotines occupied by this player's UUID, so a nearer
     * empty or differently occupied guillotine does not hide the right one.
     */
    private static int releasePlayer(CommandSourceStack source, ServerPlayer player, int radius) {
        BlockPos center = BlockPos.containing(source.getPosition());
        GuillotineBlockEntity occupiedGuillotine = null;
        double nearestDistance = Double.MAX_VALUE;

        for (BlockPos checkPos : BlockPos.betweenClosed(
                center.offset(-radius, -3, -radius),
                center.offset(radius, 3, radius)
        )) {
            if (source.getLevel().getBlockEntity(checkPos) instanceof GuillotineBlockEntity guillotine && guillotine.isOccupiedBy(player.getUUID())) {
                double distance = checkPos.distSqr(center);
                if (distance < nearestDistance) {
                    occupiedGuillotine = guillotine;
                    nearestDistance = distance;
                }
            }
        }

        if (occupiedGuillotine == null) {
            source.sendFailure(Component.literal("Im Umkreis von " + radius + " Bl\u00f6cken wurde keine Guillotine mit diesem Spieler gefunden."));
            return 0;
        }

        // When releaseOccupant returns false the handler stops before any success message or
        // player notice.
        if (!occupiedGuillotine.releaseOccupant()) {
            source.sendFailure(Component.literal("Der Spieler konnte nicht freigegeben werden."));
            return 0;
        }

        // Broadcast true, so the success is shared with other operators; the released player then
        // gets a separate direct message.
        source.sendSuccess(() -> Component.translatable(
                "command.brirerio.release.success",
                player.getGameProfile().getName()
        ), true);

        player.displayClientMessage(Component.literal("Du wurdest durch einen Admin aus der Guillotine freigegeben."), false);
        return 1;
    }

    /**
     * Picks the nearest guillotine regardless of occupancy; if that one is taken the command fails
     * instead of falling back to a farther free one.
     */
    private static int seatPlayer(CommandSourceStack source, ServerPlayer player, int radius) {
        BlockPos center = BlockPos.containing(source.getPosition());
        GuillotineBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (BlockPos checkPos : BlockPos.betweenClosed(center.offset(-radius, -3, -radius), center.offset(radius, 3, radius))) {
            if (source.getLevel().getBlockEntity(checkPos) instanceof GuillotineBlockEntity guillotine) {
                double distance = checkPos.distSqr(center);
                if (distance < nearestDistance) {
                    nearest = guillotine;
                    nearestDistance = distance;
                }
            }
        }

        if (nearest == null) {
            source.sendFailure(Component.literal("Keine Guillotine im Umkreis von " + radius + " Bl\u00f6cken gefunden."));
            return 0;
        }

        // Occupancy is checked before occupy so the caller gets a specific message; occupy can
        // still refuse, which the next check handles.
        if (!nearest.isEmpty()) {
            source.sendFailure(Component.literal("Die n\u00e4chste Guillotine ist bereits belegt."));
            return 0;
        }

        if (!nearest.occupy(player.getUUID())) {
            source.sendFailure(Component.literal("Der Spieler konnte nicht in die Guillotine gesetzt werden."));
            return 0;
        }

        // lockOccupant is reached only once occupy has returned true, so a failed seat never locks
        // the guillotine.
        nearest.lockOccupant();

        // The broadcast names the player by game profile name, and the seated player is then told
        // directly.
        source.sendSuccess(() -> Component.translatable("command.brirerio.seat.success", player.getGameProfile().getName()), true);
        player.displayClientMessage(Component.literal("Du wurdest durch einen Admin in der Guillotine fixiert."), false);
        return 1;
    }
}
