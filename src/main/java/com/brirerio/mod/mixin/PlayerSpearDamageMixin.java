/*
 * Adjusts player melee attacks made with a spear in the main hand. Before the attack, on the
 * server, it records which living target was hit and that target's health plus absorption. If the
 * target is closer than 1.5 blocks, it also adds a transient -25% modifier to the attack damage.
 * After the attack it removes the modifier. If the same target was recorded, it then hands the
 * target and the saved health to SpearEnchantmentCompatibility.afterSuccessfulHit. A redirect
 * separately skips the sweep effect for spears.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.spear.SpearEnchantmentCompatibility;
import com.brirerio.mod.item.spear.SpearItem;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Temporarily reduces a spear's attack damage when the target is too close for reach. */
@Mixin(Player.class)
public abstract class PlayerSpearDamageMixin {
    /**
     * The modifier id; it is used to check whether the penalty is already present and to remove it
     * after the attack.
     */
    @Unique private static final ResourceLocation MEDIEVAL_MACHINERY$CLOSE_SPEAR_PENALTY =
            ResourceLocation.fromNamespaceAndPath("medieval-machinery", "92536cfa-fbc9-46e2-ac42-a17924f97d61");
    /**
     * The target's health plus absorption, captured before the attack resolves.
     */
    @Unique private float brireRio$lungeTargetHealth;
    /**
     * Null unless the current attack is a server-side spear hit on a living entity.
     */
    @Unique private UUID brireRio$lungeTargetId;

    @Inject(method = "attack", at = @At("HEAD"))
    private void brireRio$applyCloseSpearPenalty(Entity target, CallbackInfo ci) {
        Player player = (Player) (Object) this;
        // Clears the id left by any earlier attack, so the return hook cannot match a stale
        // target.
        brireRio$lungeTargetId = null;
        if (player instanceof ServerPlayer && player.getMainHandItem().getItem() instanceof SpearItem
                && target instanceof LivingEntity living) {
            brireRio$lungeTargetId = living.getUUID();
            brireRio$lungeTargetHealth = living.getHealth() + living.getAbsorptionAmount();
        }
        if (!(player.getMainHandItem().getItem() instanceof SpearItem)) return;
        // Compares squared distance against 2.25, which is 1.5 squared; a target 1.2 blocks away
        // (1.44) gets the penalty, while one 1.5 blocks away does not.
        if (player.distanceToSqr(target) >= 2.25D) return; // penalty only closer than 1.5 blocks
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // Skips adding when the id is already present, so the same modifier is never added twice.
        if (attribute == null || attribute.getModifier(MEDIEVAL_MACHINERY$CLOSE_SPEAR_PENALTY) != null) return;
        // ADD_MULTIPLIED_TOTAL with -0.25 scales the final attack damage by 0.75, so 8.0 becomes
        // 6.0.
        attribute.addTransientModifier(new AttributeModifier(
                MEDIEVAL_MACHINERY$CLOSE_SPEAR_PENALTY,
                -0.25D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @Inject(method = "attack", at = @At("RETURN"))
    private void brireRio$removeCloseSpearPenalty(Entity target, CallbackInfo ci) {
        Player player = (Player) (Object) this;
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // Removal runs whether or not the penalty was added at the head.
        if (attribute != null) attribute.removeModifier(MEDIEVAL_MACHINERY$CLOSE_SPEAR_PENALTY);
        // The follow-up runs only on the server and only for the exact entity recorded at the
        // head.
        if (player instanceof ServerPlayer serverPlayer && target instanceof LivingEntity living
                && brireRio$lungeTargetId != null
                && brireRio$lungeTargetId.equals(living.getUUID())) {
            SpearEnchantmentCompatibility.afterSuccessfulHit(
                    serverPlayer, living, brireRio$lungeTargetHealth);
        }
        // Clears the id so it does not outlive this attack.
        brireRio$lungeTargetId = null;
    }

    /**
     * Replaces the sweepAttack call inside attack with a check on the item in the main hand.
     */
    @Redirect(
            method = "attack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;sweepAttack()V")
    )
    private void brireRio$suppressSpearSweepParticles(Player player) {
        // Spears skip the vanilla sweep effect; other items keep it.
        if (!(player.getMainHandItem().getItem() instanceof SpearItem)) player.sweepAttack();
    }
}
