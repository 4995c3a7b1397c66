// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/**
 * Worn armour: for each armour slot the inner (legs) or outer model takes the wearer's pose, shows the
 * slot's parts, and is drawn. An item's client extensions (or GeckoLib render provider) may hand a
 * model of their own instead.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * The model manager is ignored here, whereas Minecraft uses it for the armour trim atlas.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.CHEST, packedLight, outerModel);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.LEGS, packedLight, innerModel);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.FEET, packedLight, outerModel);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.HEAD, packedLight, outerModel);
    }

    private void renderArmorPiece(PoseStack poseStack, MultiBufferSource bufferSource, T entity, EquipmentSlot slot, int packedLight, A model) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (!(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) {
            return;
        }
        getParentModel().copyPropertiesTo(model);
        setPartVisibility(model, slot);
        Model armorModel = getArmorModelHook(entity, stack, slot, model);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Unlike Minecraft, the texture path is built from the item's registry id instead of the
        // armour material's layers, and no dye colour, trim or enchantment glint is drawn.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/models/armor/" + id.getPath() + (slot == EquipmentSlot.LEGS ? "_layer_2.png" : "_layer_1.png"));
        armorModel.renderToBuffer(poseStack, bufferSource.getBuffer(RenderType.armorCutoutNoCull(texture)), packedLight,
                OverlayTexture.NO_OVERLAY, -1);
    }

    protected void setPartVisibility(A model, EquipmentSlot slot) {
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            default -> {
            }
        }
    }

    /** The model an item's client extensions hand out for this slot, else GeckoLib's, else the vanilla one. */
    protected Model getArmorModelHook(T entity, ItemStack stack, EquipmentSlot slot, A model) {
        Model custom = IClientItemExtensions.of(stack.getItem()).getHumanoidArmorModel(entity, stack, slot, model);
        if (custom != model && custom != null) {
            return custom;
        }
        HumanoidModel<?> geo = GeoRenderProvider.of(stack).getGeoArmorRenderer(entity, stack, slot, model);
        return geo != null ? geo : model;
    }
}
