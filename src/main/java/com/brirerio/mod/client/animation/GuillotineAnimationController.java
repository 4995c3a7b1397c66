/*
 * Drives a lying-down animation, on the client only, for players who occupy a guillotine.
 * registerLayer must run once first so each player gets a controller layer. tick then runs every
 * client tick and, for each player, looks for a nearby guillotine block entity that reports that
 * player's UUID as its occupant. While one is found, the player's body yaw is pinned to the
 * block's facing and the animation is triggered if none is playing. Once none is found, any
 * triggered animation is stopped.
 */
package com.brirerio.mod.client.animation;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class GuillotineAnimationController {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "guillotine_player_layer");
    private static final ResourceLocation ANIMATION_ID = ResourceLocation.fromNamespaceAndPath("medieval-machinery", "guillotine_lie");
    private static final int LAYER_PRIORITY = 1500;
    /**
     * Horizontal reach of the occupancy search, while the vertical reach is fixed at 2. Each
     * player therefore scans a 7 by 5 by 7 box of 245 positions every tick, and the first match in
     * iteration order wins.
     */
    private static final int SEARCH_RADIUS = 3;

    private GuillotineAnimationController() {
    }

    public static void registerLayer() {
        // The state handler returns STOP every time, so this layer only shows what tick triggers
        // on it.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, LAYER_PRIORITY,
                player -> new PlayerAnimationController(player, (controller, state, setter) -> PlayState.STOP));
    }

    public static void tick(final Minecraft client) {
        if (client.level == null) {
            return;
        }

        for (final AbstractClientPlayer player : client.level.players()) {
            if (!(PlayerAnimationAccess.getPlayerAnimationLayer(player, LAYER_ID)
                    instanceof final PlayerAnimationController controller)) {
                continue;
            }

            final GuillotineBlockEntity guillotine = findOccupiedGuillotine(player);
            if (guillotine == null) {
                // Stopping only when something is triggered leaves idle players untouched on every
                // tick.
                if (controller.getTriggeredAnimation() != null) {
                    controller.stopTriggeredAnimation();
                    controller.stop();
                }
                continue;
            }

            lockBodyRotation(player, guillotine);

            // Also waits until the animation resource is loaded. Until then the controller stays
            // idle, so the check simply repeats on later ticks.
            if (controller.getTriggeredAnimation() == null
                    && PlayerAnimResources.hasAnimation(ANIMATION_ID)) {
                controller.triggerAnimation(ANIMATION_ID);
            }
        }
    }

    private static GuillotineBlockEntity findOccupiedGuillotine(final AbstractClientPlayer player) {
        final BlockPos center = player.blockPosition();
        for (BlockPos checkPos : BlockPos.betweenClosed(
                center.offset(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                center.offset(SEARCH_RADIUS, 2, SEARCH_RADIUS))) {
            if (player.level().getBlockEntity(checkPos) instanceof final GuillotineBlockEntity guillotine
                    && guillotine.isOccupiedBy(player.getUUID())) {
                return guillotine;
            }
        }
        return null;
    }

    private static void lockBodyRotation(final AbstractClientPlayer player, final GuillotineBlockEntity guillotine) {
        final float bodyYaw = guillotine.getBlockState().getValue(GuillotineBlock.FACING).toYRot();
        player.setYBodyRot(bodyYaw);
        // Setting the previous-tick value as well leaves nothing for partial-tick interpolation to
        // blend between, so the body does not swing.
        player.yBodyRotO = bodyYaw;
    }
}
