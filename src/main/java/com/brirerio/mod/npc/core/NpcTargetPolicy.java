/*
 * Static predicates that decide which living entities a soldier may target on its own and which
 * monster mobs should target soldiers. isProactiveAggressiveTarget first rejects null, self, dead
 * entities and other soldiers. It then requires a monster-category Mob that is outside the neutral
 * blacklist. shouldMonsterMobTargetSoldiers applies the same category and blacklist test from the
 * monster's side.
 */
package com.brirerio.mod.npc.core;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.ZombifiedPiglin;

public final class NpcTargetPolicy {
    private NpcTargetPolicy() {
    }

    /**
     * Whether a soldier may pick the candidate as a target on its own initiative.
     *
     * @see #shouldCreeperRetaliate
     * @see #shouldMonsterMobTargetSoldiers
     */
    public static boolean isProactiveAggressiveTarget(
        MedievalSoldierEntity soldier,
        LivingEntity candidate
    ) {
        if (soldier == null
            || candidate == null
            || candidate == soldier
            || !candidate.isAlive()) {
            return false;
        }

        // other soldiers are never picked proactively
        if (candidate instanceof MedievalSoldierEntity) {
            return false;
        }

        // Example: a zombie passes both tests, while a creeper is a monster mob but is
        // blacklisted, so it is never picked.
        return isMonsterMob(candidate)
            && !isStandardNeutralBlacklist(candidate);
    }

    public static boolean isMonsterMob(LivingEntity candidate) {
        // Both parts are required: the entity must be a Mob, and its entity type's category must
        // be MONSTER.
        return candidate instanceof Mob && candidate.getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * Matches by class, so subclasses of these four types are blacklisted too.
     */
    public static boolean isStandardNeutralBlacklist(LivingEntity candidate) {
        return candidate instanceof Creeper
            || candidate instanceof Ghast
            || candidate instanceof EnderMan
            || candidate instanceof ZombifiedPiglin;
    }

    /**
     * Monster mobs that should target soldiers, unless part of the standard blacklist.
     */
    public static boolean shouldMonsterMobTargetSoldiers(Mob mob) {
        // The parameter is already a Mob, so no instance check is needed here; a null mob gives
        // false.
        return mob != null
            && mob.getType().getCategory() == MobCategory.MONSTER
            && !isStandardNeutralBlacklist(mob);
    }

    /** Always disabled. */
    public static boolean shouldCreeperRetaliate(LivingEntity attacker) {
        return false;
    }
}
