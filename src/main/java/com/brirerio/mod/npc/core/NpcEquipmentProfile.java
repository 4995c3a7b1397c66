/*
 * Ranks weapons for NPC roles. weaponPreference resolves a stack to a weapon family and maps each
 * role to the tiers 100, 85, 70, 60 or 0. The other methods build on that number: acceptance and
 * readiness are a positive-tier test, damageMultiplier scales it, and weaponScore places it above
 * attribute, durability and enchantment points. isBetterWeapon compares two scores to decide an
 * equip swap.
 */
package com.brirerio.mod.npc.core;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Weapon scoring for NPC roles. */
public final class NpcEquipmentProfile {

    private NpcEquipmentProfile() {
    }

    public static boolean acceptsMainHand(NpcRole role, ItemStack stack) {
        // The same test as isCombatReady: a tier above zero means the role uses the item.
        return weaponPreference(role, stack) > 0;
    }

    public static boolean isCombatReady(NpcRole role, ItemStack mainHand) {
        return weaponPreference(role, mainHand) > 0;
    }

    public static boolean isSupportedWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Ignores role, so pickaxes and hoes count as supported even though most roles give them
        // tier 0.
        return NpcWeaponProfileResolver.resolve(stack) != NpcWeaponRole.NONE;
    }

    private static final int PRIMARY = 100;
    private static final int SECONDARY = 85;
    private static final int RANGED_FALLBACK = 60;
    private static final int OTHER_FALLBACK = 70;
    public static int weaponPreference(NpcRole role, ItemStack stack) {
        if (role == null || stack == null || stack.isEmpty()) {
            return 0;
        }
        NpcWeaponRole weapon = NpcWeaponProfileResolver.resolve(stack);
        boolean isSword = weapon == NpcWeaponRole.SWORD;
        // HEAVY_MELEE counts as an axe for every role below.
        boolean isAxe = weapon == NpcWeaponRole.AXE || weapon == NpcWeaponRole.HEAVY_MELEE;
        boolean isBow = weapon == NpcWeaponRole.BOW;
        boolean isCrossbow = weapon == NpcWeaponRole.CROSSBOW;
        boolean isSpear = weapon.isSpearLike();
        boolean isPickaxe = weapon == NpcWeaponRole.PICKAXE;
        boolean isHoe = weapon == NpcWeaponRole.HOE;

        return switch (role) {
            // Each chain gives the first matching family's tier and 0 when none match. For
            // example, a spearman gets 70 for an axe and 60 for a bow, and a swordsman holding a
            // pickaxe gets 0.
            case SWORDSMAN, CANNONEER, RECRUIT -> isSword ? PRIMARY
                    : isAxe ? SECONDARY : (isBow || isCrossbow) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            case AXEMAN -> isAxe ? PRIMARY
                    : isSword ? SECONDARY : (isBow || isCrossbow) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            case SPEARMAN -> isSpear ? PRIMARY
                    : isSword ? SECONDARY : isAxe ? OTHER_FALLBACK : (isBow || isCrossbow) ? RANGED_FALLBACK : 0;
            case KNIGHT, MOUNTED_KNIGHT -> (isSword || isAxe || isSpear) ? PRIMARY
                    : (isBow || isCrossbow) ? RANGED_FALLBACK : 0;
            case CROSSBOWMAN -> isCrossbow ? PRIMARY
                    : isBow ? SECONDARY : (isSword || isAxe) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            case ENGINEER -> (isPickaxe || isAxe) ? PRIMARY
                    : isSword ? SECONDARY : (isBow || isCrossbow) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            case QUARTERMASTER -> isHoe ? PRIMARY
                    : (isAxe || isSword) ? SECONDARY : (isBow || isCrossbow) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            case ARCHER, MOUNTED_ARCHER -> isBow ? PRIMARY
                    : isCrossbow ? SECONDARY : (isSword || isAxe) ? RANGED_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
            // Unlike the other ranged roles, a scout ranks crossbows and axes at 70, above the
            // usual ranged fallback of 60.
            case SCOUT -> isBow ? PRIMARY : isSword ? SECONDARY
                    : (isCrossbow || isAxe) ? OTHER_FALLBACK : isSpear ? OTHER_FALLBACK : 0;
        };
    }

    /** Role preference as a damage factor; 0.5 when the role does not accept the item. */
    public static double damageMultiplier(NpcRole role, ItemStack stack) {
        int preference = weaponPreference(role, stack);
        if (preference <= 0) {
            return 0.5D;
        }
        // Tier 85 gives 0.85, and tier 60 gives 0.6.
        return preference / 100.0D;
    }

    /**
     * Role preference dominates the score; attribute quality, durability and
     * enchantment order weapons within the same preference.
     */
    public static long weaponScore(NpcRole role, ItemStack stack) {
        int preference = weaponPreference(role, stack);
        if (preference <= 0) {
            // The sentinel sorts below every accepted weapon, and the knight overload checks for
            // it.
            return Long.MIN_VALUE;
        }

        long attributeScore = weaponAttributeQuality(stack);

        if (stack.isDamageableItem()) {
            // Max durability counts up to 20000, plus a quarter of the remaining durability: a max
            // of 250 with 50 damage adds 250 + 50 = 300.
            attributeScore += Math.min(20000, stack.getMaxDamage());
            attributeScore += Math.max(0, stack.getMaxDamage() - stack.getDamageValue()) / 4L;
        }
        if (stack.isEnchanted()) {
            attributeScore += 5000L;
        }

        // Multiplying by a million lets the tier dominate for ordinary attribute values. A
        // tier-100 sword starts at 100,000,000, while attack damage 6 adds only 60,000.
        return preference * 1_000_000L + attributeScore;
    }

    private static long weaponAttributeQuality(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        // An array because the lambda can only write to captured state through a mutable holder.
        double[] totals = new double[2]; // damage, speed
        stack.forEachModifier(
                EquipmentSlot.MAINHAND,
                (attribute, modifier) -> {
                    if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                        totals[0] += modifier.amount();
                    }
                    if (attribute.equals(Attributes.ATTACK_SPEED)) {
                        totals[1] += modifier.amount();
                    }
                });
        // Negative damage counts as 0, and speed is floored at -4. Damage 6 with speed -2.4 gives
        // 60,000 - 2,400 = 57,600.
        long damage = Math.round(Math.max(0.0D, totals[0]) * 10_000D);
        long speed = Math.round(Math.max(-4.0D, totals[1]) * 1_000D);
        return damage + speed;
    }

    /**
     * Like {@link #weaponScore(NpcRole, ItemStack)}, with a bonus for knights
     * when the stack matches their preferred melee weapon.
     */
    public static long weaponScore(NpcRole role, NpcPreferredMeleeWeapon preferred,
            ItemStack stack) {
        long base = weaponScore(role, stack);
        // A rejected item keeps the sentinel instead of receiving the bonus.
        if (base == Long.MIN_VALUE) {
            return base;
        }
        if (role != NpcRole.KNIGHT && role != NpcRole.MOUNTED_KNIGHT) {
            return base;
        }
        if (preferred == null || !preferred.matches(stack)) {
            return base;
        }
        // 100,000 is far below the 40,000,000 gap between a knight's tiers 100 and 60, so the
        // bonus only reorders weapons within a tier.
        return base + 100_000L;
    }

    /**
     * True when the role accepts the candidate and it outscores the current item,
     * or nothing is currently held.
     */
    public static boolean isBetterWeapon(NpcRole role, NpcPreferredMeleeWeapon preferred,
            ItemStack candidate, ItemStack current) {
        if (!acceptsMainHand(role, candidate)) {
            return false;
        }
        if (current == null || current.isEmpty()) {
            return true;
        }
        // The comparison is strict, so a candidate with an equal score does not replace the
        // current weapon.
        return weaponScore(role, preferred, candidate) > weaponScore(role, preferred, current);
    }

    /**
     * Same as the overload above, without the knight bonus.
     */
    public static boolean isBetterWeapon(NpcRole role, ItemStack candidate, ItemStack current) {
        if (!acceptsMainHand(role, candidate)) {
            return false;
        }
        if (current == null || current.isEmpty()) {
            return true;
        }
        return weaponScore(role, candidate) > weaponScore(role, current);
    }
}
