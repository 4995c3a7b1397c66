/*
 * Lists spear materials with their base damage, base durability, enchantability and repair
 * ingredient, and maps each one to a mining level and a vanilla incorrect-blocks tag. SpearItem
 * reads displayedDamage and durabilityFor to build per-type stats.
 */
package com.brirerio.mod.item.spear;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum SpearMaterial implements Tier {
    WOOD("wood", 4, 90, 15, Ingredient.of(ItemTags.PLANKS)),
    STONE("stone", 5, 180, 5, Ingredient.of(Items.COBBLESTONE)),
    COPPER("copper", 5, 280, 12, Ingredient.of(Items.COPPER_INGOT)),
    IRON("iron", 7, 650, 14, Ingredient.of(Items.IRON_INGOT)),
    DIAMOND("diamond", 8, 1350, 10, Ingredient.of(Items.DIAMOND)),
    NETHERITE("netherite", 9, 1900, 15, Ingredient.of(Items.NETHERITE_INGOT));

    private final String id;
    /** Material contribution only; SpearType supplies the profile offset. */
    private final int damage;
    private final int durability;
    private final int enchantability;
    private final Ingredient repair;

    SpearMaterial(String id, int damage, int durability, int enchantability, Ingredient repair) {
        this.id = id;
        this.damage = damage;
        this.durability = durability;
        this.enchantability = enchantability;
        this.repair = repair;
    }

    public String id() {
        return id;
    }

    public int displayedDamage() {
        return damage;
    }

    public int durabilityFor(SpearType type) {
        // Rounds the base durability times the type multiplier and never returns less than 1. A
        // multiplier of 1.5 on iron's 650 gives 975.
        return (int) Math.max(1, Math.round(durability * type.durabilityMultiplier()));
    }

    public int getMiningLevel() {
        return switch (this) {
            case WOOD -> 0;
            case STONE -> 1;
            // Copper shares iron's level here and iron's tag below.
            case COPPER, IRON -> 2;
            case DIAMOND -> 3;
            // The default branch covers only NETHERITE.
            default -> 4;
        };
    }

    // Tier interface
    @Override public int getUses() { return durability; }
    /**
     * These values apply when the enum itself is used as a tier. getUses returns the unscaled base
     * durability, unlike durabilityFor.
     */
    @Override public float getSpeed() { return 1.0f; }
    @Override public float getAttackDamageBonus() { return 0.0f; }
    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        // Every constant is listed and there is no default, so a new material must be added here
        // before the code compiles.
        return switch (this) {
            case WOOD -> BlockTags.INCORRECT_FOR_WOODEN_TOOL;
            case STONE -> BlockTags.INCORRECT_FOR_STONE_TOOL;
            case COPPER, IRON -> BlockTags.INCORRECT_FOR_IRON_TOOL;
            case DIAMOND -> BlockTags.INCORRECT_FOR_DIAMOND_TOOL;
            case NETHERITE -> BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
        };
    }
    @Override
    public int getEnchantmentValue() { return enchantability; }
    @Override public Ingredient getRepairIngredient() { return repair; }
}
