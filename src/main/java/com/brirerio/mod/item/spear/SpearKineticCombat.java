/*
 * Turns a held spear into contact strikes and scales their damage by how fast the wielder, or its
 * vehicle, closes on the target. On each server tick of main-hand use, tickHeldSpear stores the
 * carrier's position in RECENT_MOVEMENT, picks the nearest eligible entity in front and attacks it
 * through withMovingSpearDamage. That method wraps the normal attack in a temporary attack-damage
 * modifier. LAST_CONTACT remembers each wielder's last victim so the same target is not struck
 * again within the policy cooldown.
 */
package com.brirerio.mod.item.spear;

import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpearKineticCombat {
    /**
     * Fixed id of the temporary modifier, used to detect a bonus that is already active and to
     * remove it afterwards.
     */
    private static final ResourceLocation CHARGE_BONUS_ID =
        ResourceLocation.fromNamespaceAndPath("medieval-machinery", "ae78db1e-df11-42b1-bb91-122e9b61d760");

    private static final WeakHashMap<LivingEntity, HitStamp> LAST_CONTACT = new WeakHashMap<>();
    private static final WeakHashMap<LivingEntity, PositionSample> RECENT_MOVEMENT = new WeakHashMap<>();

    private record HitStamp(UUID victim, long tick) {
    }

    private record PositionSample(int vehicleId, Vec3 pos, long tick) {
    }

    private SpearKineticCombat() {
    }

    public static double forwardSpeed(LivingEntity attacker, LivingEntity victim) {
        // When the attacker is riding, the vehicle's motion and position are used instead of the
        // attacker's own.
        Entity carrier = attacker.getVehicle() != null ? attacker.getVehicle() : attacker;
        Vec3 motion = carrier.getDeltaMovement();
        Vec3 toward = victim.position().subtract(carrier.position());
        return SpearKineticPolicy.closingSpeed(motion.x, motion.z, toward.x, toward.z);
    }

    public static <T> T withMovingSpearDamage(LivingEntity attacker, LivingEntity victim, Supplier<T> vanillaAttack) {
        if (!(attacker.getMainHandItem().getItem() instanceof SpearItem)) return vanillaAttack.get();
        return withMovingSpearDamage(attacker, victim, forwardSpeed(attacker, victim), vanillaAttack);
    }

    private static <T> T withMovingSpearDamage(
        LivingEntity attacker,
        LivingEntity victim,
        double speed,
        Supplier<T> vanillaAttack
    ) {
        double multiplier = SpearKineticPolicy.damageMultiplier(speed);
        AttributeInstance attribute = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        // This is skipped when the modifier is already present, as in a nested call, so bonuses
        // never stack and an inner finally cannot strip the outer modifier early.
        if (multiplier <= 1.0 || attribute == null || attribute.getModifier(CHARGE_BONUS_ID) != null) {
            return vanillaAttack.get();
        }

        // ADD_MULTIPLIED_TOTAL with an amount of multiplier - 1 scales the final damage by the
        // multiplier: 1.9 adds 0.9, giving ×1.9.
        attribute.addTransientModifier(new AttributeModifier(
            CHARGE_BONUS_ID,
            multiplier - 1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
        // The finally block removes the modifier even if the attack throws, so later attacks are
        // not boosted.
        try {
            return vanillaAttack.get();
        } finally {
            attribute.removeModifier(CHARGE_BONUS_ID);
        }
    }

    public static void tickHeldSpear(LivingEntity attacker, ItemStack stack, SpearItem spear) {
        if (!(attacker instanceof ServerPlayer player)
            || attacker.getUsedItemHand() != InteractionHand.MAIN_HAND
            || attacker.getMainHandItem() != stack) {
            return;
        }
        Entity carrier = player.getVehicle() != null ? player.getVehicle() : player;
        long now = player.level().getGameTime();
        // The sample is stored before any early return, so the next tick always has this tick's
        // position to compare against.
        PositionSample previous = RECENT_MOVEMENT.put(player, new PositionSample(carrier.getId(), carrier.position(), now));
        // The attack must be almost fully recharged, at 0.94 or more.
        if (player.getAttackStrengthScale(0.5f) < 0.94f) return;
        Vec3 facing = player.getViewVector(1.0f);
        Vec3 flatFacing = new Vec3(facing.x, 0.0, facing.z);
        if (flatFacing.lengthSqr() < 0.01) return;
        flatFacing = flatFacing.normalize();

        double reach = spear.getReach();
        LivingEntity victim = null;
        double bestDistance = Double.MAX_VALUE;
        double bestSpeed = 0.0;
        int heldTicks = player.getTicksUsingItem();
        if (heldTicks < SpearKineticPolicy.MIN_BRACE_TICKS) return;
        // The box is padded beyond reach so that entities whose surface is within reach but whose
        // centre is further away are still found.
        AABB search = carrier.getBoundingBox().inflate(reach + 0.85, 2.6, reach + 0.85);
        for (LivingEntity candidate : player.level().getEntitiesOfClass(
            LivingEntity.class,
            search,
            entity -> entity != player
                && entity != carrier
                && entity.isAlive()
                && !entity.isSpectator()
                && entity.isPickable()
        )) {
            AABB victimBox = candidate.getBoundingBox();
            double dx = candidate.getX() - carrier.getX();
            double dz = candidate.getZ() - carrier.getZ();
            double horizontal = Math.hypot(dx, dz);
            if (horizontal < 0.0001) continue;
            // Approximates the gap between surfaces as the centre distance minus 35% of the wider
            // width. For example, 2.0 blocks with widths of 0.6 gives 1.79.
            double surfaceDistance = Math.max(0.0, horizontal - Math.max(candidate.getBbWidth(), carrier.getBbWidth()) * 0.35);
            if (!SpearKineticPolicy.inForwardArc(flatFacing.x, flatFacing.z, dx, dz)) continue;
            double speed = forwardSpeed(player, candidate);
            if (player.isPassenger()) {
                Vec3 velocity = carrier.getDeltaMovement();
                speed = Math.max(speed, SpearKineticPolicy.mountedContactSpeed(velocity.x, velocity.z, dx, dz));
            }
            // The displacement since the last sample counts only if that sample is exactly one
            // tick old and from the same carrier. A move of 1.8 blocks or more (3.24 squared) adds
            // no speed.
            if (previous != null && previous.vehicleId() == carrier.getId() && previous.tick() + 1L == now) {
                Vec3 delta = carrier.position().subtract(previous.pos());
                if (delta.horizontalDistanceSqr() < 3.24) {
                    speed = Math.max(speed, player.isPassenger()
                        ? SpearKineticPolicy.mountedContactSpeed(delta.x, delta.z, dx, dz)
                        : SpearKineticPolicy.closingSpeed(delta.x, delta.z, dx, dz));
                }
            }
            if (!SpearKineticPolicy.canHeldStrike(heldTicks, speed, surfaceDistance, reach)) continue;
            double spearHeight = player.getY() + 0.95;
            // The spear tip sits 0.95 above the player's feet and must lie between 1.65 below the
            // victim's box bottom and 2.05 above its top.
            if (spearHeight < victimBox.minY - 1.65 || spearHeight > victimBox.maxY + 2.05) continue;
            Vec3 tipOrigin = new Vec3(player.getX(), spearHeight, player.getZ());
            // This is the point on the victim's box nearest the tip, pulled in 0.2 from the bottom
            // and 0.1 from the top.
            Vec3 impact = new Vec3(
                Math.max(victimBox.minX, Math.min(tipOrigin.x, victimBox.maxX)),
                Math.max(victimBox.minY + 0.2, Math.min(tipOrigin.y, victimBox.maxY - 0.1)),
                Math.max(victimBox.minZ, Math.min(tipOrigin.z, victimBox.maxZ))
            );
            if (!player.hasLineOfSight(candidate)) continue;
            BlockHitResult obstacle = player.level().clip(new ClipContext(
                tipOrigin,
                impact,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
            ));
            // A block hit blocks the strike only if it is closer than the impact point by more
            // than 0.01 in squared distance, so a hit landing right at the victim does not block.
            if (obstacle.getType() != HitResult.Type.MISS
                && obstacle.getLocation().distanceToSqr(tipOrigin) + 0.01 < impact.distanceToSqr(tipOrigin)) continue;
            // The candidate with the smallest surface distance wins and keeps the speed computed
            // for it.
            if (surfaceDistance < bestDistance) {
                bestDistance = surfaceDistance;
                victim = candidate;
                bestSpeed = speed;
            }
        }
        if (victim == null) return;
        HitStamp last = LAST_CONTACT.get(player);
        // The cooldown applies only to the same victim; a different target can be hit on the next
        // tick.
        if (last != null
            && last.victim().equals(victim.getUUID())
            && now >= last.tick()
            && now - last.tick() < SpearKineticPolicy.CONTACT_COOLDOWN_TICKS) {
            return;
        }
        LAST_CONTACT.put(player, new HitStamp(victim.getUUID(), now));

        // These are effectively final copies for the lambda, since victim is reassigned inside the
        // loop.
        LivingEntity hitVictim = victim;
        double hitSpeed = bestSpeed;
        withMovingSpearDamage(player, hitVictim, hitSpeed, () -> {
            player.attack(hitVictim);
            return null;
        });
        // The true flag also shows the swing to the wielder's own client.
        player.swing(InteractionHand.MAIN_HAND, true);
    }
}
