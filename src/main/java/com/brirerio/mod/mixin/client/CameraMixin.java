/*
 * After vanilla camera setup has placed the first-person camera, lowers it and moves it toward the
 * block's facing if the viewed player occupies a nearby guillotine. The hook only shifts the
 * position already computed. It finds the guillotine by scanning nearby block entities for one
 * that reports this player's UUID as its occupant.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
  /**
   * Horizontal search reach in blocks. The vertical range is fixed separately at two blocks above
   * and below.
   */
  private static final int SEARCH_RADIUS = 3;
  private static final double LIE_CAMERA_Y_OFFSET = -0.8125D;
  private static final double LIE_CAMERA_FORWARD_OFFSET = 0.3125D;

  @Shadow
  public abstract Vec3 getPosition();

  @Shadow
  protected abstract void setPosition(double x, double y, double z);

  @Inject(method = "setup", at = @At("TAIL"))
  private void brireRio$lowerGuillotineCamera(BlockGetter area, Entity focusedEntity, boolean thirdPerson,
      boolean inverseView, float tickDelta, CallbackInfo ci) {
    // Third-person views and any focus entity that is not a player keep the vanilla camera.
    if (thirdPerson || !(focusedEntity instanceof AbstractClientPlayer player)) {
      return;
    }

    GuillotineBlockEntity guillotine = findOccupiedGuillotine(player);
    if (guillotine == null) {
      return;
    }

    Vec3 current = this.getPosition();
    Direction facing = guillotine.getBlockState().getValue(GuillotineBlock.FACING);
    // Example: facing north has step (0, 0, -1), so the camera drops 0.8125 and moves 0.3125
    // toward negative z, with x unchanged.
    this.setPosition(
        current.x + facing.getStepX() * LIE_CAMERA_FORWARD_OFFSET,
        current.y + LIE_CAMERA_Y_OFFSET,
        current.z + facing.getStepZ() * LIE_CAMERA_FORWARD_OFFSET);
  }

  /**
   * Scans a 7 by 5 by 7 box around the player's block position, 245 positions in all. It returns
   * the first guillotine block entity occupied by this player, or null if none is found. It runs
   * on every camera setup, so the box size bounds the cost per frame.
   */
  private static GuillotineBlockEntity findOccupiedGuillotine(AbstractClientPlayer player) {
    BlockPos center = player.blockPosition();
    for (BlockPos checkPos : BlockPos.betweenClosed(
        center.offset(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
        center.offset(SEARCH_RADIUS, 2, SEARCH_RADIUS))) {
      if (player.level().getBlockEntity(checkPos) instanceof GuillotineBlockEntity guillotine
          && guillotine.isOccupiedBy(player.getUUID())) {
        return guillotine;
      }
    }
    return null;
  }
}
