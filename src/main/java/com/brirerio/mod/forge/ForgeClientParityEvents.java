/*
 * Gives this mod's items and entities their client-side behaviour. On client setup it registers
 * item model properties and a render layer, it supplies the tint for potion payload items, and it
 * adds extra render layers to player and villager renderers. The nested Runtime class listens on
 * the game bus instead, to reset client state when the player logs out.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.client.control.ClientMachineControlController;
import com.brirerio.mod.client.npc.RoyalArmorerEmblemFeatureRenderer;
import com.brirerio.mod.client.storage.ClientWickerBasketCarryState;
import com.brirerio.mod.client.storage.WickerBasketCarryFeatureRenderer;
import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.item.workshop.RoyalSmelterBlockItem;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ForgeClientParityEvents {
    private ForgeClientParityEvents() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these registrations to the main thread, since client setup events can
        // run in parallel with other mods.
        event.enqueueWork(() -> {
            // The property value is the enum ordinal of the smelter's bound order, so model
            // overrides pick a variant by index; the constant at ordinal 2 yields 2.0.
            ItemProperties.register(
                    ModItems.ROYAL_SMELTER,
                    BrireRio.id("royal_order"),
                    (stack, world, entity, seed) -> RoyalSmelterBlockItem.getBoundOrder(stack).ordinal()
            );

            // Parsed without a namespace, so this is the vanilla-namespaced blocking id, the same
            // property name vanilla shield models use.
            ResourceLocation blocking = ResourceLocation.parse("blocking");
            for (Item shield : new Item[] {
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
                // Reports 1.0 only while the holder is using this exact stack instance; every
                // other case, including no holder, gives 0.0.
                ItemProperties.register(
                        shield,
                        blocking,
                        (stack, world, entity, seed) -> entity != null
                                && entity.isUsingItem()
                                && entity.getUseItem() == stack ? 1.0F : 0.0F
                );
            }

            // The cutout layer draws each pixel either fully opaque or not at all, so transparent
            // parts of the smelter model are cut away.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ROYAL_SMELTER, RenderType.cutout());
        });
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            // Only tint layer 0 is coloured; other layers get opaque white, which leaves their
            // texture unchanged.
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }
            ItemStack storedPotion = PotionPayloadItem.getStoredPotion(stack);
            if (storedPotion.isEmpty()) {
                return 0xFFEEF8FA;
            }
            PotionContents contents = storedPotion.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            // The potion colour carries only RGB, so the alpha byte is forced opaque; a colour of
            // 0x123456 becomes 0xFF123456.
            return 0xFF000000 | contents.getColor();
        }, ModItems.POTION_PAYLOAD);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Both player skin models get the basket layer, and each is null-checked because the event
        // may have no renderer for it.
        PlayerRenderer normal = event.getSkin(PlayerSkin.Model.WIDE);
        if (normal != null) {
            normal.addLayer(new WickerBasketCarryFeatureRenderer(normal));
        }
        PlayerRenderer slim = event.getSkin(PlayerSkin.Model.SLIM);
        if (slim != null) {
            slim.addLayer(new WickerBasketCarryFeatureRenderer(slim));
        }

        EntityRenderer<Villager> renderer = event.getRenderer(EntityType.VILLAGER);
        // addLayer needs the concrete VillagerRenderer type, so the emblem layer is added only
        // when the registered renderer is one.
        if (renderer instanceof VillagerRenderer villager) {
            villager.addLayer(new RoyalArmorerEmblemFeatureRenderer(villager));
        }
    }

    /**
     * Logout is a game-bus event, unlike the mod-bus events above, so it lives in a separate
     * subscriber class.
     */
    @EventBusSubscriber(modid = "medieval_machinery", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class Runtime {
        private Runtime() {
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Cleared on logout so carry state and machine aiming do not carry over into the next
            // world or server.
            ClientWickerBasketCarryState.clear();
            ClientMachineControlController.stopAimingFromServer();
        }
    }
}
