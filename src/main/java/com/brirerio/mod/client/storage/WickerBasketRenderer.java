/*
 * Draws the items inside a wicker basket; the block entity path turns them to the block's facing,
 * while the item renderer calls renderContents directly. Ordinary items in the eight slots are
 * drawn as stacked layers at fixed slot positions. Head and skull items from every slot are pooled
 * instead, up to eight of them, and laid out in a bottom row and a top row. Jitter, yaw and tilt
 * come from seeds built only from slot, layer, index and item id, so the arrangement is the same
 * on every frame.
 */
package com.brirerio.mod.client.storage;

import com.brirerio.mod.block.storage.WickerBasketBlock;
import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class WickerBasketRenderer implements BlockEntityRenderer<WickerBasketBlockEntity> {
    /**
     * X,Z centres in block units, indexed by slot number, for slots 0 to 7.
     */
    private static final double[][] SLOT_POSITIONS = new double[][]{
            {0.37, 0.36}, {0.50, 0.35}, {0.63, 0.37},
            {0.40, 0.49}, {0.60, 0.50},
            {0.37, 0.63}, {0.50, 0.64}, {0.63, 0.62}
    };
    /**
     * Indexed by the number of heads in a row (0 to 4), each entry holds that many X,Z centres;
     * renderHeads never puts more than four heads in a row.
     */
    private static final double[][][] HEAD_LAYER_LAYOUTS = new double[][][]{
            new double[0][],
            {{0.50, 0.50}},
            {{0.39, 0.50}, {0.61, 0.50}},
            {{0.50, 0.38}, {0.39, 0.60}, {0.61, 0.60}},
            {{0.39, 0.39}, {0.61, 0.40}, {0.40, 0.61}, {0.61, 0.60}}
    };

    public WickerBasketRenderer(BlockEntityRendererProvider.Context context) {
    }

    public WickerBasketRenderer() {
    }

    @Override
    public void render(WickerBasketBlockEntity basket,
                       float tickDelta,
                       PoseStack matrices,
                       MultiBufferSource consumers,
                       int light,
                       int overlay) {
        Direction facing = basket.getBlockState().getValue(WickerBasketBlock.FACING);

        // 让内容物跟随篮子朝向
        matrices.pushPose();
        matrices.translate(0.5, 0.0, 0.5);
        // Rotating around the block centre by the negative of the facing's yaw; the translates on
        // either side keep that centre fixed.
        matrices.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        matrices.translate(-0.5, 0.0, -0.5);

        renderContents(basket, matrices, consumers, light);

        matrices.popPose();
    }

    public void renderContents(WickerBasketBlockEntity basket,
                               PoseStack matrices,
                               MultiBufferSource consumers,
                               int light) {
        Minecraft client = Minecraft.getInstance();
        // A light value of 0 is replaced with full brightness, so contents drawn without lighting
        // data do not come out black.
        int packedLight = light == 0 ? 0xF000F0 : light;
        List<ItemStack> visibleHeads = new ArrayList<>(8);
        for (int slot = 0; slot < 8; slot++) {
            ItemStack stack = basket.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            if (isHeadItem(stack)) {
                // Each head item counts once, capped so the pool never exceeds eight; for example,
                // a stack of 5 followed by a stack of 6 adds 5 and then 3.
                int visible = Math.min(stack.getCount(), 8 - visibleHeads.size());
                for (int i = 0; i < visible; i++) {
                    visibleHeads.add(stack);
                }
                continue;
            }

            renderNormalStack(client, basket, stack, slot, matrices, consumers, packedLight);
        }

        renderHeads(client, basket, visibleHeads, matrices, consumers, packedLight);
    }

    private static void renderNormalStack(Minecraft client,
                                          WickerBasketBlockEntity basket,
                                          ItemStack stack,
                                          int slot,
                                          PoseStack matrices,
                                          MultiBufferSource consumers,
                                          int packedLight) {
        // One layer per 11 items, up to six layers: counts 1 to 11 give 1 layer, 12 to 22 give 2,
        // and 56 or more give 6.
        int layers = 1 + Math.min(5, (stack.getCount() - 1) / 11);
        double baseX = SLOT_POSITIONS[slot][0];
        double baseZ = SLOT_POSITIONS[slot][1];

        for (int layer = 0; layer < layers; layer++) {
            // For slot 0, layer 0 the seed is 9187; (9187*17)%13 is 10, so jitterX is
            // (10-6)*0.0025 = 0.01, and the range is -0.015 to 0.015.
            long seed = 9187L + slot * 131L + layer * 47L;
            double jitterX = ((seed * 17L) % 13L - 6L) * 0.0025;
            double jitterZ = ((seed * 29L) % 13L - 6L) * 0.0025;
            float yaw = ((seed * 37L) % 360L);
            // tiltX falls between -82 and -68 degrees, laying items almost flat, and tiltZ falls
            // between -7 and 7.
            float tiltX = -82.0f + ((seed * 7L) % 15L);
            float tiltZ = -7.0f + ((seed * 11L) % 15L);

            matrices.pushPose();
            matrices.translate(baseX + jitterX, 0.180 + layer * 0.073, baseZ + jitterZ);
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            matrices.mulPose(Axis.XP.rotationDegrees(tiltX));
            matrices.mulPose(Axis.ZP.rotationDegrees(tiltZ));
            matrices.scale(0.82f, 0.82f, 0.82f);
            client.getItemRenderer().renderStatic(
                    stack,
                    ItemDisplayContext.GROUND,
                    packedLight,
                    OverlayTexture.NO_OVERLAY,
                    matrices,
                    consumers,
                    basket.getLevel(),
                    slot * 8 + layer
            );
            matrices.popPose();
        }
    }

    private static void renderHeads(Minecraft client,
                                    WickerBasketBlockEntity basket,
                                    List<ItemStack> heads,
                                    PoseStack matrices,
                                    MultiBufferSource consumers,
                                    int packedLight) {
        // The first four heads form the bottom row and any others form the top row; for example,
        // six heads give rows of 4 and 2.
        int bottomCount = Math.min(4, heads.size());
        int topCount = Math.max(0, heads.size() - bottomCount);

        for (int index = 0; index < heads.size(); index++) {
            int level = index < bottomCount ? 0 : 1;
            int layerIndex = level == 0 ? index : index - bottomCount;
            int layerCount = level == 0 ? bottomCount : topCount;
            double[] base = HEAD_LAYER_LAYOUTS[layerCount][layerIndex];
            // Because the seed mixes in the item's registry id, different head types at the same
            // index get different jitter, between -0.024 and 0.024.
            long seed = 31337L + index * 9973L + BuiltInRegistries.ITEM.getId(heads.get(index).getItem()) * 131L;
            double jitterX = (((seed * 17L) & 0xFL) - 7.5) * 0.0032;
            double jitterZ = (((seed * 29L) & 0xFL) - 7.5) * 0.0032;
            // Heads at index 1, 4 and 7 get a loose yaw between -40 and 40 degrees. The others
            // face outward from the basket centre with up to 8 degrees of noise, and a lone
            // centred head gets atan2 of zero, which is 0.
            boolean looksOut = index % 3 != 1;
            float yaw;
            if (looksOut) {
                double dx = base[0] - 0.5;
                double dz = base[1] - 0.5;
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                yaw += ((seed * 37L) % 17L) - 8.0f;
            } else {
                yaw = ((seed * 37L) % 81L) - 40.0f;
            }
            float tiltX = looksOut
                    ? ((seed * 11L) % 9L) - 4.0f
                    : ((seed * 11L) % 19L) - 9.0f;
            float tiltZ = ((seed * 19L) % 17L) - 8.0f;

            matrices.pushPose();
            // The top row sits at 0.35, twice the height of the bottom row.
            matrices.translate(base[0] + jitterX, level == 0 ? 0.175 : 0.350, base[1] + jitterZ);
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            matrices.mulPose(Axis.XP.rotationDegrees(tiltX));
            matrices.mulPose(Axis.ZP.rotationDegrees(tiltZ));
            matrices.scale(0.70f, 0.70f, 0.70f);
            client.getItemRenderer().renderStatic(
                    heads.get(index),
                    ItemDisplayContext.GROUND,
                    packedLight,
                    OverlayTexture.NO_OVERLAY,
                    matrices,
                    consumers,
                    basket.getLevel(),
                    700 + index
            );
            matrices.popPose();
        }
    }

    private static boolean isHeadItem(ItemStack stack) {
        // Any item from any namespace whose registry path contains "head" or "skull" is treated as
        // a head.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains("head") || path.contains("skull");
    }
}
