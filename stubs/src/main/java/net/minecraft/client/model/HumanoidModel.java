// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends AgeableListModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The humanoid mesh: head with hat, body, arms and legs, grown by the deformation. */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5F)),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, grow),
                PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, grow),
                PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Head follows the look angles (degrees); legs swing against each other and arms against the legs;
     * then riding, the arm poses, the attack swing and crouching adjust the parts.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // ageInTicks and swimAmount are never read in this stub. Minecraft's HumanoidModel bobs
        // the arms with ageInTicks and blends toward a swimming pose by swimAmount.
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        body.yRot = 0.0F;
        body.xRot = 0.0F;
        for (ModelPart part : List.of(head, rightArm, leftArm, rightLeg, leftLeg)) {
            PartPose rest = part.getInitialPose();
            part.setPos(rest.x, rest.y, rest.z);
        }
        // The swing is sin(limbSwing * 0.6) * limbSwingAmount, with the arms at half of it and
        // opposite the legs. Minecraft's HumanoidModel uses cos(limbSwing * 0.6662) scaled by 1.4
        // for the legs, and a cosine half a turn out of phase for the arms, so these poses differ
        // in both size and phase.
        float swing = (float) Math.sin(limbSwing * 0.6F) * limbSwingAmount;
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        rightLeg.yRot = 0.0F;
        leftLeg.yRot = 0.0F;
        rightLeg.zRot = 0.0F;
        leftLeg.zRot = 0.0F;
        rightArm.xRot = -swing * 0.5F;
        leftArm.xRot = swing * 0.5F;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        if (riding) {
            rightArm.xRot -= 0.6F;
            leftArm.xRot -= 0.6F;
            rightLeg.xRot = -1.4F;
            rightLeg.yRot = 0.3F;
            leftLeg.xRot = -1.4F;
            leftLeg.yRot = -0.3F;
        }
        poseArm(rightArm, rightArmPose, 1.0F);
        poseArm(leftArm, leftArmPose, -1.0F);
        // Minecraft shapes the attack differently. It turns the body by a full sine period of the
        // square root of attackTime, and it also turns the swinging arm in yRot and zRot. Here
        // only a half sine lifts the arm and turns the body.
        if (attackTime > 0.0F) {
            // The swinging arm lifts forward and the body turns with it.
            ModelPart arm = entity.getMainArm() == HumanoidArm.LEFT ? leftArm : rightArm;
            float lift = (float) Math.sin(Math.PI * attackTime);
            body.yRot = (entity.getMainArm() == HumanoidArm.LEFT ? -0.2F : 0.2F) * lift;
            arm.xRot -= 1.2F * lift;
        }
        if (crouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
            head.y += 4.2F;
        }
        hat.copyFrom(head);
    }

    /** side is 1 for the right arm, -1 for the left. */
    private void poseArm(ModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case ITEM -> arm.xRot = arm.xRot * 0.5F - 0.3F;
            case BLOCK -> {
                arm.xRot = arm.xRot * 0.5F - 0.95F;
                arm.yRot = -0.5F * side;
            }
            case BOW_AND_ARROW, CROSSBOW_HOLD, CROSSBOW_CHARGE -> {
                arm.xRot = -1.57F + head.xRot;
                arm.yRot = head.yRot - 0.1F * side;
            }
            case THROW_SPEAR -> arm.xRot = arm.xRot * 0.5F - 3.14F;
            case SPYGLASS, TOOT_HORN -> {
                arm.xRot = head.xRot - 1.9F;
                arm.yRot = head.yRot - 0.26F * side;
            }
            case BRUSH -> arm.xRot = arm.xRot * 0.5F - 0.6F;
            default -> {
            }
        }
    }

    /** Copies poses and part placement onto another humanoid model (armour layers do this each frame). */
    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.crouching = crouching;
        model.swimAmount = swimAmount;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    protected ModelPart getArm(HumanoidArm side) {
        return side == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        getArm(side).translateAndRotate(poseStack);
    }

    @Override
    public ModelPart getHead() {
        return head;
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
