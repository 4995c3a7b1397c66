/*
 * Hooks client initialization for every item and registers at most one extra client extension,
 * before the method's own body runs. The item's runtime class decides which. Medieval armor gets a
 * Geo armor model built lazily per item. Machine and special items get one of two shared renderer
 * instances. Every other item passes through with nothing added.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.npc.MedievalArmorGeoContext;
import com.brirerio.mod.client.npc.MedievalArmorGeoRenderer;
import com.brirerio.mod.client.render.ForgeMachineItemRenderer;
import com.brirerio.mod.client.render.ForgeSpecialItemRenderer;
import com.brirerio.mod.item.CatapultItem;
import com.brirerio.mod.item.CatapultSpecialPayloadItem;
import com.brirerio.mod.item.FieldCannonItem;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderShieldItem;
import com.brirerio.mod.item.StationaryCannonItem;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Supplies client item extensions: a Geo armor model for medieval armor and custom
 * item renderers for machine and special items.
 */
@Mixin(Item.class)
public abstract class MachineItemClientExtensionsMixin {
  @Inject(method = "initializeClient", at = @At("HEAD"), remap = false)
  private void brireRio$initializeMachineRenderer(Consumer<IClientItemExtensions> consumer, CallbackInfo ci) {
    Item self = (Item) (Object) this;
    // Armor is checked first and returns, so an armor item never also gets a custom item renderer.
    if (self instanceof MedievalArmorItem) {
      consumer.accept(new IClientItemExtensions() {
        // Created on the first armor model request and reused for every later entity and slot of
        // this item. It is re-prepared on each call rather than rebuilt.
        private MedievalArmorGeoRenderer renderer;

        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity,
            ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
          // The Geo context is set first, so the renderer is prepared against the entity and stack
          // now being drawn.
          MedievalArmorGeoContext.prepare(livingEntity, itemStack);
          if (renderer == null) {
            renderer = new MedievalArmorGeoRenderer();
          }
          renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
          return renderer;
        }
      });
      return;
    }
    boolean machine = self instanceof CatapultItem || self instanceof FieldCannonItem
        || self instanceof StationaryCannonItem;
    // Any BlockItem counts as special here, so block items use the special renderer.
    boolean special = self instanceof CatapultSpecialPayloadItem || self instanceof OrderShieldItem
        || self instanceof BlockItem;
    if (!machine && !special) {
      return;
    }
    consumer.accept(new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Machine wins when both flags hold. For example, a class that is both a catapult item and
        // a block item gets the machine renderer.
        return machine ? ForgeMachineItemRenderer.INSTANCE : ForgeSpecialItemRenderer.INSTANCE;
      }
    });
  }
}
