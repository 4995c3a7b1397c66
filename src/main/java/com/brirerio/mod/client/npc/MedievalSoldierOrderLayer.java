/*
 * Draws the order garment on a soldier for each of the chest, legs and feet slots that is empty or
 * holds chainmail, using one MedievalGarmentGeoRenderer per layer. render picks the order style
 * and writes it, together with the three visibility flags, through
 * MedievalGarmentGeoContext.prepare. It then has the renderer draw, and the renderer reads those
 * flags back while setting bone visibility.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MedievalSoldierOrderLayer extends RenderLayer<MedievalSoldierEntity, MedievalSoldierModel> {
    private static final MedievalArmorItem GARMENT_ITEM = ModItems.ORDER_CHESTPLATE;
    /**
     * The garment is always drawn as this one chest item, whatever the soldier wears; the order
     * style and the covered slots reach the renderer only through the context.
     */
    private static final ItemStack GARMENT_STACK = new ItemStack(GARMENT_ITEM);
    private final MedievalGarmentGeoRenderer garmentRenderer = new MedievalGarmentGeoRenderer();

    public MedievalSoldierOrderLayer(RenderLayerParent<MedievalSoldierEntity, MedievalSoldierModel> context) {
        super(context);
    }

    @Override
    public void render(PoseStack matrices, MultiBufferSource vertices, int light, MedievalSoldierEntity entity,
                       float limbAngle, float limbDistance, float tickDelta, float animationProgress,
                       float headYaw, float headPitch) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack legs = entity.getItemBySlot(EquipmentSlot.LEGS);
        ItemStack feet = entity.getItemBySlot(EquipmentSlot.FEET);
        boolean showTorso = chest.isEmpty() || isChainmail(chest);
        boolean showLegs = legs.isEmpty() || isChainmail(legs);
        boolean showFeet = feet.isEmpty() || isChainmail(feet);
        // When all three slots are covered nothing is drawn, and the context stays as the previous
        // draw left it.
        if (!showTorso && !showLegs && !showFeet) {
            return;
        }
        OrderStyle order = resolveVisibleOrder(entity, chest, legs, feet);
        // This must come before prepForRender and renderToBuffer, since the renderer reads these
        // flags during the draw.
        MedievalGarmentGeoContext.prepare(order, showTorso, showLegs, showFeet);
        garmentRenderer.prepForRender(entity, GARMENT_STACK, EquipmentSlot.CHEST, getParentModel(), vertices,
            tickDelta, limbAngle, limbDistance, headYaw, headPitch);
        VertexConsumer consumer = vertices.getBuffer(
            RenderType.entityCutoutNoCull(garmentRenderer.getGeoModel().getTextureResource(GARMENT_ITEM)));
        // A color of -1 sets every ARGB bit, which is an opaque white tint that leaves the texture
        // colors unchanged.
        garmentRenderer.renderToBuffer(matrices, consumer, light, OverlayTexture.NO_OVERLAY, -1);
    }

    private static OrderStyle resolveVisibleOrder(MedievalSoldierEntity entity, ItemStack chest, ItemStack legs,
                                                  ItemStack feet) {
        // Checks chest, then legs, then feet, and the first medieval armor piece with a style
        // other than NONE wins. For example, a chainmail chest with order leggings gives the
        // leggings' style. If no piece qualifies, the entity's own style is used.
        for (ItemStack stack : new ItemStack[]{chest, legs, feet}) {
            if (MedievalArmorItem.isMedievalArmor(stack)) {
                OrderStyle order = MedievalArmorItem.getOrderStyle(stack);
                if (order != OrderStyle.NONE) {
                    return order;
                }
            }
        }
        return entity.getOrderStyle();
    }

    private static boolean isChainmail(ItemStack stack) {
        return stack.is(Items.CHAINMAIL_HELMET)
            || stack.is(Items.CHAINMAIL_CHESTPLATE)
            || stack.is(Items.CHAINMAIL_LEGGINGS)
            || stack.is(Items.CHAINMAIL_BOOTS);
    }
}
