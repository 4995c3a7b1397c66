/*
 * Declares the mod's block singletons as static final fields. Each is built from a copied vanilla
 * Properties set with changed strength, drops and occlusion, then passed to
 * ContentRegistration.block under a path string. Java runs these initializers top to bottom the
 * first time the class is initialized, so the registrations happen at that point, not inside
 * register(). Calling register() at startup is what forces that initialization. Both private
 * helpers and the direct call for GUILLOTINE_PART end in the same ContentRegistration.block call,
 * and its return value becomes the field.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.TemporaryRescueBlock;
import com.brirerio.mod.block.WheelBlock;
import com.brirerio.mod.block.ammunition.PotionPayloadBlock;
import com.brirerio.mod.block.ammunition.SpecialPayloadBlock;
import com.brirerio.mod.block.architecture.ConnectedQuaderBlock;
import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.machine.cannon.CannonballPileBlock;
import com.brirerio.mod.block.machine.cannon.DecorativeFieldCannonBlock;
import com.brirerio.mod.block.machine.cannon.DecorativeFortressCannonBlock;
import com.brirerio.mod.block.machine.cannon.StationaryCannonBlock;
import com.brirerio.mod.block.machine.catapult.DecorativeCatapultBlock;
import com.brirerio.mod.block.machine.catapult.DecorativeCatapultPartBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotinePartBlock;
import com.brirerio.mod.block.storage.WickerBasketBlock;
import com.brirerio.mod.block.workshop.MachineWorkshopBlock;
import com.brirerio.mod.block.workshop.RoyalSmelterBlock;
import com.brirerio.mod.platform.ContentRegistration;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Holds only static state and cannot be instantiated, so field order is registration order:
 * NPC_RESCUE_BLOCK first, GUILLOTINE_PART last.
 */
