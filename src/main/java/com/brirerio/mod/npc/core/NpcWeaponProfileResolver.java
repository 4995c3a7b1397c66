/*
 * Maps an item stack to an NpcWeaponRole through a fixed priority chain where the first match
 * wins. Vanilla item classes are checked first, then the mod's medieval-machinery npc_weapons item
 * tags. Next comes registry-path matching for items in the magistuarmory namespace, and last the
 * vanilla swords, bows and crossbows tags. isSupportedWeapon and sameFamily both call resolve, so
 * reordering the chain changes their answers as well.
 */
package com.brirerio.mod.npc.core;

import com.brirerio.mod.item.spear.SpearItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class NpcWeaponProfileResolver {
    /**
     * Vanilla tags are consulted last in resolve, after the mod's own tags and the magistuarmory
     * name match.
     */
    private static final TagKey<Item> VANILLA_SWORDS = tag("minecraft", "swords");

    private static final TagKey<Item> VANILLA_BOWS = tag("minecraft", "bows");

    private static final TagKey<Item> VANILLA_CROSSBOWS = tag("minecraft", "crossbows");

    /**
     * Tags in the medieval-machinery namespace. A stack in several of them gets the role of
     * whichever tag resolve checks first.
     */
    private static final TagKey<Item> NPC_SWORDS = mmTag("npc_weapons/swords");

    private static final TagKey<Item> NPC_AXES = mmTag("npc_weapons/axes");

    private static final TagKey<Item> NPC_SPEARS = mmTag("npc_weapons/spears");

    private static final TagKey<Item> NPC_POLEARMS = mmTag("npc_weapons/polearms");

    private static final TagKey<Item> NPC_HEAVY_MELEE = mmTag("npc_weapons/heavy_melee");

    private static final TagKey<Item> NPC_BOWS = mmTag("npc_weapons/bows");

    private static final TagKey<Item> NPC_CROSSBOWS = mmTag("npc_weapons/crossbows");

    private NpcWeaponProfileResolver() {
    }

    /**
     * Example: a trident returns SPEAR before any tag is read, and any SwordItem returns SWORD
     * without reaching the tag checks.
     */
    public static NpcWeaponRole resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return NpcWeaponRole.NONE;
        }
        Item item = stack.getItem();
        if (item instanceof SpearItem) {
            return NpcWeaponRole.SPEAR;
        }
        if (item instanceof TridentItem) {
            return NpcWeaponRole.SPEAR;
        }
        if (item instanceof SwordItem) {
            return NpcWeaponRole.SWORD;
        }
        // Axes are checked before the mod's heavy/polearm tags, so tag membership never changes an axe's role.
        if (item instanceof AxeItem) {
            return NpcWeaponRole.AXE;
        }
        if (item instanceof BowItem) {
            return NpcWeaponRole.BOW;
        }
        if (item instanceof CrossbowItem) {
            return NpcWeaponRole.CROSSBOW;
        }
        // Pickaxes and hoes get roles of their own, so isSupportedWeapon can reject them
        // explicitly.
        if (item instanceof PickaxeItem) {
            return NpcWeaponRole.PICKAXE;
        }
        if (item instanceof HoeItem) {
            return NpcWeaponRole.HOE;
        }
        // Tags are only consulted for items of none of the classes above. An item tagged both
        // spears and polearms resolves to SPEAR because that tag is checked first.
        if (stack.is(NPC_SPEARS)) {
            return NpcWeaponRole.SPEAR;
        }
        if (stack.is(NPC_POLEARMS)) {
            return NpcWeaponRole.POLEARM;
        }
        if (stack.is(NPC_HEAVY_MELEE)) {
            return NpcWeaponRole.HEAVY_MELEE;
        }
        if (stack.is(NPC_AXES)) {
            return NpcWeaponRole.AXE;
        }
        if (stack.is(NPC_SWORDS)) {
            return NpcWeaponRole.SWORD;
        }
        if (stack.is(NPC_BOWS)) {
            return NpcWeaponRole.BOW;
        }
        if (stack.is(NPC_CROSSBOWS)) {
            return NpcWeaponRole.CROSSBOW;
        }
        // Name-based fallback for the magistuarmory namespace. A NONE result falls through to the
        // vanilla tags instead of returning.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        if (itemId != null && "magistuarmory".equals(itemId.getNamespace())) {
            NpcWeaponRole compatRole = resolveMagistuarmory(itemId.getPath());
            if (compatRole != NpcWeaponRole.NONE) {
                return compatRole;
            }
        }
        if (stack.is(VANILLA_SWORDS)) {
            return NpcWeaponRole.SWORD;
        }
        if (stack.is(VANILLA_BOWS)) {
            return NpcWeaponRole.BOW;
        }
        if (stack.is(VANILLA_CROSSBOWS)) {
            return NpcWeaponRole.CROSSBOW;
        }
        return NpcWeaponRole.NONE;
    }

    /**
     * True for every resolved role except NONE, PICKAXE and HOE. Null or empty stacks resolve to
     * NONE and so give false.
     */
    public static boolean isSupportedWeapon(ItemStack stack) {
        NpcWeaponRole role = resolve(stack);
        return role != NpcWeaponRole.NONE
            && role != NpcWeaponRole.PICKAXE
            && role != NpcWeaponRole.HOE;
    }

    /**
     * Two stacks share a family when their roles are equal or both roles are spear-like. If either
     * stack is unresolved the answer is false, so two NONE stacks never match.
     */
    public static boolean sameFamily(ItemStack first, ItemStack second) {
        NpcWeaponRole firstRole = resolve(first);
        NpcWeaponRole secondRole = resolve(second);
        if (firstRole == NpcWeaponRole.NONE || secondRole == NpcWeaponRole.NONE) {
            return false;
        }
        if (firstRole.isSpearLike() && secondRole.isSpearLike()) {
            return true;
        }
        return firstRole == secondRole;
    }

    private static NpcWeaponRole resolveMagistuarmory(String path) {
        if (path == null) {
            return NpcWeaponRole.NONE;
        }
        // Ranged names are checked before melee ones. Example: "heavy_crossbow" and
        // "iron_crossbow" give CROSSBOW, and "longbow" and "iron_longbow" give BOW.
        if (path.equals("longbow") || path.endsWith("_longbow")) {
            return NpcWeaponRole.BOW;
        }
        if (path.equals("crossbow") || path.equals("heavy_crossbow") || path.endsWith("_crossbow")) {
            return NpcWeaponRole.CROSSBOW;
        }
        // Magistuarmory melee weapons are matched by an explicit list of registry path names.
        if (hasWeaponSuffix(path, "pike", "chivalrylance", "ahlspiess")) {
            return NpcWeaponRole.SPEAR;
        }
        if (hasWeaponSuffix(path, "concavehalberd", "ranseur", "guisarme", "pitchfork",
            "lochaberaxe")) {
            return NpcWeaponRole.POLEARM;
        }
        if (hasWeaponSuffix(path, "heavymace", "heavywarhammer", "lucernhammer",
            "morgenstern", "chainmorgenstern", "barbedclub", "blacksmith_hammer")) {
            return NpcWeaponRole.HEAVY_MELEE;
        }
        if (hasWeaponSuffix(path, "bastardsword", "shortsword", "flamebladedsword", "messer_sword",
            "noble_sword", "katzbalger", "claymore", "estoc", "stylet", "zweihander")) {
            return NpcWeaponRole.SWORD;
        }
        return NpcWeaponRole.NONE;
    }

    /**
     * A name matches when the path equals it or ends with an underscore plus the name. Example:
     * "steel_pike" matches "pike", but "spike" does not, because the underscore is required.
     */
    private static boolean hasWeaponSuffix(String path, String... names) {
        for (String name : names) {
            if (path.equals(name) || path.endsWith("_" + name)) {
                return true;
            }
        }
        return false;
    }

    private static TagKey<Item> mmTag(String path) {
        return tag("medieval-machinery", path);
    }

    private static TagKey<Item> tag(String namespace, String path) {
        // Only builds the key. Tag contents come from data packs, and stack.is checks membership
        // at call time.
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

}
