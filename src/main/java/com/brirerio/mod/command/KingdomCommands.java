/*
 * Registers the "/kingdom" command tree and turns each subcommand into a call on the kingdom
 * managers and services for the executing player. Every handler looks up the player's kingdom
 * through KingdomManager.findByMember and returns 1 on success or 0 on refusal, the result
 * Brigadier reports for the command. Create, rename and main-order changes go through
 * KingdomGameplayService. Deletion, info, sigil minting and diplomacy read or change the per-level
 * managers directly. Order names are parsed by one shared English/German alias table.
 */
package com.brirerio.mod.command;

import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomDiplomacyManager;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;
import com.brirerio.mod.npc.organization.KingdomGameplayService;
import com.brirerio.mod.npc.organization.KingdomManager;
import com.brirerio.mod.npc.organization.OrderMaterials;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.SystemKingdoms;
import com.brirerio.mod.registry.ModItems;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class KingdomCommands {
    private KingdomCommands() {
    }

    /**
     * Builds one literal root with a branch per subcommand; every executor calls
     * getPlayerOrException, so any non-player source fails before a handler runs. Only "sigil" and
     * "diplomacy" require permission level 2, and "delete" runs only with the extra literal
     * "confirm", so a bare "/kingdom delete" matches no executor. The "name" arguments use
     * greedyString and are last in their branch, so names may contain spaces.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kingdom")
                .then(Commands.literal("info")
                        .executes(ctx -> info(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("create")
                        .then(Commands.argument("order", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> create(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "order"),
                                                StringArgumentType.getString(ctx, "name"))))))
                .then(Commands.literal("sigil")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("order", StringArgumentType.word())
                                .executes(ctx -> mintSigilForTesting(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "order")))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> rename(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("delete")
                        .then(Commands.literal("confirm")
                                .executes(ctx -> deleteKingdom(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("order")
                        .then(Commands.argument("order", StringArgumentType.word())
                                .executes(ctx -> changeMainOrder(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "order")))))
                .then(Commands.literal("diplomacy")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("list")
                                .executes(ctx -> diplomacyList(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("dragon_knights")
                                .then(Commands.argument("stance", StringArgumentType.word())
                                        .executes(ctx -> setDragonDiplomacy(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "stance"), false))))
                        .then(Commands.literal("both")
                                .then(Commands.argument("stance", StringArgumentType.word())
                                        .executes(ctx -> setDragonDiplomacy(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "stance"), true))))));
    }

    /**
     * An unrecognised order string becomes OrderStyle.NONE and is still passed to the service,
     * which makes the accept-or-reject decision.
     */
    private static int create(ServerPlayer player, String orderName, String name) {
        OrderStyle order = parseOrder(orderName);
        return KingdomGameplayService.createKingdom(player, name, order) ? 1 : 0;
    }

    /**
     * Admin-only way to obtain a sigil bound to the player's own kingdom without the normal cost.
     * NONE and orders without a material in OrderMaterials are rejected before the registry
     * lookup.
     */
    private static int mintSigilForTesting(ServerPlayer player, String orderName) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        KingdomData kingdom = manager.findByMember(player.getUUID());
        if (kingdom == null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.not_member"), false);
            return 0;
        }
        OrderStyle order = parseOrder(orderName);
        if (order == OrderStyle.NONE || OrderMaterials.materialFor(order) == null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.invalid_order"), false);
            return 0;
        }
        // The cast assumes the registry returns an OrderSigilItem for every order that passed the
        // check above; stamp writes the kingdom's id and current name into the new stack.
        ItemStack sigil = ((OrderSigilItem) ModItems.getOrderSigil(order))
                .stamp(kingdom.getId(), kingdom.getName());
        give(player, sigil);
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.sigil_minted"), false);
        return 1;
    }

    private static int rename(ServerPlayer player, String name) {
        return KingdomGameplayService.rename(player, name) ? 1 : 0;
    }

    private static int changeMainOrder(ServerPlayer player, String orderName) {
        return KingdomGameplayService.changeMainOrder(player, parseOrder(orderName)) ? 1 : 0;
    }

    /**
     * Only the king may delete. The null check comes first, so a non-member gets the same refusal
     * message as an ordinary member.
     */
    private static int deleteKingdom(ServerPlayer player) {
        KingdomManager manager = KingdomManager.get(player.serverLevel());
        KingdomData kingdom = manager.findByMember(player.getUUID());
        if (kingdom == null || !kingdom.getKingId().equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.delete_king_only"), false);
            return 0;
        }
        UUID kingdomId = kingdom.getId();
        // If the manager refuses, the handler returns without a message, and diplomacy, garrison
        // and soldier data are left untouched; cleanup runs only after the kingdom is really gone.
        if (!manager.deleteKingdom(kingdomId, player.getUUID())) {
            return 0;
        }
        // Diplomacy entries and garrison data keyed by the old id are cleared so no lookup can
        // resolve to the deleted kingdom.
        KingdomDiplomacyManager.get(player.serverLevel()).removeKingdom(kingdomId);
        GarrisonManager.get(player.serverLevel()).clearKingdom(kingdomId);
        // Detach soldiers of the deleted kingdom across the full extent of every level
        for (ServerLevel world : player.getServer().getAllLevels()) {
            for (MedievalSoldierEntity soldier : world.getEntitiesOfClass(MedievalSoldierEntity.class,
                    new AABB(-3.0E7D, world.getMinBuildHeight(), -3.0E7D, 3.0E7D, world.getMaxBuildHeight(), 3.0E7D),
                    entity -> kingdomId.equals(entity.getNpcIdentity().getKingdomId()))) {
                // Clearing the id leaves each soldier in the world as an NPC without a kingdom
                // instead of removing it.
                soldier.getNpcIdentity().setKingdomId(null);
            }
        }
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.deleted"), false);
        return 1;
    }

    private static int info(ServerPlayer player) {
        KingdomData kingdom = KingdomManager.get(player.serverLevel()).findByMember(player.getUUID());
        if (kingdom == null) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.not_member"), false);
            return 0;
        }
        // The message arguments are, in order, name, serialized main order, the player's role
        // constant name and a short id. For example, the id 123e4567-e89b-12d3-a456-426614174000
        // shows as "123e4567", its first eight characters.
        player.displayClientMessage(Component.translatable("message.medieval-machinery.kingdom.info",
                kingdom.getName(),
                kingdom.getMainOrder().getSerializedName(),
                kingdom.getRole(player.getUUID()).name(),
                kingdom.getId().toString().substring(0, 8)), false);
        return 1;
    }

    /**
     * Prints one line per other kingdom: its name and short id, the effective relation, then our
     * stance toward them and their stance toward us.
     */
    private static int diplomacyList(ServerPlayer player) {
        KingdomData own = KingdomManager.get(player.serverLevel()).findByMember(player.getUUID());
        if (own == null) {
            player.displayClientMessage(Component.literal("Du bist in keinem Königreich."), false);
            return 0;
        }
        // Called before the loop, so anything this call registers in the kingdom manager appears
        // in the listing.
        SystemKingdoms.ensureDragonKnights(player.serverLevel());
        KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(player.serverLevel());
        for (KingdomData kingdom : KingdomManager.get(player.serverLevel()).getKingdoms()) {
            // The player's own kingdom is skipped, since a relation with itself has no meaning
            // here.
            if (kingdom.getId().equals(own.getId())) {
                continue;
            }
            player.displayClientMessage(Component.literal(kingdom.getName() + " ["
                    + kingdom.getId().toString().substring(0, 8) + "] -> "
                    + diplomacy.getEffectiveRelation(own.getId(), kingdom.getId()).name()
                    + " (wir=" + diplomacy.getStance(own.getId(), kingdom.getId()).name()
                    + ", sie=" + diplomacy.getStance(kingdom.getId(), own.getId()).name() + ")"), false);
        }
        return 1;
    }

    /**
     * With bothDirections false, only our stance toward the system kingdom changes and theirs
     * stays as it was. With true, the same stance is written both ways. The effective relation is
     * read afterwards, so the message reflects the update.
     */
    private static int setDragonDiplomacy(ServerPlayer player, String value, boolean bothDirections) {
        KingdomData own = KingdomManager.get(player.serverLevel()).findByMember(player.getUUID());
        if (own == null) {
            player.displayClientMessage(Component.literal("Du bist in keinem Königreich."), false);
            return 0;
        }
        KingdomData dragon = SystemKingdoms.ensureDragonKnights(player.serverLevel());
        // Mapping the free-text stance to a constant is left entirely to
        // KingdomDiplomacyStance.fromName; nothing here validates the word first.
        KingdomDiplomacyStance stance = KingdomDiplomacyStance.fromName(value);
        KingdomDiplomacyManager diplomacy = KingdomDiplomacyManager.get(player.serverLevel());
        diplomacy.setStance(own.getId(), dragon.getId(), stance);
        if (bothDirections) {
            diplomacy.setStance(dragon.getId(), own.getId(), stance);
        }
        player.displayClientMessage(Component.literal("Diplomatie zu Drachenritter: "
                + diplomacy.getEffectiveRelation(own.getId(), dragon.getId()).name()), false);
        return 1;
    }

    private static OrderStyle parseOrder(String value) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive and independent of the
        // server locale. For example, "EISEN" and "iron" both give IRON. Names that are the same
        // in both languages, such as "gold", have a single case, and anything unmatched falls to
        // NONE.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "coal", "kohle" -> OrderStyle.COAL;
            case "copper", "kupfer" -> OrderStyle.COPPER;
            case "iron", "eisen" -> OrderStyle.IRON;
            case "amethyst" -> OrderStyle.AMETHYST;
            case "quartz", "quarz" -> OrderStyle.QUARTZ;
            case "redstone" -> OrderStyle.REDSTONE;
            case "lapis" -> OrderStyle.LAPIS;
            case "gold" -> OrderStyle.GOLD;
            case "diamond", "diamant" -> OrderStyle.DIAMOND;
            case "emerald", "smaragd" -> OrderStyle.EMERALD;
            case "netherite", "netherit" -> OrderStyle.NETHERITE;
            default -> OrderStyle.NONE;
        };
    }

    /**
     * Works in two passes so the inventory is changed only when every requirement can be met. The
     * first pass sums matching stacks across all slots and returns false at the first short item,
     * before anything is removed. A requirement of zero or less always passes and takes nothing.
     */
    private static boolean consume(ServerPlayer player, Map<Item, Integer> requirements) {
        for (Map.Entry<Item, Integer> entry : requirements.entrySet()) {
            int count = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(entry.getKey())) {
                    count += stack.getCount();
                }
            }
            if (count < entry.getValue()) {
                return false;
            }
        }
        // The second pass takes items from the lowest slots first until each requirement is met.
        // For example, needing 5 from slots holding 3 and 4 takes 3 and then 2, leaving 2 in the
        // second slot.
        for (Map.Entry<Item, Integer> entry : requirements.entrySet()) {
            int remaining = entry.getValue();
            for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(entry.getKey())) {
                    int take = Math.min(remaining, stack.getCount());
                    stack.shrink(take);
                    remaining -= take;
                }
            }
        }
        // Marks the inventory as changed once, after all stacks have been shrunk.
        player.getInventory().setChanged();
        return true;
    }

    /**
     * When add reports false, the stack goes to drop instead of being discarded.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        // The same stack object is handed to drop, so whatever count add left in it is what lands
        // on the ground.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
