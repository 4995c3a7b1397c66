/*
 * Makes the client's block-cracking display treat multi-block structures as one. After vanilla
 * records a breaker's progress at a position, the hook does three things. It updates the
 * decorative catapult's break state and spawns plank chips, copies the progress onto the other
 * half of a watchpost, and forwards guillotine part progress to its controller. A static flag and
 * a map keep the copied watchpost calls from repeating themselves and let them be cleared later.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostPart;
import com.brirerio.mod.block.machine.catapult.DecorativeCatapultPartBlock;
import com.brirerio.mod.block.machine.guillotine.GuillotinePartBlock;
import com.brirerio.mod.client.DecorativeCatapultBreakVisualState;
import com.brirerio.mod.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientWorldMixin {
  /**
   * True only while this hook is issuing a copied watchpost call. The nested call re-enters this
   * hook and checks the flag so it does not copy again.
   */
  private static boolean brireRio$mirroringWatchpostBreaking;
  /**
   * Maps the real breaker's id to the watchpost position its progress was copied to, so a later
   * negative progress can clear that copy.
   */
  private static final Map<Integer, BlockPos> brireRio$watchpostMirrorByBreaker = new HashMap<>();

  /**
   * Flipping bit 30 gives the copy its own breaker id, so it is tracked apart from the breaker's
   * real progress. Flipping it twice gives back the original id.
   */
  private static int brireRio$watchpostMirrorEntityId(int entityId) {
    return entityId ^ 0x40000000;
  }

  @Inject(method = "destroyBlockProgress", at = @At("TAIL"))
  private void brireRio$showRoyalGuillotineBreakingAnimation(int entityId, BlockPos pos, int progress,
      CallbackInfo ci) {
    ClientLevel world = (ClientLevel) (Object) this;
    // Negative progress means the breaker stopped. The remembered copy is cleared with the same
    // negative value under the mirror id.
    if (!brireRio$mirroringWatchpostBreaking && progress < 0) {
      BlockPos previousMirror = brireRio$watchpostMirrorByBreaker.remove(entityId);
      if (previousMirror != null) {
        brireRio$mirroringWatchpostBreaking = true;
        try {
          world.destroyBlockProgress(brireRio$watchpostMirrorEntityId(entityId),
              previousMirror, progress);
        } finally {
          brireRio$mirroringWatchpostBreaking = false;
        }
      }
    }

    BlockState state = world.getBlockState(pos);
    // The catapult's main block anchors itself, a part block resolves its controller position, and
    // any other block gives null.
    BlockPos catapultAnchor = state.is(ModBlocks.DECORATIVE_CATAPULT)
        ? pos
        : state.is(ModBlocks.DECORATIVE_CATAPULT_PART)
        ? DecorativeCatapultPartBlock.controllerPos(state, pos)
        : null;
    // If breaking stopped, or the block is not a loaded catapult, this breaker's catapult visual
    // is reset with a null anchor and -1.
    if (progress < 0) {
      DecorativeCatapultBreakVisualState.update(world, entityId, null, -1);
    } else if (catapultAnchor != null && world.hasChunkAt(catapultAnchor)
        && world.getBlockState(catapultAnchor).is(ModBlocks.DECORATIVE_CATAPULT)) {
      int previous = DecorativeCatapultBreakVisualState.stage(world, catapultAnchor);
      DecorativeCatapultBreakVisualState.update(world, entityId, catapultAnchor, progress);
      // Particles appear only when the stage rises above the catapult's recorded stage. Each rise
      // spawns three plank particles with small random motion.
      if (progress > previous) {
        for (int n = 0; n < 3; n++) {
          double px = pos.getX() + world.random.nextDouble();
          double py = pos.getY() + world.random.nextDouble();
          double pz = pos.getZ() + world.random.nextDouble();
          world.addParticle(
              new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_PLANKS.defaultBlockState()),
              px, py, pz,
              (world.random.nextDouble() - 0.5D) * 0.06D,
              world.random.nextDouble() * 0.07D,
              (world.random.nextDouble() - 0.5D) * 0.06D);
        }
      }
    } else {
      DecorativeCatapultBreakVisualState.update(world, entityId, null, -1);
    }
    if (!brireRio$mirroringWatchpostBreaking
        && state.getBlock() instanceof WatchpostBlock) {
      // The main half finds its partner one step along the extension direction for its facing. The
      // other half asks for its main position.
      BlockPos otherPos = state.getValue(WatchpostBlock.PART) == WatchpostPart.MAIN
          ? pos.relative(WatchpostBlock.getExtensionDirection(state.getValue(WatchpostBlock.FACING)))
          : WatchpostBlock.getMainPos(state, pos);
      // The copy is issued only while the partner is still a watchpost. The copied call lands back
      // here with the flag set and skips this block.
      if (world.getBlockState(otherPos).getBlock() instanceof WatchpostBlock) {
        brireRio$watchpostMirrorByBreaker.put(entityId, otherPos.immutable());
        brireRio$mirroringWatchpostBreaking = true;
        try {
          world.destroyBlockProgress(brireRio$watchpostMirrorEntityId(entityId), otherPos, progress);
        } finally {
          brireRio$mirroringWatchpostBreaking = false;
        }
      }
    }
    if (!state.is(ModBlocks.GUILLOTINE_PART)) {
      return;
    }

    BlockPos controllerPos = GuillotinePartBlock.getControllerPos(state, pos);
    BlockState controller = world.getBlockState(controllerPos);
    if (!controller.is(ModBlocks.ROYAL_GUILLOTINE) && !controller.is(ModBlocks.GUILLOTINE)) {
      return;
    }

    // Re-issued under the same breaker id so the controller shows the part's progress. The
    // re-entered hook stops at the part check, because the controller is a guillotine, not a part.
    world.destroyBlockProgress(entityId, controllerPos, progress);
  }
}
