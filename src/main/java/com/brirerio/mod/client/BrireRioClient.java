/*
 * Sets up the client side of the mod in one pass. It registers item property predicates, a tint
 * for the potion payload, and renderers for entities, block entities and built-in items. It also
 * adds feature layers to two vanilla entity renderers and binds six screen handler types to their
 * screens. Many steps pass a constructor reference or lambda to a registry, which the game calls
 * later when it needs them. The remaining steps call static register methods of the mod's own
 * client classes. The class keeps no fields and no state between calls.
 */
package com.brirerio.mod.client;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.client.ammunition.PotionPayloadBlockEntityRenderer;
import com.brirerio.mod.client.ammunition.SpecialPayloadBlockEntityRenderer;
import com.brirerio.mod.client.ammunition.SpecialPayloadBuiltinItemRenderer;
import com.brirerio.mod.client.animation.GuillotinePlayerAnimation;
import com.brirerio.mod.client.animation.SpearPlayerAnimation;
import com.brirerio.mod.client.cannon.DecorativeFortressCannonBuiltinItemRenderer;
import com.brirerio.mod.client.cannon.DecorativeFortressCannonRenderer;
import com.brirerio.mod.client.cannon.StationaryCannonBuiltinItemRenderer;
import com.brirerio.mod.client.cannon.StationaryCannonEntityRenderer;
import com.brirerio.mod.client.cannon.StationaryCannonRenderer;
import com.brirerio.mod.client.catapult.CatapultBuiltinItemRenderer;
import com.brirerio.mod.client.catapult.CatapultRenderer;
import com.brirerio.mod.client.command.ClientCommandGroupStatus;
import com.brirerio.mod.client.command.CommandClientController;
import com.brirerio.mod.client.control.ClientMachineControlController;
import com.brirerio.mod.client.control.MachineControlHud;
import com.brirerio.mod.client.fieldcannon.DecorativeFieldCannonBuiltinItemRenderer;
import com.brirerio.mod.client.fieldcannon.DecorativeFieldCannonRenderer;
import com.brirerio.mod.client.fieldcannon.FieldCannonBuiltinItemRenderer;
import com.brirerio.mod.client.fieldcannon.FieldCannonRenderer;
import com.brirerio.mod.client.garrison.CastleAreaEditorClient;
import com.brirerio.mod.client.garrison.RallyPointEditorClient;
import com.brirerio.mod.client.garrison.SupplyChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEmeraldRenderer;
import com.brirerio.mod.client.garrison.WatchpostBlockEntityRenderer;
import com.brirerio.mod.client.garrison.WatchpostBreakClient;
import com.brirerio.mod.client.garrison.WatchpostScreen;
import com.brirerio.mod.client.guillotine.GuillotineRenderer;
import com.brirerio.mod.client.guillotine.RoyalGuillotineBuiltinItemRenderer;
import com.brirerio.mod.client.item.OrderShieldBuiltinItemRenderer;
import com.brirerio.mod.client.network.ClientAdminGuiNetworking;
import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;
import com.brirerio.mod.client.network.ClientSoldierNetworking;
import com.brirerio.mod.client.npc.GeneralBodyguardEditorClient;
import com.brirerio.mod.client.npc.MachineAssignmentEditorClient;
import com.brirerio.mod.client.npc.MedievalSoldierModel;
import com.brirerio.mod.client.npc.MedievalSoldierRenderer;
import com.brirerio.mod.client.npc.MedievalSoldierVanillaArmorModel;
import com.brirerio.mod.client.npc.QuartermasterFarmEditorClient;
import com.brirerio.mod.client.npc.RoyalArmorerEmblemFeatureRenderer;
import com.brirerio.mod.client.npc.ScoutObservationEditorClient;
import com.brirerio.mod.client.npc.SoldierInventoryScreen;
import com.brirerio.mod.client.npc.patrol.PatrolRouteEditorClient;
import com.brirerio.mod.client.screen.machine.cannon.FieldCannonScreen;
import com.brirerio.mod.client.screen.machine.cannon.StationaryCannonScreen;
import com.brirerio.mod.client.storage.ClientWickerBasketCarryState;
import com.brirerio.mod.client.storage.WickerBasketBuiltinItemRenderer;
import com.brirerio.mod.client.storage.WickerBasketCarryFeatureRenderer;
import com.brirerio.mod.client.storage.WickerBasketRenderer;
import com.brirerio.mod.client.storage.WickerBasketScreen;
import com.brirerio.mod.client.wheel.WheelBuiltinItemRenderer;
import com.brirerio.mod.client.wheel.WheelRenderer;
import com.brirerio.mod.client.workshop.MachineWorkshopScreen;
import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.item.workshop.RoyalSmelterBlockItem;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModEntities;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.registry.ModScreenHandlers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3929;
import net.minecraft.class_5272;
import net.minecraft.class_953;
import net.minecraft.class_963;

