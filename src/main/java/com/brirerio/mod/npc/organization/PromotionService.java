/*
 * Promotes a garrison soldier to captain or general when a player asks. promote runs a fixed chain
 * of checks, each with its own Result: valid arguments, a garrison the player may administer, a
 * registry record in that castle, a target rank from PromotionRules, and a loaded, living soldier
 * entity. It then charges emeralds and diamonds when costs apply, sets the rank and updates the
 * soldier registry. For a captain it also tries to fill a vacant captain post.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PromotionService {
    private PromotionService() {}

    public static Result promote(ServerLevel world, ServerPlayer player, UUID castleId, UUID soldierId) {
        if (world == null || player == null || castleId == null || soldierId == null) return Result.INVALID;
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null || !canAdminister(world, player, garrison)) return Result.NO_PERMISSION;
        SoldierRegistryData data = SoldierRegistryManager.get(world).get(soldierId);
        if (data == null || !castleId.equals(data.getCastleId())) return Result.NOT_ELIGIBLE;
        NpcRank target = PromotionRules.targetRank(world, castleId, data);
        if (target == NpcRank.NONE) {
            // GENERAL_COOLDOWN is reported only when no rank is available, so an active cooldown
            // does not stop a captain promotion that PromotionRules allows.
            return GeneralCooldownManager.get(world).isActive(world, castleId) ? Result.GENERAL_COOLDOWN : Result.NOT_ELIGIBLE;
        }
        Entity entity = world.getEntity(soldierId);
        if (!(entity instanceof MedievalSoldierEntity soldier) || !soldier.isAlive()) return Result.CANDIDATE_NOT_LOADED;
        BrireRioConfig cfg = BrireRioConfig.get();
        // Costs come from config for each target rank; any target other than CAPTAIN uses the
        // general costs.
        int emeralds = target == NpcRank.CAPTAIN ? cfg.captainEmeraldCost : cfg.generalEmeraldCost;
        int diamonds = target == NpcRank.CAPTAIN ? cfg.captainDiamondCost : cfg.generalDiamondCost;
        // Players in creative mode, and configs with costs disabled, pay nothing.
        if (cfg.promotionCostsEnabled && !player.getAbilities().instabuild) {
            // Both totals are checked before either item is taken, so a player short of one item
            // loses nothing.
            if (count(player, Items.EMERALD) < emeralds || count(player, Items.DIAMOND) < diamonds) return Result.MISSING_COSTS;
            remove(player, Items.EMERALD, emeralds);
            remove(player, Items.DIAMOND, diamonds);
        }
        soldier.setNpcRank(target);
        SoldierRegistryManager.get(world).update(soldier);
        if (target == NpcRank.CAPTAIN) {
            CaptainAssignmentService.assignPromotedCaptainIfVacant(world, soldier);
        }
        return target == NpcRank.GENERAL ? Result.PROMOTED_GENERAL : Result.PROMOTED_CAPTAIN;
    }

    private static boolean canAdminister(ServerLevel world, ServerPlayer player, GarrisonData garrison) { return CastleAccessPolicy.canAdminister(world, player, garrison); }

    /**
     * Totals the item's stack counts across all inventory slots.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) total += player.getInventory().getItem(i).getCount();
        }
        return total;
    }

    private static void remove(ServerPlayer player, Item item, int amount) {
        int left = amount;
        // Takes from slots in index order until the amount is met; 3 needed from slots holding 2
        // and 5 leaves 0 and 4.
        for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.is(item)) continue;
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            left -= take;
        }
    }

    /**
     * Outcome of promote; only the two PROMOTED values mean the rank was changed.
     */
    public enum Result {
        PROMOTED_CAPTAIN,
        PROMOTED_GENERAL,
        NO_PERMISSION,
        NOT_ELIGIBLE,
        GENERAL_COOLDOWN,
        MISSING_COSTS,
        CANDIDATE_NOT_LOADED,
        INVALID
    }
}
