/*
 * Decides whether an idle soldier standing in its own castle's area should start a supply run to
 * the garrison chests, checking at most once per staggered 40-tick slot. The soldier is skipped on
 * the client, during a supply movement, while using an item, or while it has a live target. It is
 * also skipped without a castle, garrison or chests, in a different dimension from the garrison
 * center, or outside the castle area. A missing hand weapon takes priority over a food shortage,
 * and the run receives its own copy of the chest list.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.organization.CastleAreaService;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class MedievalSoldierAutonomousSupplyPolicy {
    private static final int CHECK_INTERVAL_TICKS = 40;

    void tick(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world)) return;
        if (soldier.hasSupplyMovementOverride()) return;
        if (soldier.isUsingItem()) return;
        if (!soldier.isStaggeredAiTick(CHECK_INTERVAL_TICKS)) return;
        if (soldier.getTarget() != null && soldier.getTarget().isAlive()) return;

        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) return;
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null || garrison.getSupplyChestPositions().isEmpty()) return;
        // The level's dimension id string must equal the garrison's stored center dimension, so
        // the garrison's chest positions are only used in that dimension.
        if (!world.dimension().location().toString().equals(garrison.getCenterDimension())) return;

        // The configured tax villager radius serves as the fallback radius when the castle area is
        // checked.
        int fallbackRadius = BrireRioConfig.get().taxVillagerRadius;
        if (!CastleAreaService.contains(garrison, soldier.blockPosition(), fallbackRadius)) return;

        NpcSupplyRequest request = NpcSupplyRequest.NONE;
        // A weapon run needs all three conditions: automatic selection on, maintenance flagged for
        // replacement, and an empty main hand. Otherwise, carrying too little food triggers a food
        // run.
        if (BrireRioConfig.get().automaticEquipmentSelectionEnabled
                && soldier.equipmentMaintenanceState().automaticWeaponReplacementNeeded
                && soldier.getMainHandItem().isEmpty()) {
            request = NpcSupplyRequest.AUTO_WEAPON;
        } else if (!soldier.hasCarriedFoodForWarning()) {
            request = NpcSupplyRequest.AUTO_FOOD;
        }
        if (request == NpcSupplyRequest.NONE) return;

        List<BlockPos> chests = new ArrayList<>(garrison.getSupplyChestPositions());
        soldier.requestSupplyRun(chests, request);
    }
}