public final class ModBlocks {
    /**
     * Copies dirt, then strength(0.35F) sets both hardness and blast resistance to 0.35.
     * noLootTable means breaking it drops nothing.
     */
    public static final Block NPC_RESCUE_BLOCK = registerBlockWithoutItem(
            "npc_rescue_block",
            new TemporaryRescueBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DIRT).strength(0.35F).noLootTable())
    );

    /**
     * strength(1.5F, 6.0F) gives hardness 1.5 and blast resistance 6.0.
     * requiresCorrectToolForDrops means mining it without a suitable tool yields no drop.
     */
    public static final Block STONE_BRICK_QUADER = registerBlock(
            "stone_brick_quader",
            new ConnectedQuaderBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).strength(1.5F, 6.0F).requiresCorrectToolForDrops())
    );

    /**
     * Uses the same class and numbers as the plain quader and differs only in the vanilla block
     * its properties are copied from.
     */
    public static final Block MOSSY_STONE_BRICK_QUADER = registerBlock(
            "mossy_stone_brick_quader",
            new ConnectedQuaderBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MOSSY_STONE_BRICKS).strength(1.5F, 6.0F).requiresCorrectToolForDrops())
    );

    /**
     * noOcclusion stops neighbouring faces from being culled against this block, which a model
     * smaller than a full cube needs to avoid see-through gaps.
     */
    public static final Block WATCHPOST = registerBlock(
            "watchpost",
            new WatchpostBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).strength(2.5F, 3.0F).noOcclusion())
    );

    public static final Block MACHINE_WORKSHOP = registerBlock(
            "machine_workshop",
            new MachineWorkshopBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).strength(2.5F, 3.0F))
    );

    public static final Block ROYAL_SMELTER = registerBlockWithoutItem(
            "royal_smelter",
            new RoyalSmelterBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BLAST_FURNACE).strength(3.5F, 6.0F).requiresCorrectToolForDrops())
    );

    public static final Block COBBLESTONE_BUNDLE = registerBlockWithoutItem(
            "cobblestone_bundle",
            new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE).strength(2.0F, 6.0F).noOcclusion())
    );

    public static final Block EXPLOSIVE_PAYLOAD = registerBlockWithoutItem(
            "explosive_payload",
            new SpecialPayloadBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DECORATED_POT).strength(0.6F).noOcclusion())
    );

    public static final Block FIRE_PAYLOAD = registerBlockWithoutItem(
            "fire_payload",
            new SpecialPayloadBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DECORATED_POT).strength(0.6F).noOcclusion())
    );

    /**
     * The registry path is "potion_payload_placed", not the field name, so ids and resources for
     * this block use that string.
     */
    public static final Block POTION_PAYLOAD = registerBlockWithoutItem(
            "potion_payload_placed",
            new PotionPayloadBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).strength(0.35F).noOcclusion())
    );

    public static final Block GUILLOTINE = registerBlock(
            "guillotine",
            new GuillotineBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(2.5F))
    );

    /**
     * Uses the same GuillotineBlock class as GUILLOTINE. The only difference is hardness: 3.5 here
     * against 2.5.
     */
    public static final Block ROYAL_GUILLOTINE = registerBlock(
            "royal_guillotine",
            new GuillotineBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(3.5F))
    );

    public static final Block STATIONARY_CANNON = registerBlockWithoutItem(
            "stationary_cannon",
            new StationaryCannonBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(3.2F, 6.0F).noOcclusion())
    );

    public static final Block DECORATIVE_FORTRESS_CANNON = registerBlock(
            "decorative_fortress_cannon",
            new DecorativeFortressCannonBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(3.2F, 6.0F).noOcclusion())
    );

    public static final Block DECORATIVE_FIELD_CANNON = registerBlock(
            "decorative_field_cannon",
            new DecorativeFieldCannonBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(3.0F, 5.0F).noOcclusion())
    );

    /**
     * Returns a new Properties copied from the barrier block with its map colour set to none, and
     * each caller chains its own strength and flags onto it. Being a static method, it can be
     * called by the field initializers below even though it sits between them.
     */
    private static BlockBehaviour.Properties machinePartSettings() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.BARRIER).mapColor(MapColor.NONE);
    }

    /**
     * randomTicks makes the block receive random tick calls, and noLootTable means breaking it
     * drops nothing.
     */
    public static final Block DECORATIVE_CATAPULT_PART = registerBlockWithoutItem(
            "decorative_catapult_part",
            new DecorativeCatapultPartBlock(machinePartSettings().strength(3.2F, 5.0F).noLootTable().noOcclusion().randomTicks())
    );

    public static final Block DECORATIVE_CATAPULT = registerBlock(
            "decorative_catapult",
            new DecorativeCatapultBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(3.2F, 5.0F).noOcclusion())
    );

    public static final Block STONE_CANNONBALL_PILE = registerBlockWithoutItem(
            "stone_cannonball_pile",
            new CannonballPileBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(2.0F, 4.0F).noOcclusion())
    );

    public static final Block IRON_CANNONBALL_PILE = registerBlockWithoutItem(
            "iron_cannonball_pile",
            new CannonballPileBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(2.4F, 5.0F).noOcclusion())
    );

    public static final Block TNT_CANNONBALL_PILE = registerBlockWithoutItem(
            "tnt_cannonball_pile",
            new CannonballPileBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(2.0F, 4.0F).noOcclusion())
    );

    /**
     * Copies the iron block instead of oak planks and uses the highest pile strength, 3.0 hardness
     * and 6.0 blast resistance.
     */
    public static final Block HEAVY_IRON_CANNONBALL_PILE = registerBlockWithoutItem(
            "heavy_iron_cannonball_pile",
            new CannonballPileBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3.0F, 6.0F).noOcclusion())
    );

    public static final Block WHEEL = registerBlock(
            "wheel",
            new WheelBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(2.0F, 3.0F).noOcclusion())
    );

    public static final Block WICKER_BASKET = registerBlock(
            "wicker_basket",
            new WickerBasketBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BAMBOO_PLANKS).strength(2.2F, 3.0F).noOcclusion())
    );

    /**
     * Calls ContentRegistration.block directly instead of a helper, which has the same effect here
     * because both helpers make exactly this call.
     */
    public static final Block GUILLOTINE_PART = ContentRegistration.block(
            "guillotine_part",
            new GuillotinePartBlock(machinePartSettings().strength(3.5F).noLootTable())
    );

    private ModBlocks() {
    }

    /**
     * Returns whatever ContentRegistration.block returns, and the field keeps that value.
     */
    private static Block registerBlock(String path, Block block) {
        return ContentRegistration.block(path, block);
    }

    /**
     * Makes the same ContentRegistration.block call as registerBlock, so in this class the two
     * helpers differ only in name.
     */
    private static Block registerBlockWithoutItem(String path, Block block) {
        return ContentRegistration.block(path, block);
    }

    /**
     * Has an empty body apart from logging; its job is to trigger class initialization, which runs
     * every field initializer above exactly once.
     */
    public static void register() {
        BrireRioCore.LOGGER.info("Registering blocks for Medieval Machinery");
    }
}
