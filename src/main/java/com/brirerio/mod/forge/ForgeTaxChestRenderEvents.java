/*
 * Draws an emblem on each tax chest listed by TaxChestEditorClient during the client's
 * AFTER_ENTITIES render stage. render skips chests more than 128 blocks from the player, chests
 * clearly behind the camera and positions without a ChestBlockEntity. renderChestMarks places four
 * side marks and one lid mark that follows the chest's opening animation. renderMark applies one
 * translate and rotation and hands the quad to TaxChestEmblemQuadRenderer. All marks share one
 * buffer source, which is flushed once after the loop.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEmblemQuadRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = BrireRioForge.MOD_ID, value = Dist.CLIENT)
public final class ForgeTaxChestRenderEvents {
    private ForgeTaxChestRenderEvents() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the marks are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        Vec3 camera = event.getCamera().getPosition();
        PoseStack matrices = event.getPoseStack();
        MultiBufferSource.BufferSource consumers = client.renderBuffers().bufferSource();
        Vec3 forward = Vec3.directionFromRotation(event.getCamera().getXRot(), event.getCamera().getYRot());

        for (BlockPos pos : TaxChestEditorClient.getTaxChestPositions()) {
            // Squared distances avoid a square root: a chest centre more than 128 blocks from the
            // player exceeds 16384 and is skipped.
            if (client.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 128 * 128) {
                continue;
            }
            Vec3 toChest = Vec3.atCenterOf(pos).subtract(camera);
            // forward is a unit vector, so the dot product is the signed distance along the view.
            // Only chests more than one block behind the camera are culled, which leaves slack for
            // a chest right beside the viewer.
            if (toChest.dot(forward) < -1) continue;
            // Positions that no longer hold a chest, for example after it is broken or unloaded,
            // are skipped.
            if (!(client.level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) continue;
            renderChestMarks(client, matrices, consumers, camera, pos, chest);
        }
        // A single flush after the loop draws everything buffered for all chests.
        consumers.endBatch();
    }

    private static void renderChestMarks(Minecraft client, PoseStack matrices, MultiBufferSource consumers, Vec3 camera, BlockPos pos, ChestBlockEntity chest) {
        matrices.pushPose();
        // The pose is camera-relative, so this moves the origin to the chest's minimum corner. The
        // mark offsets below are then in block-local units from 0 to 1.
        matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        // Side marks sit at height 0.31, inset 0.035 from each of the four faces. Yaw 0, 180, 90
        // and -90 turn each one to match its face.
        renderMark(client, matrices, consumers, 0.5, 0.31, 0.035, 0F, 0F);
        renderMark(client, matrices, consumers, 0.5, 0.31, 0.965, 180F, 0F);
        renderMark(client, matrices, consumers, 0.035, 0.31, 0.5, 90F, 0F);
        renderMark(client, matrices, consumers, 0.965, 0.31, 0.5, -90F, 0F);

        // NORTH is the fallback when the state has no horizontal facing.
        Direction facing = chest.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? chest.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        // Openness is taken at the partial tick so the lid mark moves smoothly between ticks.
        float progress = chest.getOpenNess(client.getTimer().getGameTimeDeltaPartialTick(false));
        // Cubic ease-out: a progress of 0.5 gives 1 - 0.125 = 0.875.
        float eased = 1F - (1F - progress) * (1F - progress) * (1F - progress);
        // The lid mark follows the lid as it swings around its hinge
        double angle = eased * (Math.PI * 0.5D);
        // The hinge lies 0.42 from the centre, against the facing direction. For SOUTH (stepZ 1),
        // hingeZ is 0.08. When closed (cos 1) the mark sits at z 0.5, y 0.895. When fully open
        // (angle π/2) it sits at z 0.08, y 1.315.
        double hingeX = 0.5D - facing.getStepX() * 0.42D;
        double hingeZ = 0.5D - facing.getStepZ() * 0.42D;
        double radius = 0.42D;
        double lidX = hingeX + facing.getStepX() * radius * Math.cos(angle);
        double lidZ = hingeZ + facing.getStepZ() * radius * Math.cos(angle);
        double lidY = 0.895D + radius * Math.sin(angle);
        // SOUTH, and any other value, takes the default yaw of 0.
        float facingYaw = switch (facing) {
            case NORTH -> 180F;
            case WEST -> 90F;
            case EAST -> -90F;
            default -> 0F;
        };
        // Pitch is 90 while closed and grows with the lid angle, reaching 180 at full open.
        renderMark(client, matrices, consumers, lidX, lidY, lidZ, facingYaw, 90F + (float) Math.toDegrees(angle));
        matrices.popPose();
    }

    private static void renderMark(Minecraft client, PoseStack matrices, MultiBufferSource consumers, double x, double y, double z, float yaw, float pitch) {
        // Push and pop isolate each mark, so the next mark starts again from the chest-local pose.
        // Yaw is applied before pitch, so the pitch turns about the already-yawed X axis.
        matrices.pushPose();
        matrices.translate(x, y, z);
        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        matrices.mulPose(Axis.XP.rotationDegrees(pitch));
        TaxChestEmblemQuadRenderer.render(matrices, consumers);
        matrices.popPose();
    }
}
