// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Armour drawn from a GeoModel in place of the vanilla armour model. Bones named armorHead, armorBody,
 * armorRightArm, armorLeftArm, armorRightLeg, armorLeftLeg, armorRightBoot and armorLeftBoot follow the
 * wearer's model parts and are shown by slot.
 */
@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected HumanoidModel<?> baseModel;
    protected Entity currentEntity;

    protected EquipmentSlot currentSlot;
    protected float partialTick;
    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
        // The parts are empty here, with no cubes, whereas GeckoLib bakes this model from the
        // vanilla inner armour layer.
        super(emptyHumanoidRoot());
        this.model = model;
    }

    private static ModelPart emptyHumanoidRoot() {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            parts.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), parts);
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    @Override
    public long getInstanceId(T animatable) {
        return currentEntity == null ? 0 : currentEntity.getId();
    }

    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.animatable = stack == null ? null : (T) stack.getItem();
    }

    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel,
            MultiBufferSource bufferSource, float partialTick, float limbSwing, float limbSwingAmount, float netHeadYaw,
            float headPitch) {
        prepForRender(entity, stack, slot, baseModel);
        this.partialTick = partialTick;
    }

    /** One frame of the armour: bones follow the wearer, slot visibility, animations; nothing is drawn. */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (animatable == null) {
            return;
        }
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        // These steps run here before preRender. In GeckoLib they run inside preRender, which also
        // scales the model for baby wearers, so an override of preRender changes them in GeckoLib
        // but not in this stub.
        grabRelevantBones(baked);
        if (baseModel != null) {
            applyBaseTransformations(baseModel);
        }
        if (currentSlot != null) {
            applyBoneVisibilityBySlot(currentSlot);
        }
        model.handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, false));
        poseStack.pushPose();
        preRender(poseStack, animatable, baked, null, buffer, false, partialTick, packedLight, packedOverlay, colour);
        actuallyRender(poseStack, animatable, baked, null, null, buffer, false, partialTick, packedLight, packedOverlay, colour);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, animatable, baked, null, null, buffer, partialTick, packedLight, packedOverlay);
        }
        postRender(poseStack, animatable, baked, null, buffer, false, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /**
     * Bones are looked up on every frame here, whereas GeckoLib looks them up again only when the
     * baked model changes.
     */
    protected void grabRelevantBones(BakedGeoModel bakedModel) {
        head = getHeadBone(model);
        body = getBodyBone(model);
        rightArm = getRightArmBone(model);
        leftArm = getLeftArmBone(model);
        rightLeg = getRightLegBone(model);
        leftLeg = getLeftLegBone(model);
        rightBoot = getRightBootBone(model);
        leftBoot = getLeftBootBone(model);
    }

    public GeoBone getHeadBone(GeoModel<T> model) {
        return model.getBone("armorHead").orElse(null);
    }

    public GeoBone getBodyBone(GeoModel<T> model) {
        return model.getBone("armorBody").orElse(null);
    }

    public GeoBone getRightArmBone(GeoModel<T> model) {
        return model.getBone("armorRightArm").orElse(null);
    }

    public GeoBone getLeftArmBone(GeoModel<T> model) {
        return model.getBone("armorLeftArm").orElse(null);
    }

    public GeoBone getRightLegBone(GeoModel<T> model) {
        return model.getBone("armorRightLeg").orElse(null);
    }

    public GeoBone getLeftLegBone(GeoModel<T> model) {
        return model.getBone("armorLeftLeg").orElse(null);
    }

    public GeoBone getRightBootBone(GeoModel<T> model) {
        return model.getBone("armorRightBoot").orElse(null);
    }

    public GeoBone getLeftBootBone(GeoModel<T> model) {
        return model.getBone("armorLeftBoot").orElse(null);
    }

    /** Bones take the rotation of the wearer's parts and their offset from the humanoid rest pose. */
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
        follow(baseModel.head, head, 0, 0);
        follow(baseModel.body, body, 0, 0);
        follow(baseModel.rightArm, rightArm, -5, 2);
        follow(baseModel.leftArm, leftArm, 5, 2);
        follow(baseModel.rightLeg, rightLeg, -2, 12);
        follow(baseModel.leftLeg, leftLeg, 2, 12);
        follow(baseModel.rightLeg, rightBoot, -2, 12);
        follow(baseModel.leftLeg, leftBoot, 2, 12);
    }

    private static void follow(ModelPart part, GeoBone bone, float restX, float restY) {
        if (part == null || bone == null) {
            return;
        }
        RenderUtil.matchModelPartRot(part, bone);
        bone.updatePosition(part.x - restX, restY - part.y, part.z);
    }

    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        setAllVisible(false);
        switch (currentSlot) {
            case HEAD -> setBoneVisible(head, true);
            case CHEST -> {
                setBoneVisible(body, true);
                setBoneVisible(rightArm, true);
                setBoneVisible(leftArm, true);
            }
            case LEGS -> {
                setBoneVisible(rightLeg, true);
                setBoneVisible(leftLeg, true);
            }
            case FEET -> {
                setBoneVisible(rightBoot, true);
                setBoneVisible(leftBoot, true);
            }
            default -> {
            }
        }
    }

    public void setAllVisible(boolean visible) {
        for (GeoBone bone : new GeoBone[] {head, body, rightArm, leftArm, rightLeg, leftLeg, rightBoot, leftBoot}) {
            setBoneVisible(bone, visible);
        }
    }

    protected void setBoneVisible(GeoBone bone, boolean visible) {
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
