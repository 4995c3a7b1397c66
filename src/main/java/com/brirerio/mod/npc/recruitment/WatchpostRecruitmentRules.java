/*
 * Static checks decide which villagers count as living adults, which are employed, which can be
 * recruited, and how many recruits a settlement can spare. A settlement always keeps MIN_VILLAGERS
 * adults: only adults above that floor can be taken, capped by the number of jobless candidates.
 */
package com.brirerio.mod.npc.recruitment;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class WatchpostRecruitmentRules {
    public static final int RECRUIT_RADIUS = 50;
    public static final int MIN_VILLAGERS = 10;

    private WatchpostRecruitmentRules() {
    }

    public static boolean countsTowardPopulation(Villager villager) {
        return villager.isAlive() && !villager.isBaby();
    }

    /**
     * A living adult villager counts as employed when its profession is neither none nor nitwit.
     */
    public static boolean isEmployed(Villager villager) {
        if (!countsTowardPopulation(villager)) {
            return false;
        }

        VillagerProfession profession = villager.getVillagerData().getProfession();
        return profession != VillagerProfession.NONE && profession != VillagerProfession.NITWIT;
    }

    public static boolean isRecruitable(Villager villager) {
        // Only adults with no profession qualify, so nitwits and employed villagers are excluded.
        return countsTowardPopulation(villager)
                && villager.getVillagerData().getProfession() == VillagerProfession.NONE;
    }

    public static boolean settlementRequirementMet(int totalAdults) {
        return totalAdults >= MIN_VILLAGERS;
    }

    public static int availableRecruitSlots(int totalAdults, int recruitableVillagers) {
        if (!settlementRequirementMet(totalAdults)) {
            return 0;
        }

        // With 14 adults and 6 recruitable, the surplus is 4, giving min(6, 4) = 4 slots; exactly
        // 10 adults gives 0 slots.
        int populationSurplus = Math.max(0, totalAdults - MIN_VILLAGERS);
        return Math.min(recruitableVillagers, populationSurplus);
    }

    public static boolean recruitmentPossible(int totalAdults, int recruitableVillagers) {
        // False when adults number exactly MIN_VILLAGERS or when no villager is recruitable.
        return availableRecruitSlots(totalAdults, recruitableVillagers) > 0;
    }
}