/**
 * Fabric's environment annotation marks this class as client-only, so it is meant to load only
 * where a client runs.
 */
@Environment(EnvType.CLIENT)
public final class BrireRioClient implements ClientModInitializer {
    /**
     * Entry point that ClientModInitializer requires. Every statement below is a separate
     * registration, and none of them reads a result from another.
     */
    @Override
    public void onInitializeClient() {
        // For ROYAL_SMELTER, under royal_order, maps a stack to the ordinal of
        // RoyalSmelterBlockItem.getBoundOrder, so the first enum constant gives 0, the second 1,
        // and so on. The world, entity and seed arguments are ignored.
        class_5272.method_27879(ModItems.ROYAL_SMELTER, BrireRio.id("royal_order"),
                (stack, world, entity, seed) -> RoyalSmelterBlockItem.getBoundOrder(stack).ordinal());

        // Built once and shared by all eleven shield registrations below. Unlike royal_order, it
        // is made from a bare string rather than through BrireRio.id.
        class_2960 blockingPredicate = new class_2960("blocking");

        // Only shields listed in this array get the blocking predicate, so a new order shield item
        // must be added here as well.
        for (class_1792 shield : new class_1792[]{
                ModItems.ORDER_SHIELD_GOLD,
                ModItems.ORDER_SHIELD_COPPER,
                ModItems.ORDER_SHIELD_IRON,
                ModItems.ORDER_SHIELD_DIAMOND,
                ModItems.ORDER_SHIELD_REDSTONE,
                ModItems.ORDER_SHIELD_AMETHYST,
                ModItems.ORDER_SHIELD_LAPIS,
                ModItems.ORDER_SHIELD_EMERALD,
                ModItems.ORDER_SHIELD_QUARTZ,
                ModItems.ORDER_SHIELD_COAL,
                ModItems.ORDER_SHIELD_NETHERITE
        }) {
            // Returns 1.0 only when an entity is given, its method_6115 is true and its
            // method_6030 is this very stack object. The == compares references, so an equal but
            // separate stack still yields 0.0. A null entity short-circuits to 0.0 before any call
            // is made on it.
            class_5272.method_27879(shield, blockingPredicate, (stack, world, entity, seed) ->
                    entity != null && entity.method_6115() && entity.method_6030() == stack ? 1.0F : 0.0F);
        }

        // Tint provider for POTION_PAYLOAD alone, chosen per tint index.
        ColorProviderRegistry.ITEM.register((stack, tintIndex) -> {
            // Only layer 0 is coloured. For example, tintIndex 1 returns 0xFFFFFF, white, which
            // leaves that layer uncoloured.
            if (tintIndex != 0) {
                return 0xFFFFFF;
            }
            // An empty stored stack falls back to the fixed 0xEEF8FA. Otherwise the colour is
            // whatever class_1844.method_8064 gives for the stored stack.
            class_1799 stored = PotionPayloadItem.getStoredPotion(stack);
            return stored.method_7960() ? 0xEEF8FA : class_1844.method_8064(stored);
        }, ModItems.POTION_PAYLOAD);
        // CANNONBALL shares the class_953 constructor with CATAPULT_STONE below, so both
        // projectiles use the same kind of renderer.
        EntityRendererRegistry.register(ModEntities.CANNONBALL, class_953::new);
        EntityRendererRegistry.register(ModEntities.FIELD_CANNON, FieldCannonRenderer::new);
        EntityRendererRegistry.register(ModEntities.CATAPULT_STONE, class_953::new);
        EntityRendererRegistry.register(ModEntities.CATAPULT, CatapultRenderer::new);
        EntityRendererRegistry.register(ModEntities.STATIONARY_CANNON, StationaryCannonEntityRenderer::new);
        // The soldier's base layer and its inner and outer armour layers each get their own model
        // data factory, registered next to MedievalSoldierRenderer.
        EntityModelLayerRegistry.registerModelLayer(MedievalSoldierModel.LAYER, MedievalSoldierModel::getTexturedModelData);
        EntityModelLayerRegistry.registerModelLayer(MedievalSoldierVanillaArmorModel.INNER_LAYER,
                MedievalSoldierVanillaArmorModel::createInnerLayer);
        EntityModelLayerRegistry.registerModelLayer(MedievalSoldierVanillaArmorModel.OUTER_LAYER,
                MedievalSoldierVanillaArmorModel::createOuterLayer);
        EntityRendererRegistry.register(ModEntities.SOLDIER, MedievalSoldierRenderer::new);
        // Each block entity type is paired with its renderer's constructor reference. No renderer
        // instance is built here.
        BlockEntityRendererRegistry.register(ModBlockEntities.POTION_PAYLOAD, PotionPayloadBlockEntityRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.SPECIAL_PAYLOAD, SpecialPayloadBlockEntityRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.GUILLOTINE, GuillotineRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.STATIONARY_CANNON, StationaryCannonRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.DECORATIVE_FORTRESS_CANNON, DecorativeFortressCannonRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.DECORATIVE_FIELD_CANNON, DecorativeFieldCannonRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.WICKER_BASKET, WickerBasketRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.WHEEL, WheelRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.WATCHPOST, WatchpostBlockEntityRenderer::new);
        // ROYAL_SMELTER is assigned the render layer returned by class_1921.method_23581.
        BlockRenderLayerMap.INSTANCE.putBlock(ModBlocks.ROYAL_SMELTER, class_1921.method_23581());
        // Static hooks for the built-in item renderers, one per machine or item family. They
        // include the order shields that already got the blocking predicate above.
        RoyalGuillotineBuiltinItemRenderer.register();
        DecorativeFortressCannonBuiltinItemRenderer.register();
        DecorativeFieldCannonBuiltinItemRenderer.register();
        FieldCannonBuiltinItemRenderer.register();
        StationaryCannonBuiltinItemRenderer.register();
        CatapultBuiltinItemRenderer.register();
        WickerBasketBuiltinItemRenderer.register();
        WheelBuiltinItemRenderer.register();
        SpecialPayloadBuiltinItemRenderer.register();
        OrderShieldBuiltinItemRenderer.register();
        ClientWickerBasketCarryState.register();
        // Invoked for each living entity renderer. Both the entity type and the renderer's class
        // must match before a feature is added. The matched renderer is then cast to class_3883
        // for the feature's constructor. Any other type or renderer class is left unchanged.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            if (entityType == class_1299.field_6097 && renderer instanceof class_1007 playerRenderer) {
                helper.register(new WickerBasketCarryFeatureRenderer((class_3883) playerRenderer));
            }
            // This is a separate if, not an else-if. Because field_6097 and field_6077 are
            // different types, at most one branch adds a feature per call.
            if (entityType == class_1299.field_6077 && renderer instanceof class_963 villagerRenderer) {
                helper.register(new RoyalArmorerEmblemFeatureRenderer((class_3883) villagerRenderer));
            }
        });
        // Player animations, client networking, the in-world editor tools, and the command and
        // machine-control controllers each register through their own static method.
        GuillotinePlayerAnimation.register();
        SpearPlayerAnimation.register();
        ClientAdminGuiNetworking.register();
        ClientKingdomNetworking.register();
        ClientSoldierNetworking.register();
        MachineAssignmentEditorClient.register();
        GeneralBodyguardEditorClient.register();
        ClientSoldierCommandNetworking.register();
        PatrolRouteEditorClient.register();
        ScoutObservationEditorClient.register();
        QuartermasterFarmEditorClient.register();
        SupplyChestEditorClient.register();
        CastleAreaEditorClient.register();
        RallyPointEditorClient.register();
        TaxChestEditorClient.register();
        WatchpostBreakClient.register();
        // TaxChestEmeraldRenderer registers through its own static method here, not through the
        // block entity renderer registry used above.
        TaxChestEmeraldRenderer.register();
        CommandClientController.register();
        ClientCommandGroupStatus.register();
        ClientMachineControlController.register();
        MachineControlHud.register();
        // Pairs each of six ModScreenHandlers types with a screen constructor through
        // class_3929.method_17542. A handler type left out of this list gets no screen here.
        class_3929.method_17542(ModScreenHandlers.STATIONARY_CANNON, StationaryCannonScreen::new);
        class_3929.method_17542(ModScreenHandlers.FIELD_CANNON, FieldCannonScreen::new);
        class_3929.method_17542(ModScreenHandlers.WICKER_BASKET, WickerBasketScreen::new);
        class_3929.method_17542(ModScreenHandlers.MACHINE_WORKSHOP, MachineWorkshopScreen::new);
        class_3929.method_17542(ModScreenHandlers.WATCHPOST, WatchpostScreen::new);
        class_3929.method_17542(ModScreenHandlers.SOLDIER_INVENTORY, SoldierInventoryScreen::new);
    }
}
