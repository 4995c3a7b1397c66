/*
 * Runs organization cleanup when a soldier dies, and only on the server. Generals notify castle
 * supply and, when they belong to a castle, start that castle's general cooldown; captains clear
 * their captain assignments. The bodyguard service and the raid schedule are told of every death,
 * whatever the rank.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.organization.CaptainAssignmentService;
import com.brirerio.mod.npc.organization.DragonKnightCastleSupplyService;
import com.brirerio.mod.npc.organization.DragonKnightRaidSchedule;
import com.brirerio.mod.npc.organization.GeneralBodyguardService;
import com.brirerio.mod.npc.organization.GeneralCooldownManager;

import net.minecraft.server.level.ServerLevel;

final class MedievalSoldierDeathOrganizationService {
    private MedievalSoldierDeathOrganizationService() {
    }

    static void onDeath(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world)) return;
        if (soldier.getNpcRank() == NpcRank.GENERAL) {
            DragonKnightCastleSupplyService.onGeneralDeath(world, soldier);
        }
        GeneralBodyguardService.onSoldierDeath(world, soldier);
        if (soldier.getNpcRank() == NpcRank.CAPTAIN) {
            CaptainAssignmentService.clearOnCaptainDeath(world, soldier);
        }
        // A general with no castle id starts no cooldown.
        if (soldier.getNpcRank() == NpcRank.GENERAL && soldier.getNpcIdentity().getCastleId() != null) {
            GeneralCooldownManager.get(world).start(world, soldier.getNpcIdentity().getCastleId());
        }
        DragonKnightRaidSchedule.onRaiderKilled(world, soldier);
    }
}
