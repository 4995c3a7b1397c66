/*
 * Turns an item stack into a Profile of launch values. isValid decides whether a stack may be
 * loaded. resolve picks a profile in a fixed order: filled potion payload, explosive payload, fire
 * payload, cobblestone bundle, configured entry by item id, stats derived from the block, and a
 * fallback. The four payload profiles are built from fixed numbers and returned as they are. Every
 * other profile passes through scaled, which applies the global multipliers and clamps the physics
 * values.
 */
package com.brirerio.mod.catapult;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Central registry for selecting projectile behavior from an ammunition item.
 *
 * Each item supplies independent damage, block-break and physics multipliers,
 * either from the configured ammunition profiles or derived from a block's
 * hardness and explosion resistance.
 */
public final class CatapultAmmunition {
    public enum Effect { NORMAL, POTION, EXPLOSIVE, FIRE, COBBLESTONE_BUNDLE }

    /**
     * velocityMultiplier, gravityMultiplier and drag shape the flight. The boolean helpers only
     * test which effect the profile has.
     */
    public record Profile(float damage, float blockDamage, float velocityMultiplier,
                          float gravityMultiplier, float drag, Effect effect) {
        public boolean potion() { return effect == Effect.POTION; }
        public boolean explosive() { return effect == Effect.EXPLOSIVE; }
        public boolean fire() { return effect == Effect.FIRE; }
        public boolean cobblestoneBundle() { return effect == Effect.COBBLESTONE_BUNDLE; }
    }

    private CatapultAmmunition() {}

    /**
     * Any block item is accepted when allowUnlistedBlocks is set; otherwise it, like other items,
     * needs a profile entry.
     */
    public static boolean isValid(ItemStack stack) {
        // The checks follow resolve's branch order. Unlisted block items pass only when
        // allowUnlistedBlocks is set, and any other item needs a profile entry keyed by its
        // registry id string.
        if (stack.isEmpty()) return false;
        if (PotionPayloadItem.isFilled(stack)) return true;
        if (stack.is(ModItems.EXPLOSIVE_PAYLOAD) || stack.is(ModItems.FIRE_PAYLOAD)) return true;
        if (stack.is(ModItems.COBBLESTONE_BUNDLE)) return true;
        if (stack.getItem() instanceof BlockItem && BrireRioConfig.get().catapult.allowUnlistedBlocks) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return BrireRioConfig.get().catapult.ammunitionProfiles.containsKey(id.toString());
    }

    public static Profile resolve(ItemStack stack, Level world, BlockPos pos) {
        BrireRioConfig.Catapult config = BrireRioConfig.get().catapult;
        if (PotionPayloadItem.isFilled(stack)) {
            // The payload profiles skip scaled, so damageMultiplier and the physics clamps do not
            // touch them.
            return new Profile(config.potionDirectHitDamage, 0.0F, 0.92F, 1.0F, 0.010F, Effect.POTION);
        }
        if (stack.is(ModItems.EXPLOSIVE_PAYLOAD)) {
            return new Profile(BrireRioConfig.get().tnt.damage, 0.0F, 0.86F, 1.08F, 0.014F, Effect.EXPLOSIVE);
        }
        if (stack.is(ModItems.FIRE_PAYLOAD)) {
            return new Profile(config.firePayloadDirectDamage, 0.0F, 0.94F, 1.02F, 0.012F, Effect.FIRE);
        }
        if (stack.is(ModItems.COBBLESTONE_BUNDLE)) {
            return new Profile(0.0F, 0.0F, 0.98F, 1.00F, 0.010F, Effect.COBBLESTONE_BUNDLE);
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        BrireRioConfig.CatapultAmmo configured = config.ammunitionProfiles.get(itemId.toString());
        // A configured entry wins over stats derived from the block, even for block items.
        if (configured != null) return fromConfig(configured, config);

        if (stack.getItem() instanceof BlockItem blockItem && config.allowUnlistedBlocks) {
            Block block = blockItem.getBlock();
            BlockState state = block.defaultBlockState();
            // Negative destroy speeds are floored at zero so they cannot lower mass or block
            // damage. For example, a block with hardness 1.5 and resistance 6.0 gives mass 0.75 +
            // 0.975 + 0.48 = 2.205, damage 2 + 4.851 = 6.851, blockDamage 0.5 + 0.975 + 0.24 =
            // 1.715, velocity about 1.073 and gravity about 0.935.
            float hardness = Math.max(0.0F, state.getDestroySpeed(world, pos));
            float resistance = Math.max(0.0F, block.getExplosionResistance());
            // Mass is capped at 12. At the cap, velocity becomes 1.15 - 0.42 = 0.73 and gravity
            // becomes 0.88 + 0.3 = 1.18.
            float mass = Math.min(12.0F, 0.75F + hardness * 0.65F + resistance * 0.08F);
            float damage = clamp(2.0F + mass * 2.2F, 1.0F, config.maximumAutomaticDamage);
            float blockDamage = clamp(0.5F + hardness * 0.65F + resistance * 0.04F, 0.0F, 16.0F);
            float velocity = clamp(1.15F - mass * 0.035F, 0.62F, 1.18F);
            float gravity = clamp(0.88F + mass * 0.025F, 0.85F, 1.25F);
            return scaled(new Profile(damage, blockDamage, velocity, gravity, 0.010F, Effect.NORMAL), config);
        }

        // Fallback for items with no entry that are not accepted as blocks. It gives 6 damage and
        // 1 block damage before the global multipliers.
        return scaled(new Profile(6.0F, 1.0F, 1.0F, 1.0F, 0.010F, Effect.NORMAL), config);
    }

    private static Profile fromConfig(BrireRioConfig.CatapultAmmo ammo, BrireRioConfig.Catapult global) {
        return scaled(new Profile(ammo.damage, ammo.blockDamage, ammo.velocityMultiplier,
                ammo.gravityMultiplier, ammo.drag, Effect.NORMAL), global);
    }

    /**
     * Damage and block damage are multiplied by the global multipliers and floored at zero.
     * Velocity and gravity are clamped to 0.10..3.0, drag to 0..0.25, and the effect is kept.
     */
    private static Profile scaled(Profile profile, BrireRioConfig.Catapult global) {
        return new Profile(
                Math.max(0.0F, profile.damage * global.damageMultiplier),
                Math.max(0.0F, profile.blockDamage * global.blockDamageMultiplier),
                clamp(profile.velocityMultiplier, 0.10F, 3.0F),
                clamp(profile.gravityMultiplier, 0.10F, 3.0F),
                clamp(profile.drag, 0.0F, 0.25F),
                profile.effect()
        );
    }

    /**
     * The outer max wins when minimum exceeds maximum. So if maximumAutomaticDamage is below 1,
     * derived damage becomes 1.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
