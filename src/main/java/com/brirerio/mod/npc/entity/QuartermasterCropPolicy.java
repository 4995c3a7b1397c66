/*
 * Maps a planting item to a Crop record giving the block it grows into, the item it yields, a
 * reserve count and a compost flag, and answers the planting, pickup and maturity questions the
 * farming code asks. resolve is the central lookup: four vanilla items are matched directly, and
 * three Farmer's Delight item paths are accepted only when their block and produce ids are both
 * registered and the block is a CropBlock. supportedCrops builds the full list by calling resolve
 * on each candidate, so resolveCropBlock and isFarmPickup agree with resolve. No state is kept,
 * and resolve builds a new record on each call.
 */
package com.brirerio.mod.npc.entity;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Crop-family adapter for the Quartermaster scanners. Unlocks Farmer's Delight seeds only when that
 * mod is loaded, while relying on vanilla crop-block age state for maturity.
 */
public final class QuartermasterCropPolicy {
    private QuartermasterCropPolicy() {
    }

    /**
     * A null, empty or unrecognised selector falls back to wheat seeds, which resolve always maps,
     * so this never returns null.
     */
    public static Crop resolveSelection(ItemStack selector) {
        if (selector == null || selector.isEmpty()) return resolve(Items.WHEAT_SEEDS);
        Crop crop = resolve(selector.getItem());
        return crop != null ? crop : resolve(Items.WHEAT_SEEDS);
    }

    public static boolean isSupportedPlantingItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && resolve(stack.getItem()) != null;
    }

    public static boolean isFarmPickup(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        // A stack counts as a pickup if it is wheat or bone meal, a supported planting item, or
        // the produce of a supported crop; carrots and potatoes match as both planting item and
        // produce.
        if (item == Items.WHEAT || item == Items.BONE_MEAL) return true;
        if (resolve(item) != null) return true;
        // The crop list is rebuilt from the registries on every call, so this loop costs one
        // resolve per candidate item.
        for (Crop crop : supportedCrops()) {
            if (crop.produceItem() == item) return true;
        }
        return false;
    }

    /**
     * Vanilla items are compared by identity before any registry lookup; wheat seeds carry a
     * planting reserve of 64, the other crops 16.
     */
    public static @Nullable Crop resolve(Item plantingItem) {
        if (plantingItem == Items.WHEAT_SEEDS) {
            return new Crop(plantingItem, Blocks.WHEAT, Items.WHEAT, 64, true);
        }
        if (plantingItem == Items.CARROT) {
            return new Crop(plantingItem, Blocks.CARROTS, Items.CARROT, 16, false);
        }
        if (plantingItem == Items.POTATO) {
            return new Crop(plantingItem, Blocks.POTATOES, Items.POTATO, 16, false);
        }
        if (plantingItem == Items.BEETROOT_SEEDS) {
            return new Crop(plantingItem, Blocks.BEETROOTS, Items.BEETROOT, 16, true);
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(plantingItem);
        // Only items in the farmersdelight namespace are considered further, and optionalCrop can
        // still return null, for example when tomato seeds are registered but the tomatoes block
        // is not.
        if (id == null || !"farmersdelight".equals(id.getNamespace())) return null;
        return switch (id.getPath()) {
            case "cabbage_seeds" -> optionalCrop(plantingItem, "farmersdelight:cabbages", "farmersdelight:cabbage", 16, true);
            case "tomato_seeds" -> optionalCrop(plantingItem, "farmersdelight:tomatoes", "farmersdelight:tomato", 16, true);
            case "onion" -> optionalCrop(plantingItem, "farmersdelight:onions", "farmersdelight:onion", 16, false);
            default -> null;
        };
    }

    public static @Nullable Crop resolveCropBlock(Block block) {
        if (block == null) return null;
        // Linear scan in supportedCrops order; the first crop whose block is the same instance
        // wins.
        for (Crop crop : supportedCrops()) {
            if (crop.cropBlock() == block) return crop;
        }
        return null;
    }

    public static boolean isMature(Block block, BlockState state) {
        // Maturity comes from the block's own max-age check, so a block that is not a CropBlock is
        // never reported mature.
        return block instanceof CropBlock crop && crop.isMaxAge(state);
    }

    private static @Nullable Crop optionalCrop(Item planting, String blockId, String produceId, int reserve, boolean compost) {
        ResourceLocation block = ResourceLocation.parse(blockId);
        ResourceLocation produce = ResourceLocation.parse(produceId);
        // Both ids are checked with containsKey first so a missing id cannot fall through to the
        // registry's default entry.
        if (!BuiltInRegistries.BLOCK.containsKey(block) || !BuiltInRegistries.ITEM.containsKey(produce)) return null;
        Block cropBlock = BuiltInRegistries.BLOCK.get(block);
        Item produceItem = BuiltInRegistries.ITEM.get(produce);
        // Requiring a CropBlock keeps isMature meaningful for every crop this returns.
        if (!(cropBlock instanceof CropBlock)) return null;
        return new Crop(planting, cropBlock, produceItem, reserve, compost);
    }

    private static Crop[] supportedCrops() {
        ArrayList<Crop> out = new ArrayList<>();
        for (Item base : new Item[]{Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT_SEEDS}) {
            Crop crop = resolve(base);
            if (crop != null) out.add(crop);
        }
        // Farmer's Delight candidates are added only if their item id is registered, after the
        // four vanilla crops, which fixes the order resolveCropBlock searches.
        for (String id : new String[]{"farmersdelight:cabbage_seeds", "farmersdelight:tomato_seeds", "farmersdelight:onion"}) {
            ResourceLocation key = ResourceLocation.parse(id);
            if (BuiltInRegistries.ITEM.containsKey(key)) {
                Crop crop = resolve(BuiltInRegistries.ITEM.get(key));
                if (crop != null) out.add(crop);
            }
        }
        return out.toArray(Crop[]::new);
    }

    /** Immutable per-supported-seed policy. Only seed-item/crop-block equivalent crops are represented. */
    public record Crop(Item plantingItem, Block cropBlock, @Nullable Item produceItem, int plantingReserve,
                       boolean compostPlantingExcess) {
    }
}
