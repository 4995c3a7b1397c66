/*
 * Renders the medieval soldier with a humanoid model scaled to 15/16. Its layers, in order of
 * addition, are the order garment, QuartermasterFarmerHatFeatureRenderer, vanilla armor and held
 * items. Each render call temporarily rewrites the entity's main-hand and head slots to show work
 * items or hide a quartermaster's helmet. It then sets the arm poses from the resulting items,
 * draws with a seat offset for the current vehicle, and restores the slots.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

public final class MedievalSoldierRenderer extends MobRenderer<MedievalSoldierEntity, MedievalSoldierModel> {
    private static final ResourceLocation DEFAULT_TEXTURE = BrireRio.id("textures/entity/npc/recruit_villager.png");

    public MedievalSoldierRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new MedievalSoldierModel(context.bakeLayer(MedievalSoldierModel.LAYER)), 0.5F);
        addLayer(new MedievalSoldierOrderLayer(this));
        addLayer(new QuartermasterFarmerHatFeatureRenderer(this, context));
        addLayer(new HumanoidArmorLayer<>(this,
            new MedievalSoldierVanillaArmorModel(context.bakeLayer(MedievalSoldierVanillaArmorModel.INNER_LAYER)),
            new MedievalSoldierVanillaArmorModel(context.bakeLayer(MedievalSoldierVanillaArmorModel.OUTER_LAYER)),
            context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(MedievalSoldierEntity entity, float yaw, float tickDelta, PoseStack matrices,
                       MultiBufferSource vertices, int light) {
        // Composting or an active plant visual, checked at tick count plus partial tick, takes
        // priority. The machine visual is read only when neither is active, and the real main-hand
        // stack is copied first so it can be put back after drawing.
        ItemStack farmingVisualOriginal = ItemStack.EMPTY;
        boolean farmingHandOverride = entity.isQuartermasterCompostingVisual()
            || entity.isFarmPlantVisualActive(entity.tickCount + tickDelta);
        ItemStack machineHeldVisual = farmingHandOverride ? ItemStack.EMPTY : entity.getMachineHeldVisual();
        boolean machineHeldOverride = !machineHeldVisual.isEmpty();
        if (farmingHandOverride || machineHeldOverride) {
            farmingVisualOriginal = entity.getMainHandItem().copy();
            entity.setItemSlot(EquipmentSlot.MAINHAND,
                farmingHandOverride ? entity.getQuartermasterWorkVisualStack() : machineHeldVisual.copy());
        }
        // Runs after the swap so the poses match the item being shown rather than the real one.
        updateArmPoses(entity);
        ItemStack hiddenQuartermasterHelmet = ItemStack.EMPTY;
        // A quartermaster's helmet is removed for the draw, so the armor layer finds the head slot
        // empty, and it is put back afterwards.
        if (entity.getNpcRole() == NpcRole.QUARTERMASTER
            && !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            hiddenQuartermasterHelmet = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
            entity.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        // The seat offset is pushed and popped around the draw so it moves only this entity.
        matrices.pushPose();
        matrices.translate(0.0D, SoldierSeatOffset.forVehicle(entity.getVehicle()), 0.0D);
        super.render(entity, yaw, tickDelta, matrices, vertices, light);
        matrices.popPose();
        // The restores undo the changes in reverse order, and the main hand gets back the copy
        // taken before the swap.
        if (!hiddenQuartermasterHelmet.isEmpty()) {
            entity.setItemSlot(EquipmentSlot.HEAD, hiddenQuartermasterHelmet);
        }
        if (farmingHandOverride || machineHeldOverride) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, farmingVisualOriginal);
        }
    }

    /**
     * Maps the main hand to rightArmPose and the off hand to leftArmPose, checking in order:
     * blocking with a shield, a bow attack, a crossbow attack, and finally plain holding.
     */
    private void updateArmPoses(MedievalSoldierEntity entity) {
        ItemStack main = entity.getMainHandItem();
        ItemStack off = entity.getOffhandItem();
        if (entity.isUsingItem() && entity.getUseItem().getItem() instanceof ShieldItem) {
            // The shield hand gets BLOCK, and the other hand gets EMPTY or ITEM depending on
            // whether it holds anything.
            boolean shieldInMainHand = entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
            model.rightArmPose = shieldInMainHand ? HumanoidModel.ArmPose.BLOCK :
                main.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            model.leftArmPose = shieldInMainHand
                ? off.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM
                : HumanoidModel.ArmPose.BLOCK;
            return;
        }
        if (entity.isRangedAttackAnimating() && main.getItem() instanceof BowItem) {
            model.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            return;
        }
        if (entity.isRangedAttackAnimating() && main.getItem() instanceof CrossbowItem) {
            NpcRangedVisualState visual = entity.getRangedVisualState();
            // LOAD shows ITEM, PREPARE shows CROSSBOW_CHARGE, and any other state shows
            // CROSSBOW_HOLD; the off arm always gets ITEM here.
            HumanoidModel.ArmPose pose = visual == NpcRangedVisualState.LOAD ? HumanoidModel.ArmPose.ITEM :
                visual == NpcRangedVisualState.PREPARE ? HumanoidModel.ArmPose.CROSSBOW_CHARGE :
                    HumanoidModel.ArmPose.CROSSBOW_HOLD;
            model.rightArmPose = pose;
            model.leftArmPose = HumanoidModel.ArmPose.ITEM;
            return;
        }
        model.rightArmPose = main.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.leftArmPose = off.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation getTextureLocation(MedievalSoldierEntity entity) {
        String appearance = entity.getAppearanceId();
        // A null or "villager" id uses the default texture. Any other id maps to skins/<id>.png,
        // so "knight" gives textures/entity/npc/skins/knight.png.
        if (appearance == null || appearance.equals("villager")) {
            return DEFAULT_TEXTURE;
        }
        return BrireRio.id("textures/entity/npc/skins/" + appearance + ".png");
    }

    @Override
    protected void scale(MedievalSoldierEntity entity, PoseStack matrices, float amount) {
        // Shrinks the whole model uniformly to 15/16 of its size.
        matrices.scale(0.9375F, 0.9375F, 0.9375F);
    }
}
