/*
 * Registers the /brirerio raid subcommands (setup, start with a strength, stop, status, config)
 * and /brirerio castle member add/remove, and also lets the castle and army services register
 * their own commands on the same dispatcher. Most handlers find the castle nearest the command
 * source and call the raid service, schedule, settings or garrison manager. Each handler returns 1
 * on success and 0 after sending a failure message, except a few cases noted below. The config
 * handlers first require a player who belongs to a kingdom other than the dragon knights' system
 * kingdom.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.platform.LoaderHooks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

public final class DragonKnightRaidCommands {
    private DragonKnightRaidCommands() {}

    /**
     * Only start, stop and status require permission level 2; setup, config and castle member are
     * open to any source and run their own checks in the handlers. A bare `start` means SMALL, and
     * Brigadier rejects ammo levels outside 0 to 2 before the handler runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, EntityType<MedievalSoldierEntity> soldierType) {
        dispatcher.register(Commands.literal("brirerio")
                .then(Commands.literal("raid")
                        .then(Commands.literal("setup")
                                .executes(ctx -> setup(ctx.getSource()))
                        )
                        .then(Commands.literal("start")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> start(ctx.getSource(), soldierType, DragonKnightRaidService.Strength.SMALL))
                        .then(Commands.literal("small").executes(ctx ->
                                start(ctx.getSource(), soldierType, DragonKnightRaidService.Strength.SMALL)))
                        .then(Commands.literal("medium").executes(ctx ->
                                start(ctx.getSource(), soldierType, DragonKnightRaidService.Strength.MEDIUM)))
                        .then(Commands.literal("strong").executes(ctx ->
                                start(ctx.getSource(), soldierType, DragonKnightRaidService.Strength.STRONG)))
                        .then(Commands.literal("siege").executes(ctx ->
                                start(ctx.getSource(), soldierType, DragonKnightRaidService.Strength.SIEGE))))
                        .then(Commands.literal("stop")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> stop(ctx.getSource())))
                        .then(Commands.literal("status")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> status(ctx.getSource())))
                        .then(Commands.literal("config")
                                .executes(ctx -> configStatus(ctx.getSource()))
                                .then(Commands.literal("enable").executes(ctx -> configSet(ctx.getSource(), true, null)))
                                .then(Commands.literal("disable").executes(ctx -> configSet(ctx.getSource(), false, null)))
                                .then(Commands.literal("ammo")
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 2))
                                                .executes(ctx -> configSet(ctx.getSource(), null,
                                                        IntegerArgumentType.getInteger(ctx, "level")))))
                                .then(Commands.literal("defaults").executes(ctx -> configDefaults(ctx.getSource())))))
        );
        DragonKnightCastleService.register(dispatcher, soldierType);
        DragonKnightArmyService.register(dispatcher, soldierType);
        // Brigadier merges literal nodes that share a name, so this second `brirerio` registration
        // adds `castle` beside `raid` under the same root.
        dispatcher.register(Commands.literal("brirerio")
                .then(Commands.literal("castle")
                        .then(Commands.literal("member")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> member(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), true))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> member(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), false)))))));
    }

    /**
     * Shows the caller's settings as a snapshot, marking whether the values come from server
     * defaults or from the kingdom. The kingdom lookup repeats the check in
     * `requireKingdomPlayer`, so it is non-null here. Messages go only to the player's chat.
     */
    private static int configStatus(CommandSourceStack source) {
        ServerPlayer player = requireKingdomPlayer(source);
        if (player == null) return 0;
        KingdomData kingdom = KingdomManager.get(source.getLevel()).findByMember(player.getUUID());
        DragonKnightRaidSettings.Snapshot snapshot = DragonKnightRaidSettings.get(source.getLevel())
                .snapshot(source.getLevel(), kingdom.getId(), player);
        player.displayClientMessage(Component.literal("Drachenritter-Überfälle: "
                + (snapshot.enabled() ? "an" : "aus") + ", Kanonenmunition: "
                + snapshot.ammoLevel() + " (0=Stein, 1=Eisen, 2=TNT)"
                + (snapshot.usesServerDefaults() ? " [Server-Standard]" : " [Königreich-Einstellung]")), false);
        player.displayClientMessage(Component.literal(
                "Befehle: /brirerio raid config enable|disable|ammo <0-2>|defaults"), false);
        return 1;
    }

    /**
     * A null argument keeps the current value from the snapshot. For example, `ammo 2` passes
     * enabled as null, so the stored enabled flag is kept and the ammo level becomes 2. A false
     * result from `set` is reported as the player not being the king, and on success the updated
     * status is shown.
     */
    private static int configSet(CommandSourceStack source, Boolean enabled, Integer ammoLevel) {
        ServerPlayer player = requireKingdomPlayer(source);
        if (player == null) return 0;
        KingdomData kingdom = KingdomManager.get(source.getLevel()).findByMember(player.getUUID());
        DragonKnightRaidSettings settings = DragonKnightRaidSettings.get(source.getLevel());
        DragonKnightRaidSettings.Snapshot snapshot = settings.snapshot(source.getLevel(), kingdom.getId(), player);
        if (!settings.set(source.getLevel(), kingdom.getId(), player,
                enabled == null ? snapshot.enabled() : enabled,
                ammoLevel == null ? snapshot.ammoLevel() : ammoLevel)) {
            source.sendFailure(Component.literal("Nur der König kann die Überfall-Einstellungen seiner Burg ändern."));
            return 0;
        }
        return configStatus(source);
    }

    private static int configDefaults(CommandSourceStack source) {
        ServerPlayer player = requireKingdomPlayer(source);
        if (player == null) return 0;
        KingdomData kingdom = KingdomManager.get(source.getLevel()).findByMember(player.getUUID());
        // A false result from `reset` is reported as a lack of king rights; on success the status
        // shown afterwards reflects the reset values.
        if (!DragonKnightRaidSettings.get(source.getLevel()).reset(source.getLevel(), kingdom.getId(), player)) {
            source.sendFailure(Component.literal(
                    "Nur der König kann die Überfall-Einstellungen zurücksetzen."));
            return 0;
        }
        return configStatus(source);
    }

    /**
     * Returns the player only if the source is a player in a kingdom whose id is not the dragon
     * knights' id. A non-player source and a player without such a kingdom both get the same
     * failure message and null.
     */
    private static ServerPlayer requireKingdomPlayer(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            KingdomData kingdom = KingdomManager.get(source.getLevel()).findByMember(player.getUUID());
            if (kingdom != null && !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(kingdom.getId())) return player;
        } catch (CommandSyntaxException ignored) {
        }
        source.sendFailure(Component.literal("Du musst Mitglied eines spielergeführten Königreichs sein."));
        return null;
    }

    /**
     * Applies the same kingdom rule as `requireKingdomPlayer`, but a non-player source returns 0
     * without any message. The GUI is opened with the kingdom id and a false flag.
     */
    private static int setup(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException error) {
            return 0;
        }
        KingdomData kingdom = KingdomManager.get(source.getLevel()).findByMember(player.getUUID());
        if (kingdom == null || SystemKingdoms.DRAGON_KNIGHTS_ID.equals(kingdom.getId())) {
            source.sendFailure(Component.literal("Du musst einem spielergeführten Königreich angehören."));
            return 0;
        }
        LoaderHooks.openRaidSetup(player, kingdom.getId(), false);
        return 1;
    }

    /**
     * Checks run in this order: the actor is a player, a nearest castle exists, the actor owns it,
     * it has a center, and the actor is within 256 blocks of the center block's middle (65536 =
     * 256 squared, compared with squared distance).
     */
    private static int member(CommandSourceStack source, ServerPlayer target, boolean add) {
        ServerPlayer actor;
        try {
            actor = source.getPlayerOrException();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException ex) {
            source.sendFailure(Component.literal("Nur ein Burgbesitzer kann Burgmitglieder verwalten."));
            return 0;
        }
        GarrisonData castle = castle(source);
        if (castle == null || !castle.getOwnerId().equals(actor.getUUID()) || castle.getCenter() == null
                || actor.distanceToSqr(castle.getCenter().getX() + 0.5, castle.getCenter().getY() + 0.5,
                        castle.getCenter().getZ() + 0.5) > 65536) {
            source.sendFailure(Component.literal("Du musst Besitzer der Burg in deiner Nähe sein."));
            return 0;
        }
        // Only adding requires the target to belong to the castle's kingdom; a castle without a
        // kingdom id fails here. Removal skips this check.
        if (add) {
            KingdomData kingdom = castle.getKingdomId() == null
                    ? null : KingdomManager.get(source.getLevel()).get(castle.getKingdomId());
            if (kingdom == null || !kingdom.isMember(target.getUUID())) {
                source.sendFailure(Component.literal("Der Spieler muss zuerst Mitglied deines Königreichs sein."));
                return 0;
            }
        }
        if (target.getUUID().equals(castle.getOwnerId())) {
            source.sendFailure(Component.literal("Der Burgbesitzer ist automatisch zugeordnet."));
            return 0;
        }
        // `setPlayerMember` reports whether membership changed; an unchanged call still sends a
        // success-styled message but returns 0.
        boolean changed = GarrisonManager.get(source.getLevel()).setPlayerMember(castle.getId(), target.getUUID(), add);
        source.sendSuccess(() -> Component.literal(changed
                ? (add ? "Burgmitglied hinzugefügt: " : "Burgmitglied entfernt: ") + target.getName().getString()
                : "Burgzuordnung war bereits unverändert."), false);
        return changed ? 1 : 0;
    }

    private static GarrisonData castle(CommandSourceStack source) {
        // Uses the block containing the source position; null means `nearestCastle` found no
        // castle.
        return DragonKnightRaidService.nearestCastle(source.getLevel(), BlockPos.containing(source.getPosition()));
    }

    private static int start(CommandSourceStack source, EntityType<MedievalSoldierEntity> soldierType,
                             DragonKnightRaidService.Strength strength) {
        ServerLevel world = source.getLevel();
        GarrisonData castle = castle(source);
        if (castle == null) {
            source.sendFailure(Component.literal("Keine registrierte Burg mit Königreich in 512 Blöcken gefunden."));
            return 0;
        }
        // Refuses a second raid if the schedule marks one active or raiders are still counted for
        // the castle.
        if (DragonKnightRaidSchedule.isActive(world, castle.getId())
                || DragonKnightRaidService.countRaiders(world, castle) > 0) {
            source.sendFailure(Component.literal("Für diese Burg ist bereits ein Drachenritter-Überfall aktiv."));
            return 0;
        }
        // A count of zero or less is treated as no usable spawn point being found.
        int count = DragonKnightRaidService.startRaid(world, castle, soldierType, strength);
        if (count <= 0) {
            source.sendFailure(Component.literal(
                    "Kein sicherer, bereits geladener Spawnpunkt 150–250 Blöcke außerhalb des Burggebiets gefunden."));
            return 0;
        }
        // This can be null, and the message then leaves out the position.
        BlockPos first = DragonKnightRaidService.firstLoadedRaiderPosition(world, castle);
        // `strength.name()` is lower-cased with Locale.ROOT so the text does not depend on the
        // server locale. The true flag also broadcasts the message to operators.
        source.sendSuccess(() -> Component.literal("Drachenritter-Überfall auf '" + castle.getName()
                + "' gestartet (" + strength.name().toLowerCase(Locale.ROOT)
                + "): " + count + " Angreifer."
                + (first == null ? "" : " Erste Position: " + first.toShortString()
                + " (150–250 Blöcke außerhalb des Burggebiets).")), true);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        GarrisonData castle = castle(source);
        if (castle == null) {
            source.sendFailure(Component.literal("Keine registrierte Burg in 512 Blöcken gefunden."));
            return 0;
        }
        // Calls `stopRaid` even if no raid is running, so the message may report 0 removed; once a
        // castle is found the command always returns 1.
        int removed = DragonKnightRaidService.stopRaid(source.getLevel(), castle);
        source.sendSuccess(() -> Component.literal("Drachenritter-Überfall beendet: "
                + removed + " geladene Angreifer entfernt."), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        GarrisonData castle = castle(source);
        if (castle == null) {
            source.sendFailure(Component.literal("Keine registrierte Burg in 512 Blöcken gefunden."));
            return 0;
        }
        // Only loaded raiders are counted, which the message's closing note points out.
        int count = DragonKnightRaidService.countRaiders(source.getLevel(), castle);
        BlockPos first = DragonKnightRaidService.firstLoadedRaiderPosition(source.getLevel(), castle);
        // Joins the raider count, the chunk service's ticket count for this castle and the
        // schedule's status text into one line, sent only to the caller.
        source.sendSuccess(() -> Component.literal("Burg: " + castle.getName()
                + " | Derzeit geladene Drachenritter-Angreifer: " + count
                + " | Raid-Chunk-Tickets: "
                + DragonKnightRaidChunkService.ticketCount(source.getLevel(), castle.getId())
                + " | " + DragonKnightRaidSchedule.status(source.getLevel(), castle.getId())
                + (first == null ? " | Keine geladenen Angreifer auffindbar."
                : " | Position eines Angreifers: " + first.toShortString())
                + " (Geladen bedeutet nicht automatisch, dass ein Angreifer die Burg erreicht hat.)"), false);
        return 1;
    }
}
