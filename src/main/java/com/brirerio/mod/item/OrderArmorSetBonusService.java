/*
 * Grants bonuses to living entities that wear four matching ordered armor pieces. activeOrder
 * works out the shared order through getCompleteSetOrder. On the server, for players and soldiers,
 * it caches the result per entity in a weak map and re-evaluates only on first use, after
 * onArmorChanged marks the cache dirty, or every 12000 ticks. Each re-evaluation adds or removes
 * transient attribute modifiers, and when the order changes or the periodic check runs, it also
 * swaps the marker effect. tickServer tops up effects every 80 ticks and applies fire clearing and
 * out-of-combat healing, using damage times recorded by markDamaged. The damage, knockback,
 * targeting and ranged bonuses are read on demand through hasCompleteSet.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.entity.cannon.CannonballEntity;
import com.brirerio.mod.entity.catapult.CatapultStoneEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.platform.RegisteredContent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

public final class OrderArmorSetBonusService {
    /**
     * Public tuning values: the gold, copper, iron, diamond and netherite amounts feed MODIFIERS
     * below, while the coal and lapis values are returned by the query methods.
     */
    public static final double GOLD_MELEE_DAMAGE = 0.10D;
    public static final double COPPER_SPEED = 0.10D;
    public static final double IRON_KNOCKBACK = 0.20D;
    public static final double DIAMOND_ARMOR = 2.0D;
    public static final double DIAMOND_TOUGHNESS = 1.0D;
    public static final double LAPIS_RANGED_DAMAGE = 0.10D;
    public static final double QUARTZ_PROJECTILE_REDUCTION = 0.15D;
    public static final double COAL_TARGET_DISTANCE_FACTOR = 0.90D;
    public static final double NETHERITE_KNOCKBACK = 0.35D;

    /**
     * Emerald healing needs 100 ticks without damage and only fires on ticks that are multiples of
     * 100, so it restores at most 1 health per 100 ticks, which is five seconds at 20 ticks per
     * second.
     */
    private static final int EMERALD_OUT_OF_COMBAT_TICKS = 100;
    private static final int EMERALD_HEAL_INTERVAL = 100;
    private static final float EMERALD_HEAL_AMOUNT = 1.0F;
    /**
     * Both maps hold weak keys, so entities no longer referenced elsewhere drop out without
     * explicit cleanup; synchronizedMap makes each single get, put or computeIfAbsent atomic.
     */
    private static final Map<LivingEntity, Integer> LAST_DAMAGE_AGE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<LivingEntity, CachedSet> CACHED_SETS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Both values are in ticks: the cached set is re-derived from the armor at least every 12000
     * ticks even without a dirty flag, and the marker effect is topped up every 80 ticks.
     */
    private static final int VALIDATION_INTERVAL = 12_000;
    private static final int DISPLAY_REFRESH_INTERVAL = 80;
    /**
     * getCompleteSetOrder checks the slots in this order, and a bonus needs all four.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[]{
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Attribute bonuses keyed by order: syncAttributeModifiers adds each entry whose order is
     * active and removes the rest. Iron and netherite both target knockback resistance but use
     * distinct ids, and since only one order is active at a time, at most one of them is present.
     */
    private static final ModifierDef[] MODIFIERS = new ModifierDef[]{
        new ModifierDef("gold_melee", Attributes.ATTACK_DAMAGE, GOLD_MELEE_DAMAGE,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, OrderStyle.GOLD),
        new ModifierDef("copper_speed", Attributes.MOVEMENT_SPEED, COPPER_SPEED,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, OrderStyle.COPPER),
        new ModifierDef("iron_knockback", Attributes.KNOCKBACK_RESISTANCE, IRON_KNOCKBACK,
            AttributeModifier.Operation.ADD_VALUE, OrderStyle.IRON),
        new ModifierDef("diamond_armor", Attributes.ARMOR, DIAMOND_ARMOR,
            AttributeModifier.Operation.ADD_VALUE, OrderStyle.DIAMOND),
        new ModifierDef("diamond_toughness", Attributes.ARMOR_TOUGHNESS, DIAMOND_TOUGHNESS,
            AttributeModifier.Operation.ADD_VALUE, OrderStyle.DIAMOND),
        new ModifierDef("netherite_knockback", Attributes.KNOCKBACK_RESISTANCE, NETHERITE_KNOCKBACK,
            AttributeModifier.Operation.ADD_VALUE, OrderStyle.NETHERITE)
    };

    private OrderArmorSetBonusService() {
    }

    /**
     * Returns the single order shared by all four slots, or NONE as soon as a slot holds something
     * other than a MedievalArmorItem (an empty slot included), an unordered piece, or a piece of a
     * different order. For example, gold on head, chest and legs with iron on the feet returns
     * NONE at the fourth slot.
     */
    public static OrderStyle getCompleteSetOrder(LivingEntity entity) {
        if (entity == null) {
            return OrderStyle.NONE;
        }

        OrderStyle order = OrderStyle.NONE;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!(stack.getItem() instanceof MedievalArmorItem)) {
                return OrderStyle.NONE;
            }

            OrderStyle pieceOrder = MedievalArmorItem.getOrderStyle(stack);
            // Only soldiers lend their own order to unordered general-family pieces; for a player,
            // an unordered piece always ends the check with NONE.
            if (pieceOrder == OrderStyle.NONE
                && entity instanceof MedievalSoldierEntity soldier
                && ((MedievalArmorItem) stack.getItem()).isGeneralFamily()) {
                pieceOrder = soldier.getOrderStyle();
            }
            if (pieceOrder == OrderStyle.NONE) {
                return OrderStyle.NONE;
            }

            // The first piece fixes the order, and any later piece that differs returns NONE at
            // once.
            if (order == OrderStyle.NONE) {
                order = pieceOrder;
            } else if (order != pieceOrder) {
                return OrderStyle.NONE;
            }
        }

        return order;
    }

    /**
     * Goes through activeOrder, so on the server a player's or soldier's answer comes from the
     * cache and may trigger a re-evaluation along with its modifier and effect side effects.
     */
    public static boolean hasCompleteSet(LivingEntity entity, OrderStyle order) {
        return order != null && order != OrderStyle.NONE
            && entity != null
            && activeOrder(entity) == order;
    }

    /**
     * Only marks an existing cache dirty; an entity without a cache gets one, dirty by default, on
     * its next activeOrder call. Without this call, a changed set is only noticed at the next
     * 12000-tick validation.
     */
    public static void onArmorChanged(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide) {
            return;
        }

        if (entity instanceof Player || entity instanceof MedievalSoldierEntity) {
            CachedSet cache = CACHED_SETS.get(entity);
            if (cache != null) {
                cache.dirty = true;
            }
        }
    }

    private static OrderStyle activeOrder(LivingEntity entity) {
        if (entity == null) {
            return OrderStyle.NONE;
        }

        // Client-side entities and mobs other than players and soldiers skip the cache and
        // recompute the set on every call.
        if (!entity.level().isClientSide && (entity instanceof Player || entity instanceof MedievalSoldierEntity)) {
            CachedSet cache = CACHED_SETS.computeIfAbsent(entity, ignored -> new CachedSet());
            boolean safetyDue = entity.tickCount >= cache.nextValidationAge;
            if (cache.dirty || !cache.initialized || safetyDue) {
                OrderStyle active = getCompleteSetOrder(entity);
                // changed is true on the first evaluation, so a freshly cached entity always gets
                // its marker effect synced.
                boolean changed = !cache.initialized || cache.active != active;
                cache.active = active;
                cache.initialized = true;
                cache.dirty = false;
                cache.nextValidationAge = entity.tickCount + (long) VALIDATION_INTERVAL;
                // Modifiers are synced on every re-evaluation, not only on a change;
                // syncAttributeModifiers adds or removes only where the current state differs, so
                // repeating it leaves existing modifiers untouched.
                syncAttributeModifiers(entity, active);
                // Effects are resynced only on a change or on the periodic validation, so a dirty
                // flag with the same order leaves them alone. Setting nextDisplayRefreshAge here
                // postpones tickServer's own refresh by 80 ticks.
                if (changed || safetyDue) {
                    syncDisplayEffect(entity, active);
                    if (active == OrderStyle.AMETHYST && entity instanceof Player) {
                        refreshNightVision(entity);
                    }
                    cache.nextDisplayRefreshAge = entity.tickCount + (long) DISPLAY_REFRESH_INTERVAL;
                }
            }
            return cache.active;
        }

        return getCompleteSetOrder(entity);
    }

    public static void tickServer(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide) {
            return;
        }

        OrderStyle active = activeOrder(entity);
        // The cache exists after activeOrder for players and soldiers. For other entities it is
        // null, so effectsDue stays false and no marker or night-vision refresh happens, although
        // fire clearing and healing still follow their directly computed order.
        CachedSet cache = CACHED_SETS.get(entity);
        boolean effectsDue = cache != null && entity.tickCount >= cache.nextDisplayRefreshAge;
        if (effectsDue) {
            refreshActiveDisplayEffect(entity, active);
            cache.nextDisplayRefreshAge = entity.tickCount + (long) DISPLAY_REFRESH_INTERVAL;
        }

        // Redstone puts out burning every tick, while the fire damage itself is zeroed in
        // modifyIncomingDamage.
        if (active == OrderStyle.REDSTONE && entity.isOnFire()) {
            entity.clearFire();
        }

        if (active == OrderStyle.AMETHYST && entity instanceof Player && effectsDue) {
            refreshNightVision(entity);
        }

        // For example, a player last damaged at tick 950 is healed at tick 1100, 150 ticks later
        // and on a multiple of 100, but not at tick 1000, only 50 ticks later. An entity with no
        // recorded damage counts as Integer.MAX_VALUE ticks out of combat.
        if (active == OrderStyle.EMERALD
            && entity.tickCount % EMERALD_HEAL_INTERVAL == 0
            && entity.getHealth() < entity.getMaxHealth()
            && ticksSinceLastDamage(entity) >= EMERALD_OUT_OF_COMBAT_TICKS) {
            // Soldiers do not heal while they hold a living target; players and other entities
            // need only the timing and health checks.
            if (!(entity instanceof MedievalSoldierEntity soldier)
                || soldier.getTarget() == null
                || !soldier.getTarget().isAlive()) {
                entity.heal(EMERALD_HEAL_AMOUNT);
            }
        }
    }

    /**
     * Reapplies night vision for 260 ticks once fewer than 160 remain, so the 80-tick refresh
     * cadence renews it before it can expire. It is ambient, with no particles and no icon.
     */
    private static void refreshNightVision(LivingEntity entity) {
        MobEffectInstance current = entity.getEffect(MobEffects.NIGHT_VISION);
        if (current == null || current.getDuration() < DISPLAY_REFRESH_INTERVAL * 2) {
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
        }
    }

    /**
     * Keeps the order's marker effect at 220 ticks and renews it once fewer than 120 remain, so it
     * outlasts the 80-tick refresh interval. It shows an icon but no particles.
     */
    private static void refreshActiveDisplayEffect(LivingEntity entity, OrderStyle active) {
        if (active == OrderStyle.NONE) {
            return;
        }
        Holder<MobEffect> effect = RegisteredContent.orderSetEffect(active);
        MobEffectInstance current = entity.getEffect(effect);
        if (current == null || current.getDuration() < DISPLAY_REFRESH_INTERVAL + 40) {
            entity.addEffect(new MobEffectInstance(effect, DISPLAY_REFRESH_INTERVAL + 140,
                0, false, false, true));
        }
    }

    /**
     * Leaves only the active order's marker effect and removes every other order's; with NONE
     * active, all marker effects are removed.
     */
    private static void syncDisplayEffect(LivingEntity entity, OrderStyle active) {
        for (OrderStyle style : OrderStyle.values()) {
            if (style == OrderStyle.NONE) {
                continue;
            }
            Holder<MobEffect> effect = RegisteredContent.orderSetEffect(style);
            if (style == active) {
                refreshActiveDisplayEffect(entity, active);
            } else if (entity.hasEffect(effect)) {
                entity.removeEffect(effect);
            }
        }
    }

    /**
     * Stored as a tickCount value and read by ticksSinceLastDamage; nothing is recorded on the
     * client.
     */
    public static void markDamaged(LivingEntity entity) {
        if (entity != null && !entity.level().isClientSide) {
            LAST_DAMAGE_AGE.put(entity, entity.tickCount);
        }
    }

    private static int ticksSinceLastDamage(LivingEntity entity) {
        Integer last = LAST_DAMAGE_AGE.get(entity);
        // Clamped to 0 if tickCount is lower than the stored value.
        return last == null ? Integer.MAX_VALUE : Math.max(0, entity.tickCount - last);
    }

    /**
     * Redstone removes fire-tagged damage entirely. Otherwise quartz cuts projectile damage by 15
     * percent, so 8.0 becomes 6.8, though cannonballs and catapult stones pass unchanged. Zero or
     * negative amounts and null arguments are returned as given.
     */
    public static float modifyIncomingDamage(LivingEntity victim, DamageSource source, float amount) {
        if (amount <= 0.0F || victim == null || source == null) {
            return amount;
        }

        if (hasCompleteSet(victim, OrderStyle.REDSTONE) && source.is(DamageTypeTags.IS_FIRE)) {
            return 0.0F;
        }

        if (!hasCompleteSet(victim, OrderStyle.QUARTZ)) {
            return amount;
        }

        Entity direct = source.getDirectEntity();
        if (!(direct instanceof Projectile)) {
            return amount;
        }
        if (direct instanceof CannonballEntity || direct instanceof CatapultStoneEntity) {
            return amount;
        }
        return amount * 0.85F;
    }

    public static boolean isUnshakable(LivingEntity entity) {
        return hasCompleteSet(entity, OrderStyle.NETHERITE);
    }

    /**
     * Returns 0.9 for a complete coal set and 1.0 otherwise.
     */
    public static double aiTargetDistanceFactor(LivingEntity target) {
        return hasCompleteSet(target, OrderStyle.COAL) ? COAL_TARGET_DISTANCE_FACTOR : 1.0D;
    }

    /**
     * Returns 1.1 for a complete lapis set, so a 5.0 hit scaled by it becomes 5.5, and 1.0
     * otherwise.
     */
    public static double rangedDamageMultiplier(LivingEntity shooter) {
        return hasCompleteSet(shooter, OrderStyle.LAPIS) ? 1.0D + LAPIS_RANGED_DAMAGE : 1.0D;
    }

    /**
     * Entities lacking an attribute are skipped for that entry. The modifiers are transient and
     * are not saved with the entity, so they come back from the first re-evaluation of its cache.
     */
    private static void syncAttributeModifiers(LivingEntity entity, OrderStyle active) {
        for (ModifierDef def : MODIFIERS) {
            AttributeInstance instance = entity.getAttribute(def.attribute());
            if (instance == null) {
                continue;
            }
            AttributeModifier existing = instance.getModifier(def.id());
            if (active == def.order()) {
                if (existing == null) {
                    instance.addTransientModifier(new AttributeModifier(def.id(), def.amount(), def.operation()));
                }
            } else if (existing != null) {
                instance.removeModifier(def.id());
            }
        }
    }

    /**
     * Per-entity cached result: dirty starts true and initialized false, so the first activeOrder
     * call always evaluates. Both age fields are tickCount thresholds.
     */
    private static final class CachedSet {
        private boolean initialized;
        private boolean dirty = true;
        private OrderStyle active = OrderStyle.NONE;
        private long nextValidationAge;
        private long nextDisplayRefreshAge;
    }

    private record ModifierDef(String name,
                               Holder<Attribute> attribute,
                               double amount,
                               AttributeModifier.Operation operation,
                               OrderStyle order,
                               ResourceLocation id) {
        /**
         * Derives the modifier id from the name under the order_set/ path, so each entry in
         * MODIFIERS gets a distinct id, which getModifier and removeModifier look up.
         */
        private ModifierDef(String name,
                            Holder<Attribute> attribute,
                            double amount,
                            AttributeModifier.Operation operation,
                            OrderStyle order) {
            this(name, attribute, amount, operation, order,
                ResourceLocation.fromNamespaceAndPath("medieval-machinery", "order_set/" + name));
        }
    }
}
