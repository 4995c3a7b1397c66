/*
 * Gives the Lunge enchantment's horizontal dash after a spear hit. The caller passes the victim's
 * health plus absorption from before the hit, and the dash happens only if that total dropped and
 * the main-hand spear carries Lunge. The player must also not be riding, gliding, in water or
 * flying. Per-player cooldown ticks are kept in a weak map, so an entry disappears once its player
 * object is no longer referenced.
 */
package com.brirerio.mod.item.spear;

import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

public final class SpearEnchantmentCompatibility {
    private static final ResourceLocation LUNGE = ResourceLocation.fromNamespaceAndPath("minecraft", "lunge");
    private static final WeakHashMap<ServerPlayer, Long> LAST_LUNGE = new WeakHashMap<>();
    private static final int LUNGE_COOLDOWN_TICKS = 10;

    private SpearEnchantmentCompatibility() {
    }

    /**
     * Applies the Lunge enchantment's forward impulse after a spear hit that
     * actually reduced the victim's health or absorption.
     */
    public static void afterSuccessfulHit(ServerPlayer player, LivingEntity victim, float healthAndAbsorptionBefore) {
        if (!(player.getMainHandItem().getItem() instanceof SpearItem)
            || victim.getHealth() + victim.getAbsorptionAmount() >= healthAndAbsorptionBefore - 0.001f) {
            return;
        }
        Optional<Holder.Reference<Enchantment>> enchantment = player.level().registryAccess()
            .registryOrThrow(Registries.ENCHANTMENT)
            .getHolder(LUNGE);
        if (enchantment.isEmpty()) {
            return;
        }

        ItemStack weapon = player.getMainHandItem();
        int level = EnchantmentHelper.getItemEnchantmentLevel(enchantment.get(), weapon);
        if (level <= 0
            || player.isPassenger()
            || player.isFallFlying()
            || player.isInWater()
            || player.getAbilities().flying
            || (!player.getAbilities().instabuild && player.getFoodData().getFoodLevel() < 7)) {
            return;
        }

        long tick = player.level().getGameTime();
        Long last = LAST_LUNGE.get(player);
        // With the tick >= last guard, a game time that went backwards never blocks the lunge.
        // With 10 ticks, a lunge at tick 100 blocks another one until tick 110.
        if (last != null && tick >= last && tick - last < LUNGE_COOLDOWN_TICKS) {
            return;
        }
        Vec3 look = player.getViewVector(1.0f);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A look straight up or down has no horizontal direction, so the method returns before any
        // cooldown is recorded.
        if (flat.horizontalDistanceSqr() < 0.0001) {
            return;
        }
        LAST_LUNGE.put(player, tick);
        // Speed scales with the level capped at 3: level 2 gives 0.916 and level 5 gives 1.374
        // blocks per tick. Vertical motion is set to zero below.
        Vec3 impulse = flat.normalize().scale(0.458 * Math.min(3, level));
        player.setDeltaMovement(impulse.x, 0.0, impulse.z);
        // hurtMarked makes the server send the new velocity to the player's client.
        player.hurtMarked = true;
        player.hasImpulse = true;
        weapon.hurtAndBreak(1, player, LivingEntity.getSlotForHand(InteractionHand.MAIN_HAND));
        // Exhaustion uses the uncapped level, so level 5 costs 20.
        player.causeFoodExhaustion(4.0f * level);
        ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath("minecraft", "item.spear.lunge_" + Math.min(3, level));
        // Falls back to the strong attack sound when no lunge sound is registered for that level.
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(soundId).orElse(SoundEvents.PLAYER_ATTACK_STRONG);
        player.level().playSound(null, player.blockPosition(), sound, player.getSoundSource(), 1.0f, 1.0f);
    }
}
